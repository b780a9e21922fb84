/*
 * A utility qualifier whose heat duty is capped: settings come from parsed input lines, use is
 * priced per hour, and each stream gets a diagonal allocation matrix pointing to this utility.
 * Both getCost(duty, hours) and evaluate compare a duty against the magnitude of the limit. Any
 * duty at or above that magnitude is priced at 1.0E20. Allocation matrices are built once per size
 * and reused.
 */
package syridor.design.ps;

import syridor.ui.Parser;
import syridor.util.expr.Variables;

import java.io.PrintWriter;

/**
   A Utility whose available duty is limited.
*/

public class LimitedUtility extends Qualifier implements UtilityInterface {
    public static final String rcsid = "$Id: LimitedUtility.java 53 2005-07-28 10:46:35Z developer $";

    /**
     * Cache of allocation matrices, indexed by stream count minus one; it is created on first use.
     */
    private Qualifier savedAllocations[][][] = null;
    protected double cost, duty, tc, Tin, Tout;
    /**
     * Only stream counts up to this size are cached; larger ones get a fresh matrix on each call.
     */
    private final int MAXSAVED = 20;

    public LimitedUtility() {
        cost = 0.0;
        duty = 0.0;
        tc = 0.0;
        Tin = 273.15;
        Tout = Tin;
    }

    public void evaluate(Variables v) {
        // The limit on use is caught here, where the exchanger duty is known: as in
        // getCost(duty, hours), a duty at or above the limit is priced at 1.0E20.
        if (v.get("Q").get(0) >= Math.abs(duty))
            v.set("Cu", 1.0E20);
    }

    public double getCost() {
        return cost;
    }

    /**
     * For example, duty 10, cost 0.5 and hours 2 give 10*0.5*2*3600 = 36000. The sign of the
     * stored limit is ignored.
     */
    public double getCost(double duty, double hours) {
        if (duty < Math.abs(this.duty))
             return duty*cost*hours*3600.0;
        else return 1.0E20;
    }

    /**
     * Builds an n by n matrix with this utility on the diagonal and null elsewhere.
     */
    private Qualifier[][] defineAllocation(int n) {
        Qualifier[][] allocation = new Qualifier[n][n];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++)
                allocation[i][j] = null;
            allocation[i][i] = this;
        }
        return allocation;
    }

    public double getMaximumDuty() { return duty; }

    public HeatExchanger getNewHEX() {
        return Data.getHEX();
    }

    public double getTransferCoefficient() {
        return tc;
    }

    public double getTin() {
        return Tin;
    }

    public double getTout() {
        return Tout;
    }

    /**
     * Returns null when nhot + ncold is zero or less. For example, nhot 2 and ncold 3 use cache
     * slot 4, so later calls with the same total get the same array object.
     */
    public Qualifier[][] getAllocation(int nhot, int ncold) {
        Qualifier[][] allocation = null;

        if (nhot + ncold > 0) {
            if (savedAllocations == null) {
                savedAllocations = new Qualifier[MAXSAVED][][];
            }

            int n = nhot + ncold;

            if (n <= MAXSAVED) {
                if (savedAllocations[n-1] == null) {
                    savedAllocations[n-1] = defineAllocation(n);
                }
                allocation = savedAllocations[n-1];
            } else {
                allocation = defineAllocation(n);
            }
        }
        return allocation;
    }

    /**
     * Returns false once a keyword is handled here. Otherwise the words go to the superclass
     * parser.
     */
    protected boolean parseLine(String words[], Parser p) {
        boolean found = false;

        switch (words.length) {
        // found stays false for "end", so the superclass also sees it after the temperature check.
        case 1:
             String word = words[0];
             if (word.equals("end")) {
                 // A negative duty is treated as a cooling utility and a non-negative one as
                 // heating; the sign decides which temperature order is reported as an error.
                 if (duty < 0.0) {
                     if (Tin > Tout)
                         p.error("Tout > Tin for cooling utility");
                 } else
                     if (Tin < Tout)
                         p.error("Tout < Tin for heating utility");
             }
             break;
        case 2:
            word = words[0];
            String value = words[1];

            // This is set before the keyword tests and cleared in the final else, so unknown
            // two-word keywords pass to the superclass.
            found = true;

            if (word.equals("cost")) cost = p.evaluate(value);
            else if (word.equals("duty") || word.equals("Q"))
                duty = p.evaluate(value);
            else if (word.equals("tc") || word.equals("coeff")) {
                double temp = p.evaluate(value);
                if (temp <= 1e-8) {
                    p.error("Transfer coefficient must be positive");
                } else tc = temp;
            } else if (word.equals("Tin")) {
                double temp = p.evaluate(value);
                if (temp <= 0.0) {
                    p.error("Utility temperature must be positive!");
                } else Tin = temp;
            } else if (word.equals("Tout")) {
                double temp = p.evaluate(value);
                if (temp <= 0.0) {
                    p.error("Utility temperature must be positive!");
                } else Tout = temp;
            } else found = false;
            break;

        case 3:
            word = words[0];
            String valin = words[1];
            String valout = words[2];

            // "T in out" sets both temperatures only if both are positive. Otherwise neither
            // changes.
            if (word.equals("T")) {
                found = true;
                double temp1 = p.evaluate(valin);
                double temp2 = p.evaluate(valout);
                if (temp1 <= 0.0 || temp2 <= 0.0) {
                    p.error("Utility temperatures must be positive!");
                } else {
                    Tin = temp1;
                    Tout = temp2;
                }
            }
        default:
        }

        if (!found) return super.parseLine(words, p);
        else return false;
    }

    public void print(PrintWriter pw, String indent) {
        pw.println("Limited Utility: Q="+duty+" kW from "+Tin+" to "+
            Tout+" K with transfer coefficient "+tc);
    }

    public String toString() {
        return "lu: "+duty+"kW@T="+Tin+"->"+Tout;
    }
}
