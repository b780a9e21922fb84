package syridor.design.ps;

import syridor.base.EGO;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the synthesis problems. A problem is known by its key; the solutions of every problem
 * solved so far are kept in the dynamic programming table {@link #dp}, shared by all problems,
 * so that a subproblem met again is not solved again. The run statistics are shared as well.
 */
public abstract class Base extends EGO {

    /** Dynamic programming table: problem key to the solutions of that problem. */
    public static Map<String, Solutions> dp = new HashMap<String, Solutions>();

    /** Run counters. */
    public static Statistics stats = new Statistics();

    /** Whether the structures of the subproblem solutions are recorded in each solution. */
    protected static boolean recording = false;

    /** This problem's key in the table. */
    protected String key;

    /** This problem's solutions (the object stored in the table under key). */
    protected Solutions sols;

    /** Clears the table and the statistics for a new run. */
    public static void reset() {
        // Both are static, so this resets every problem at once; stats is replaced rather than
        // cleared, so a reference to the old object keeps its counts.
        dp.clear();
        stats = new Statistics();
    }

    public static boolean isRecording() {
        return recording;
    }

    /** The key of this problem, worked out from its data. */
    protected abstract String defineKey();

    /** Sets the key and finds or creates the solutions. */
    public abstract void init();

    /** Stores the solutions in the table with the given status. */
    public abstract void DPupdate(int stat);

    /** Adds a solution to the ranked list of the criterion; a null solution is ignored. */
    void insertSolution(Solution s, int criterion) {
        // Needs sols, i.e. init called first.
        sols.insert(s, criterion);
    }

    /** The solution of the given rank (0 is the best) for the criterion, or null. */
    public Solution getSolution(int criterion, int rank) {
        // Null until init has set the solutions.
        return sols == null ? null : sols.getSolution(criterion, rank);
    }

    /** The solutions in the table under the key, or null. */
    public Solutions getSolutions(String key) {
        // Looks up any key in the shared table, not only this problem's.
        return dp.get(key);
    }

    public String getKey() {
        return key;
    }
}
