package syridor.design.ps;

import syridor.design.units.UnitModel;
import syridor.util.DoubleArray;

import java.io.PrintWriter;

/**
 * A solution made from an evaluated flowsheet (its recycles converged): the criteria of its
 * units and exchangers, feasible when every stream is processed or recycled, else of status
 * NOTECH for each stream left. It ranks with the other solutions of its problem and prints as
 * its flowsheet.
 *
 * @see RecycleProblem
 */
public class FlowsheetSolution extends QualifiedSolution {

    protected Flowsheet flowsheet;

    /**
     * @param f The flowsheet, evaluated.
     * @exception PSException The exchangers of a unit cannot be designed.
     */
    public FlowsheetSolution(Flowsheet f) throws PSException {
        super();
        flowsheet = f;
        // Includes exchanger costs. An exchanger that cannot be designed makes construction fail.
        setCosts(new DoubleArray(f.getCosts()));
        setKey(f.structure + " recycled");
        int left = 0;
        // Counts open streams without a recycle target, an unprocessed feed among them.
        for (int[] o : f.open) if (o[2] < 0) left++;
        setFeasible(left == 0);
        // The NOTECH status value times the number of streams left; 0 when none are left.
        setStatus(left * HPS_Problem.hierarchy.getStatusValue(Hierarchy.NOTECH));
        // Interesting if any of its units is.
        for (UnitModel u : f.getUnits()) if (u.isInteresting()) setIsInteresting(true);
    }

    public void printRecursively(PrintWriter output, String orgLevel, int criterion, String stream,
                                 Stream feed, boolean flowsheet) {
        // Prints only the flowsheet. The other arguments are not used.
        this.flowsheet.print(output, orgLevel);
    }
}
