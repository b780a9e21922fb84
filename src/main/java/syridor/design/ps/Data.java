package syridor.design.ps;

import syridor.base.EGO;
import syridor.design.units.UnitModel;
import syridor.ui.Parser;

import java.io.PrintWriter;

/**
 * The design data that units, synthesis, heat exchanger networks and exchangers share: the
 * criteria, the utilities and the heat exchanger model. An input block sets them:
 * <pre>
 * syridor.design.ps.Data design
 *   variables capcost opercost          # criteria variables, given by units and exchangers
 *   criterion cost capcost/3+opercost    # criterion NAME EXPRESSION [sum|max|min [LOWERBOUND]]
 *   criterion capital capcost
 *   approach 10                          # minimum approach temperature of the utilities [K]
 *   utility steam heat 473.15 473.15 5 8e-7   # utility NAME heat|cool Tin Tout h cost[$/kJ]
 *   utility water cool 298.15 308.15 1 7e-8
 *   hex hx                               # a HeatExchanger defined before, whose model is used
 *   units C1 C2 R1                       # the unit models, defined before, that synthesis uses
 * end
 * </pre>
 * The first criteria line of a block replaces the criteria, the first utility line the
 * utilities. Without input, the criteria are capital (capcost) and operating (opercost), the
 * utilities steam at 473.15 K and cooling water from 298.15 to 308.15 K with a 10 K approach,
 * and the exchanger model the LMTD model of {@link HeatExchanger}. New utilities keep the
 * approach in force; approach sets that of the utilities in force.
 */
public class Data extends EGO {

    /** The design criteria. */
    public static Criteria criteria = new Criteria();
    /** The unit models available to synthesis; a unit's index is its unitid. */
    public static UnitModel[] units = new UnitModel[0];
    /** The utilities available. */
    public static Utilities utilities;
    /** The exchanger whose copies getHEX returns; null for the default model. */
    protected static HeatExchanger hex = null;

    /** Criteria and utilities set by this block, null until it sets any. */
    private transient Criteria newCriteria = null;
    /**
     * Set on the first criteria or utility line of this block. A block that gives none keeps the
     * criteria and utilities in force.
     */
    private transient DiscreteUtilities newUtilities = null;

    static {
        // Default criteria: capital and operating, each summed over units, with lower bound 0.
        criteria.addVar("capcost");
        criteria.addVar("opercost");
        criteria.add("capital", "capcost", "sum", 0.0);
        criteria.add("operating", "opercost", "sum", 0.0);
        // Default 10 K approach. Both defaults are built once, when the class loads.
        DiscreteUtilities u = new DiscreteUtilities(10.0);
        u.add(0, "steam", 473.15, 473.15, 5.0, 8e-7);
        u.add(1, "water", 298.15, 308.15, 1.0, 7e-8);
        utilities = u;
    }

    public Data() {
        super();
        type = "data";
    }

    public static Criteria getCriteria() { return criteria; }

    public static Utilities getUtilities() { return utilities; }

    /** A new heat exchanger with the current model. */
    public static HeatExchanger getHEX() {
        // Each caller gets a clone of hex rather than hex itself, so designing one exchanger
        // leaves the model unchanged.
        return hex == null ? new HeatExchanger() : (HeatExchanger) hex.clone();
    }

    private Criteria newCriteria() {
        // The first call in a block puts a fresh Criteria in force at once. Later lines of the
        // same block add to it rather than replacing it again.
        if (newCriteria == null) criteria = newCriteria = new Criteria();
        return newCriteria;
    }

    private DiscreteUtilities newUtilities() {
        if (newUtilities == null)
            utilities = newUtilities = new DiscreteUtilities(((DiscreteUtilities) utilities).approach);
        return newUtilities;
    }

    protected boolean parseLine(String[] w, Parser p) {
        String key = w[0];
        try {
            if (key.equals("variables") && w.length > 1) {
                for (int i = 1; i < w.length; i++) newCriteria().addVar(w[i]);
            } else if (key.equals("criterion") && w.length >= 3 && w.length <= 5) {
                // Without a rule the criterion is summed. Without a lower bound it gets 0.
                newCriteria().add(w[1], w[2], w.length > 3 ? w[3] : "sum", w.length > 4 ? p.evaluate(w[4]) : 0.0);
            } else if (key.equals("approach") && w.length == 2) {
                ((DiscreteUtilities) utilities).approach = p.evaluate(w[1]);
            } else if (key.equals("utility") && w.length == 7) {
                // "heat" gives a heating utility (0). Any other word gives a cooling one (1).
                newUtilities().add(w[2].equals("heat") ? 0 : 1, w[1], p.evaluate(w[3]), p.evaluate(w[4]),
                                   p.evaluate(w[5]), p.evaluate(w[6]));
            } else if (key.equals("hex") && w.length == 2) {
                Object o = p.getIdentifier(w[1]);
                // Only a HeatExchanger object is taken. Any other identifier is reported and
                // leaves hex unchanged.
                if (o instanceof HeatExchanger) hex = (HeatExchanger) o;
                else p.error("No heat exchanger " + w[1]);
            } else if (key.equals("units") && w.length > 1) {
                // The list replaces the units in force. A missing name is reported and skipped, so
                // the models after it move down one index, and so one unitid.
                java.util.ArrayList<UnitModel> l = new java.util.ArrayList<UnitModel>();
                for (int i = 1; i < w.length; i++) {
                    Object u = p.get(w[i], "unit");
                    if (u == null) p.error("No unit model " + w[i]);
                    else l.add((UnitModel) u);
                }
                units = l.toArray(new UnitModel[l.size()]);
            } else
                return super.parseLine(w, p);
        } catch (IllegalArgumentException e) {
            // Errors from evaluate or the criteria are reported against this line rather than
            // stopping the parse.
            p.error(e.getMessage());
        }
        return false;
    }

    public void print(PrintWriter out, String margin) {
        out.println(margin + "Design data");
        criteria.print(out, margin + "  ");
        utilities.print(out, margin + "  ");
        getHEX().show(out, margin + "  ");
    }
}
