package syridor.design.ps;

import syridor.util.expr.Variables;

import java.io.PrintWriter;

/**
 * A named utility (steam, cooling water, refrigerant...) at a fixed price per kJ.
 */
public class Utility extends syridor.base.EGO implements UtilityInterface {

    /**
     * Temperatures are in K, tc in kW/m^2/K and cost in $/kJ. None changes after construction.
     */
    protected double Tin, Tout, tc, cost;

    /**
     * @param name Name of the utility.
     * @param Tin Inlet temperature [K].
     * @param Tout Outlet temperature [K].
     * @param tc Film heat transfer coefficient [kW/m^2/K].
     * @param cost Price [$/kJ].
     */
    public Utility(String name, double Tin, double Tout, double tc, double cost) {
        super(name);
        type = "utility";
        this.Tin = Tin;
        this.Tout = Tout;
        this.tc = tc;
        this.cost = cost;
    }

    /**
     * This is a price per kJ. For example, 100 kW for 3600 s is 360000 kJ, which costs 360000 *
     * cost.
     */
    public double getCost() { return cost; }

    /** A utility at a fixed price adds no variables. */
    public void evaluate(Variables v) { }

    public double getTin() { return Tin; }

    public double getTout() { return Tout; }

    public double getTransferCoefficient() { return tc; }

    public void print(PrintWriter pw, String indent) {
        // Prints one line, the same as toString, preceded by indent.
        pw.println(indent + this);
    }

    public String toString() {
        return getName() + ": " + Tin + " -> " + Tout + " K, h=" + tc + " kW/m^2/K, " + cost + " $/kJ";
    }
}
