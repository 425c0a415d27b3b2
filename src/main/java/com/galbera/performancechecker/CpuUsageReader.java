/*
 * Computes this process's CPU usage as a percentage of all cores from the tick counters in
 * /proc/<pid>/stat. Each call compares the current CPU time and process age with the previous
 * sample, which is kept in static fields shared by every instance, so the result covers the
 * interval since the last call. The first call compares against zero and so averages over the
 * whole process lifetime. Results and errors go to the callback on the calling thread.
 */
package com.galbera.performancechecker;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CpuUsageReader {
    /**
     * Total CPU seconds at the previous sample, as summed in getCPUPercentage.
     */
    private static double latestLoad;
    private static double latestProcessTime;
    /**
     * Clock ticks per second, used to turn the tick counts from the stat file into seconds.
     */
    private static final long CLOCK_SPEED_HZ = Os.sysconf(OsConstants._SC_CLK_TCK);
    private static final long NUM_CORES = Os.sysconf(OsConstants._SC_NPROCESSORS_CONF);
    /**
     * Zero-based indexes into the space-split stat line.
     */
    private static final int UTIME_POSITION = 13;
    private static final int STIME_POSITION = 14;
    private static final int CUTIME_POSITION = 15;
    private static final int CSTIME_POSITION = 16;
    private static final int STARTTIME_POSITION = 21;

    int getCoreNumber() {
        return (int)NUM_CORES;
    }

    void getCPUPercentage(ICpuPercentageCallback iCpuPercentageCallback) {
        try
        {
            //get values from proc file
            long[] values = getCpuTimes(android.os.Process.myPid());

            //current process uptime in seconds
            double processUptime = ((double) SystemClock.elapsedRealtime() / 1000) - ((double) values[4] / CLOCK_SPEED_HZ);
            //sum of the process CPU times in seconds
            double load = (double) (values[0] + values[1] + values[2] + values[3]) / CLOCK_SPEED_HZ;
            //counting difference from last call
            double differenceLoad = load - latestLoad;
            double differenceProcessTime = processUptime - latestProcessTime;
            //save current values as latest
            latestLoad = load;
            latestProcessTime = processUptime;

            // Dividing by NUM_CORES scales the result to the whole machine: 0.5 s of CPU over 1 s
            // with 4 cores gives 0.5 / 1 * 100 / 4 = 12.5. A zero interval gives Infinity or NaN,
            // not an exception.
            float result = (float) ((differenceLoad / differenceProcessTime) * 100 / NUM_CORES);
            iCpuPercentageCallback.onSuccess(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            iCpuPercentageCallback.onError(e.getMessage());
        }
    }

    /**
     * Returns utime, stime, cutime, cstime and starttime in clock ticks, in that order. Read and
     * parse failures propagate to the catch in getCPUPercentage.
     */
    private long[] getCpuTimes(int pid) throws IOException {
        String stat = "/proc/"+pid+"/stat";
        try (BufferedReader reader = new BufferedReader(new FileReader(stat))) {
            String line = reader.readLine();

            String[] toks = line.split(" ");
            long utime = Long.parseLong(toks[UTIME_POSITION]);
            long stime = Long.parseLong(toks[STIME_POSITION]);
            long cutime = Long.parseLong(toks[CUTIME_POSITION]);
            long cstime = Long.parseLong(toks[CSTIME_POSITION]);
            long start_time = Long.parseLong(toks[STARTTIME_POSITION]);

            return new long[] { utime, stime, cutime, cstime, start_time };
        }
    }
}
