package syridor.design.ps;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/** Counters of a synthesis run. */
public class Statistics implements Serializable {

    /** Unit constraints evaluated, and those that failed. */
    public int constraintsevaluated = 0, constraintsfailed = 0;

    /** Problems solved (solve calls), recursion depth now (1 for the top problem) and its maximum. */
    public int problems = 0, currentdepth = 0, maxdepth = 0;

    /** Implicit enumeration nodes, problems found solved already, and nodes without subproblems. */
    public int ienodes = 0, repeatproblems = 0, finalproductproblems = 0;

    /** Unit designs tried and those that succeeded, exchanger designs, feed checks and feeds that
        suited, nodes pruned by bounding and problems stopped at a leaf. */
    public int unitdesigns = 0, successfulunitdesigns = 0, hexdesigns = 0, feedchecks = 0,
        suitablefeeds = 0, boundsexceeded = 0, leafprunes = 0;

    /** CPU seconds in all, in unit costing and in heat exchanger design. */
    public double totaltime = 0.0, unittime = 0.0, hextime = 0.0;

    /** Per unit: feed checks, suitable feeds, design attempts and design successes. */
    public int[][] unitstats = new int[0][4];

    /** Per unit: CPU seconds spent in design. */
    public double[] unittimes = new double[0];

    /** CPU time of this thread in seconds (wall-clock time where the JVM cannot measure it). */
    public static double cputime() {
        ThreadMXBean t = ManagementFactory.getThreadMXBean();
        // getCurrentThreadCpuTime returns -1 when CPU time measurement is disabled, which leads to
        // the same fallback as an unsupported JVM.
        long ns = t.isCurrentThreadCpuTimeSupported() ? t.getCurrentThreadCpuTime() : -1;
        // The nanoTime origin is arbitrary, so only differences between two calls mean anything.
        // For example, 2,500,000,000 ns gives 2.5 s.
        return (ns < 0 ? System.nanoTime() : ns) / 1.0e9;
    }

    /**
     * Counts one event for a unit.
     * @param unitid The unit's index in Data.units.
     * @param which 0 feed check, 1 suitable feed, 2 design attempt, 3 design success.
     */
    public void incrementUnitStat(int unitid, int which) {
        // An id past the arrays grows them first. A negative unitid, or a which outside 0..3,
        // throws.
        grow(unitid);
        unitstats[unitid][which]++;
    }

    /** Adds design CPU time for a unit. */
    public void incrementUnitTime(int unitid, double seconds) {
        grow(unitid);
        unittimes[unitid] += seconds;
    }

    private void grow(int unitid) {
        // unitstats and unittimes always grow together, so checking one length covers both.
        if (unitid < unitstats.length) return;
        // Grows to exactly unitid + 1 rows. Existing rows are reused, not copied, and new rows
        // start at zero. For example, with 2 rows and unitid 4, rows 2 to 4 are added.
        int[][] s = new int[unitid + 1][];
        for (int i = 0; i < s.length; i++) s[i] = i < unitstats.length ? unitstats[i] : new int[4];
        double[] t = new double[unitid + 1];
        System.arraycopy(unittimes, 0, t, 0, unittimes.length);
        unitstats = s;
        unittimes = t;
    }
}
