package syridor.design.ps;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A unit of a {@link DiscreteFlowsheet}: a list of design points, each with its heat transfer
 * requirements and the values of the criteria, of which one is current.
 */
public class DesignPointUnit implements Serializable {

    protected int id;
    protected String name;
    /**
     * htrs and costs run in parallel, one entry per design point. addPoint keeps them the same
     * length.
     */
    protected ArrayList<ArrayList<HTR>> htrs = new ArrayList<ArrayList<HTR>>();
    protected ArrayList<double[]> costs = new ArrayList<double[]>();
    /**
     * Index into both lists. With no design point, getHTRS and getCosts throw.
     */
    protected int current = 0;

    public DesignPointUnit(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The identifier its flowsheet knows it by. */
    public int getID() { return id; }

    public String getName() { return name; }

    /** The heat transfer requirements of the current design point. */
    public ArrayList<HTR> getHTRS() { return htrs.get(current); }

    /** The criteria values of the current design point. */
    public double[] getCosts() { return costs.get(current); }

    public int nPoints() { return costs.size(); }

    /** Adds a design point with these criteria values; its HTRs follow with add(HTR). */
    public void addPoint(double[] c) {
        costs.add(c);
        htrs.add(new ArrayList<HTR>());
    }

    /** Adds a heat transfer requirement to the last design point. */
    public void add(HTR h) {
        // Needs addPoint first. With no point the index is -1 and get throws.
        htrs.get(htrs.size() - 1).add(h);
    }

    /** Steps to the next (d = 1) or previous (d = -1) design point; false at either end. */
    public boolean step(int d) {
        // The point does not move at either end. For example, with 3 points and current 2, step(1)
        // returns false.
        if (current + d < 0 || current + d >= nPoints()) return false;
        current += d;
        return true;
    }

    public String toString() {
        // Shown 1-based, e.g. "R1 2/3".
        return name + " " + (current + 1) + "/" + nPoints();
    }
}
