package syridor.design.ps;

import syridor.design.units.UnitModel;
import syridor.util.ParseException;

import java.io.Serializable;

/**
 * A snapshot of one design of a unit model: its status, products, heat transfer requirements,
 * criteria variables and flags, taken so that the unit can go on to design its next alternative.
 * A failed design is kept too, for diagnosis.
 */
public class UnitDesign implements Serializable {

    /** Design status. */
    public UnitModel.Status status;
    /** Product streams, one per subproblem. */
    public Stream[] products;
    /** Number of products. */
    public int np;
    /** Heat transfer requirements and their number. */
    public HTR[] htrs;
    public int nhtr;
    /** Values of the unit's tunable variables. */
    public double[] tunableValues;

    protected String unitKey;
    protected double[] criteriaValues;
    protected double statusValue;
    protected boolean interesting, recycleTarget;

    public UnitDesign(UnitModel u) {
        unitKey = u.getKey();
        status = u.getDesignStatus();
        Stream[] p = u.getProducts();
        if (p != null) {
            products = new Stream[p.length];
            // Each product is cloned, so the snapshot holds its own stream objects. A null product
            // stays null.
            for (int i = 0; i < p.length; i++) products[i] = (p[i] == null) ? null : (Stream) p[i].clone();
        }
        // np and nhtr are 0 when the unit returns no array.
        np = (products == null) ? 0 : products.length;
        // The HTR, tunable and criteria arrays are stored as the unit returns them and are not
        // copied here.
        htrs = u.getHTRS();
        nhtr = (htrs == null) ? 0 : htrs.length;
        tunableValues = u.getTunableVariableValues();
        criteriaValues = u.getCriteriaValues();
        statusValue = u.getStatusValue();
        interesting = u.isInteresting();
        recycleTarget = u.isRecycleTarget();
    }

    public UnitModel.Status getDesignStatus() { return status; }

    /** The criteria values of the design, like UnitModel.evaluate(). */
    public double[] evaluate() throws ParseException {
        try {
            // Uses the criteria as they are at call time, applied to the values saved at
            // construction.
            return Data.criteria.evaluate(criteriaValues);
        } catch (RuntimeException e) {
            // Runtime failures are rethrown as ParseException with the unit's key.
            throw new ParseException("Criteria of " + unitKey + ": " + e.getMessage());
        }
    }

    /** The unit's status variable at design. */
    public double getStatusValue() { return statusValue; }

    public boolean isInteresting() { return interesting; }

    public boolean isRecycleTarget() { return recycleTarget; }

    public String toString() {
        return unitKey + ": " + status + ", " + np + " products, " + nhtr + " HTRs";
    }
}
