package syridor.design.ps;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Utilities at discrete temperature levels (steam at given pressures, cooling water,
 * refrigerants). A utility can take a stream when it is at least the minimum approach
 * temperature hotter (heating) or colder (cooling) than the stream at both ends of the
 * exchanger; of those, the cheapest is used.
 */
public class DiscreteUtilities extends Utilities {

    /** Minimum approach temperature [K]. */
    protected double approach;

    /**
     * Kept in order added: find keeps the first of equally cheap utilities.
     */
    protected ArrayList<DiscreteUtility> utilities = new ArrayList<DiscreteUtility>();

    /** A utility of a set of discrete utilities, heating or cooling. */
    public static class DiscreteUtility extends Utility {

        /** 0 for a heating (hot) utility, 1 for a cooling (cold) one. */
        protected int what;

        public DiscreteUtility(int what, String name, double Tin, double Tout, double tc, double cost) {
            super(name, Tin, Tout, tc, cost);
            this.what = what;
        }

        public int getWhat() { return what; }

        public String toString() {
            return (what == 0 ? "heating " : "cooling ") + super.toString();
        }
    }

    /** @param approach Minimum approach temperature [K]. */
    public DiscreteUtilities(double approach) {
        super();
        type = "utilities";
        this.approach = approach;
    }

    /**
     * Adds a utility.
     * @param kind 0 for heating, 1 for cooling.
     * @param tc Film heat transfer coefficient [kW/m^2/K].
     * @param cost Price [$/kJ].
     */
    public void add(int kind, String name, double Tin, double Tout, double tc, double cost) {
        utilities.add(new DiscreteUtility(kind, name, Tin, Tout, tc, cost));
    }

    public ArrayList<DiscreteUtility> getUtilities() { return utilities; }

    public Utility find(int kind, double Tin, double Tout) throws DesignError {
        Utility best = null;
        for (DiscreteUtility u : utilities) {
            // Approach at the two ends of a counter-current exchanger.
            double dt = kind == 0 ? Math.min(u.getTin() - Tout, u.getTout() - Tin)
                                  : Math.min(Tin - u.getTout(), Tout - u.getTin());
            // Strict < keeps the earlier of two utilities with equal cost.
            if (u.what == kind && dt >= approach && (best == null || u.getCost() < best.getCost()))
                best = u;
        }
        // Failing is a design error, so the exchanger's economic model does not apply.
        if (best == null)
            throw new DesignError("No " + (kind == 0 ? "heating" : "cooling")
                    + " utility can take a stream from " + Tin + " to " + Tout + " K");
        return best;
    }

    public void print(PrintWriter pw, String indent) {
        pw.println(indent + "Utilities (minimum approach " + approach + " K):");
        for (DiscreteUtility u : utilities) u.print(pw, indent + "  ");
    }
}
