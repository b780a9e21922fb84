package syridor.design.ps;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The solutions of one synthesis problem: for each criterion, the nbest solutions ranked best
 * first, with no two similar ones (a similar solution replaces one only when it is better), and
 * the problem's status in the dynamic programming table: 0 unsolved, 1 in progress, 2 solved.
 */
public class Solutions implements Serializable {

    /** Number of ranks kept for each criterion. */
    public static int nbest = 3;

    /**
     * One list per criterion, in the order of Data.criteria, each sorted best first and never
     * longer than nbest.
     */
    protected ArrayList<ArrayList<Solution>> lists = new ArrayList<ArrayList<Solution>>();

    protected int status = 0;

    public Solutions() {
        // The number of lists is fixed here, from the criteria known at construction.
        for (int c = 0; c < Data.criteria.size(); c++) lists.add(new ArrayList<Solution>());
    }

    /** The solution of the given rank (0 is the best) for the criterion, or null past the last. */
    public Solution getSolution(int criterion, int rank) {
        if (criterion < 0 || criterion >= lists.size()) return null;
        ArrayList<Solution> l = lists.get(criterion);
        return (rank >= 0 && rank < l.size()) ? l.get(rank) : null;
    }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    /** Ranks the solution for the criterion; null is ignored. */
    void insert(Solution s, int criterion) {
        if (s == null) return;
        ArrayList<Solution> l = lists.get(criterion);
        for (int i = 0; i < l.size(); i++)
            if (s.similarTo(l.get(i))) {
                // A similar solution that is not better is dropped. A better one replaces it, so
                // at most one of each kind is kept.
                if (!s.better(l.get(i), criterion)) return;
                l.remove(i);
                break;
            }
        // s goes before the first solution it beats, so ties rank after the existing ones. For
        // example, with nbest 3 and three solutions better than s, r is 3 and s is not added.
        int r = 0;
        while (r < l.size() && !s.better(l.get(r), criterion)) r++;
        if (r < nbest) l.add(r, s);
        while (l.size() > nbest) l.remove(l.size() - 1);
    }
}
