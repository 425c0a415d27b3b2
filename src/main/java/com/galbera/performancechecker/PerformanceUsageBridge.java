package com.galbera.performancechecker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

// Accesses to native module
public final class PerformanceUsageBridge
{
    /**
     * Uses two workers so that one CPU read and one RAM read can run at the same time.
     */
    private final static ExecutorService executor = Executors.newFixedThreadPool(2);
    private final static CpuUsageReader cpu = new CpuUsageReader();
    private final static RamUsageReader ram = new RamUsageReader();

    /**
     * Rejects overlapping reads because CpuUsageReader's previous-sample state is shared. The flag
     * is taken by the call itself, so a second call made before the first task starts is refused.
     */
    private static final AtomicBoolean isCpuBeingRead = new AtomicBoolean(false);
    private static final AtomicBoolean isRamBeingRead = new AtomicBoolean(false);

    public static void getCPUPercentage(ICpuPercentageCallback callback)
    {
        if (!isCpuBeingRead.compareAndSet(false, true)) { callback.onError("Wait for previous completion."); return; }

        executor.execute(() ->
        {
            cpu.getCPUPercentage(callback);
            isCpuBeingRead.set(false);
        });
    }

    /**
     * Returns the configured core count, which can be higher than the number of cores online.
     */
    public static int getCoreNumber()
    {
        return cpu.getCoreNumber();
    }

    public static void getConsumedRAM(IRamConsumptionCallback callback)
    {
        if (!isRamBeingRead.compareAndSet(false, true)) { callback.onError("Wait for previous completion."); return; }

        executor.execute(() ->
        {
            ram.getConsumedRAM(callback);
            isRamBeingRead.set(false);
        });
    }

    /**
     * Runs on the caller's thread and needs UnityPlayer.currentActivity to be set.
     */
    public static float getTotalRAM()
    {
        return ram.getTotalRAM();
    }
}
