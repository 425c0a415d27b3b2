/*
 * Reports memory in megabytes: the process's proportional set size from Debug, and the device's
 * total RAM from ActivityManager, reached through the current Unity activity.
 */
package com.galbera.performancechecker;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class RamUsageReader {
    /**
     * Refilled on each getConsumedRAM call.
     */
    private final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();

    void getConsumedRAM(IRamConsumptionCallback iRamConsumptionCallback) {
        try
        {
            Debug.getMemoryInfo(memoryInfo);
            // getTotalPss is in kilobytes, so 204800 becomes 200.
            float ramUsage = memoryInfo.getTotalPss() / 1024.0F;

            iRamConsumptionCallback.onSuccess(ramUsage);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            iRamConsumptionCallback.onError(ex.getMessage());
        }
    }

    float getTotalRAM() {
        ActivityManager actManager = (ActivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // totalMem is in bytes, so 4294967296 becomes 4096.
        return memInfo.totalMem / 1048576.0f;
    }
}
