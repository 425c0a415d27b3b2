package com.galbera.performancechecker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
     * is set inside the task, so two calls made before the first task starts can both pass the
     * check.
     */
    private static boolean isCpuBeingRead = false;
    private static boolean isRamBeingRead = false;

    public static void getCPUPercentage(ICpuPercentageCallback callback)
    {
        if (isCpuBeingRead) { callback.onError("Wait for previous completion."); return; }

        executor.execute(() ->
        {
            isCpuBeingRead = true;
            cpu.getCPUPercentage(callback);
            isCpuBeingRead = false;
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
        if (isRamBeingRead) { callback.onError("Wait for previous completion."); return; }

        executor.execute(() ->
        {
            isRamBeingRead = true;
            ram.getConsumedRAM(callback);
            isRamBeingRead = false;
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
