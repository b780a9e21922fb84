package syridor.design.ps;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.util.DoubleArray;

import java.io.PrintWriter;

/**
 * A solution of a synthesis problem: a node of a solution tree with its criteria values and
 * structure key. The subtrees are the solutions of its subproblems, found in the dynamic
 * programming table under their keys (spkeys) at their ranks (indices). Unit models are told of
 * the solution they are designed for.
 */
public abstract class Solution extends EGO {

    /** Criteria values of this solution. */
    protected DoubleArray costs;

    /** Rank of the subproblem solution used for each subproblem. */
    protected int[] indices;

    /** Keys of the subproblems. */
    protected String[] spkeys;

    /** Structure key, e.g. <code>u1[A + u2[B + C]]</code>. */
    protected String key;

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public DoubleArray getCosts() { return costs; }

    /** Keeps a copy, as callers reuse their array for the next solution. */
    public void setCosts(DoubleArray c) { costs = new DoubleArray(c); }

    public double getCost(int criterion) { return costs.get(criterion); }

    /**
     * The keys are kept as given, without a copy, unlike the indices.
     */
    public void setSPKeys(String[] k) { spkeys = k; }

    /** Keeps a copy, as callers go on counting in their array. */
    public void setIndices(int[] i) { indices = (i == null) ? null : i.clone(); }

    public int[] getIndices() { return indices; }

    /** Whether this solution ranks before the other for the criterion: lower cost. */
    public boolean better(Solution other, int criterion) {
        // The comparison is strict, so a tie is not better and an earlier solution keeps its
        // place.
        return getCost(criterion) < other.getCost(criterion);
    }

    /** Whether this solution has the same structure as the other, as a duplicate of it. */
    public boolean similarTo(Solution other) {
        // Two null keys count as the same structure.
        return key == null ? other.key == null : key.equals(other.key);
    }

    /** Prints a heading with the title, the structure key and the criteria values. */
    public void print(PrintWriter output, String title) {
        output.println(Settings.orgLevel + "* " + title);
        output.println("- Structure :: " + key);
        // A solution without costs prints "none" rather than failing.
        output.println("- Criteria values :: " + (costs == null ? "none" : Data.getCriteria().format(costs)));
    }

    /**
     * Prints this solution and the solutions of its subproblems.
     * @param output Where to print.
     * @param orgLevel Prefix of the lines at this level of the tree.
     * @param criterion Criterion whose solutions are followed.
     * @param stream Key of the stream this node processes, if known.
     * @param feed The stream this node processes, in full, for designing its unit again.
     * @param flowsheet Whether to print the full designs rather than a short tree.
     */
    public abstract void printRecursively(PrintWriter output, String orgLevel, int criterion, String stream,
                                          Stream feed, boolean flowsheet);
}
