/*
 * Covers the RAM and CPU readers of the performance bridge and the store-location lookup. Shadowed
 * system values are set first, then each call reports through a Reading. The CPU test also checks
 * that a second reading is refused while the first one's callback is still running. The store
 * location is taken from the device locale's country, settled by idling the main looper.
 */
package com.galbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.system.OsConstants;

import com.galbera.performancechecker.ICpuPercentageCallback;
import com.galbera.performancechecker.IRamConsumptionCallback;
import com.galbera.performancechecker.PerformanceUsageBridge;
import com.galbera.storelocation.IStoreLocationCallback;
import com.galbera.storelocation.StoreLocation;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PerformanceAndStoreTest {
    /** Hands a reading or an error to the test thread. */
    static class Reading implements ICpuPercentageCallback, IRamConsumptionCallback, IStoreLocationCallback {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        public void onSuccess(float value) { result.complete(value); }
        public void onFinished(String value) { result.complete(value); }
        public void onError(String message) { result.complete(new Exception(message)); }
    }

    @Test
    public void ramReadings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The memory info is installed on this activity's ActivityManager, and the activity is
        // published in UnityPlayer.currentActivity before the bridge is called.
        UnityPlayer.currentActivity = activity;
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 3L * 1048576;
        ShadowActivityManager activityManager = shadowOf((android.app.ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE));
        activityManager.setMemoryInfo(memory);
        // 3 × 1048576 bytes reads as 3.0, so the total is reported in units of 1048576 bytes.
        assertEquals(3.0f, PerformanceUsageBridge.getTotalRAM(), 0f);

        Reading reading = new Reading();
        PerformanceUsageBridge.getConsumedRAM(reading);
        assertTrue(reading.result.get(5, TimeUnit.SECONDS) instanceof Float);
    }

    @Test
    public void cpuReadingsOfThisProcess() throws Exception {
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100);
        ShadowOs.setSysconfValue(OsConstants._SC_NPROCESSORS_CONF, 6);
        // The pid is set to the real JVM process, so its /proc entry exists on the host.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        assertEquals(6, PerformanceUsageBridge.getCoreNumber());

        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first callback signals that it has started and then blocks until release, which
        // keeps the first reading unfinished while the second call is made.
        Reading first = new Reading() {
            @Override public void onSuccess(float value) {
                reading.countDown();
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                super.onSuccess(value);
            }
        };
        PerformanceUsageBridge.getCPUPercentage(first);
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        Reading second = new Reading();
        PerformanceUsageBridge.getCPUPercentage(second);
        // While the first callback is still inside onSuccess, a new request is refused with this
        // message.
        assertEquals("Wait for previous completion.", ((Exception) second.result.get(5, TimeUnit.SECONDS)).getMessage());
        release.countDown();
        assertTrue(first.result.get(5, TimeUnit.SECONDS) instanceof Float);

        // No process has this pid. The loop repeats while the refusal message comes back, because
        // the previous reading may still be finishing, and the final error names the /proc path.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        String error;
        do {
            Reading missing = new Reading();
            PerformanceUsageBridge.getCPUPercentage(missing);
            error = ((Exception) missing.result.get(5, TimeUnit.SECONDS)).getMessage();
        } while (error.startsWith("Wait"));
        assertTrue(error.contains("/proc/" + Integer.MAX_VALUE));
    }

    private Object storeLocation() throws Exception {
        Reading reading = new Reading();
        StoreLocation.GetStoreLocation(RuntimeEnvironment.getApplication(), reading);
        // Idling runs the work the lookup posted to the main looper; getNow(null) gives null if no
        // callback ran.
        shadowOf(Looper.getMainLooper()).idle();
        return reading.result.getNow(null);
    }

    @Test
    public void storeLocationIsTheDeviceCountry() throws Exception {
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals("FR", storeLocation());
        RuntimeEnvironment.setQualifiers("fr");
        // A locale with no region gives an error instead of a country.
        assertTrue(storeLocation() instanceof Exception);
    }
}
