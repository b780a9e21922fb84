package syridor.design.ps;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.RealVector;
import syridor.util.opt.Infeasibility;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A flowsheet whose units each step through a list of design points, each point with its heat
 * transfer requirements and criteria values.
 * <pre>
 * syridor.design.ps.DiscreteFlowsheet dfs
 *   unit R1                          # a new unit
 *   point [1000, 50]                 # a design point of it: the value of each criterion
 *   htr cool 390 330 1500 1.5        # its HTRs: htr [NAME] heat|cool Tin Tout Q h
 *   point [1200, 40]
 *   htr cool 400 330 1600 1.5
 * end
 * </pre>
 * An unnamed HTR is called C1.., H1.. by its place among the flowsheet's cold or hot streams.
 */
public class DiscreteFlowsheet extends EGO {

    protected ArrayList<DesignPointUnit> units = new ArrayList<DesignPointUnit>();
    private transient JFrame frame = null;
    private transient DefaultListModel<String> rows;
    private transient JList<String> list;
    private int selected = -1;

    public DiscreteFlowsheet() {
        super();
        type = "discreteflowsheet";
    }

    public ArrayList<DesignPointUnit> getUnits() { return units; }

    /** The HTRs of a unit at its current design point. */
    public ArrayList<HTR> getHTRS(int unit) { return units.get(unit).getHTRS(); }

    public void nextDesign(int unit) { units.get(unit).step(1); }

    public void previousDesign(int unit) { units.get(unit).step(-1); }

    /** The criteria of the units at their current design points, combined by each criterion's rule. */
    public RealVector getCosts() {
        // One slot per criterion. Each unit's current values are folded in by that criterion's
        // rule (sum, max or min).
        DoubleArray c = new DoubleArray(Data.getCriteria().size());
        for (DesignPointUnit u : units) Data.getCriteria().doOps(c, u.getCosts());
        return new RealVector(c.get());
    }

    /** @exception Infeasibility A unit has no design point. */
    public RealVector evaluate() throws Infeasibility {
        // Checked first because getCosts would index an empty list.
        for (DesignPointUnit u : units)
            if (u.nPoints() == 0) throw new Infeasibility("Unit " + u.getName() + " has no design point");
        return getCosts();
    }

    protected boolean parseLine(String[] w, Parser p) {
        // point and htr lines apply to the last unit declared.
        DesignPointUnit u = units.isEmpty() ? null : units.get(units.size() - 1);
        if (w.length == 2 && w[0].equals("unit")) {
            // The id is the unit's place in units.
            units.add(new DesignPointUnit(units.size(), w[1]));
        } else if (w.length == 2 && w[0].equals("point") && u != null) {
            double[] c = p.vectorEvaluate(w[1]).get();
            // A point must give exactly one value per criterion in force.
            if (c.length != Data.getCriteria().size()) p.error("A design point needs " + Data.getCriteria().size() + " criteria values");
            else u.addPoint(c);
        } else if ((w.length == 6 || w.length == 7) && w[0].equals("htr") && u != null && u.nPoints() > 0) {
            // Index of heat|cool: 1 when unnamed (6 words), 2 when named (7 words).
            int i = w.length - 5;
            // A stream that needs heating is cold (kind 0). Any other word makes it hot.
            boolean cold = w[i].equals("heat");
            HTR h = new HTR(cold ? 0 : 1, p.evaluate(w[i + 1]), p.evaluate(w[i + 2]), 1.0, p.evaluate(w[i + 3]),
                            p.evaluate(w[i + 4]), 1.0, 0);
            if (w.length == 7) h.setName(w[1]);
            else {
                // Numbered after the same-kind HTRs of every earlier unit's first point and of
                // this unit's last point. For example, R1 with one cold HTR at point 1 gives this
                // unit's first cold HTR the name C2.
                int n = 1;
                for (DesignPointUnit v : units)
                    for (HTR o : (v == u) ? u.htrs.get(u.nPoints() - 1) : v.htrs.get(0))
                        if (o.isCold() == cold) n++;
                h.setName((cold ? "C" : "H") + n);
            }
            u.add(h);
        } else
            return super.parseLine(w, p);
        return false;
    }

    /** Shows the units and their current design points in a window. */
    public void view() {
        // The window is built once and then refilled on each call.
        if (frame == null) {
            rows = new DefaultListModel<String>();
            list = new JList<String>(rows);
            frame = new JFrame(getName() + " (design points)");
            frame.add(new JScrollPane(list));
            // Showing the window does not take the focus.
            frame.setAutoRequestFocus(false);
        }
        rows.clear();
        for (DesignPointUnit u : units) {
            StringBuilder sb = new StringBuilder(u + " :: " + Data.getCriteria().format(new DoubleArray(u.getCosts())) + " ::");
            for (HTR h : u.getHTRS())
                sb.append(" " + h.getName() + " " + Settings.Tformat.format(h.getTin()) + "->"
                          + Settings.Tformat.format(h.getTout()) + " K " + Settings.Qformat.format(h.getDuty()) + " kW");
            rows.addElement(sb.toString());
        }
        // A selected value of -1 clears the selection.
        list.setSelectedIndex(selected);
        if (!frame.isVisible()) {
            frame.pack();
            frame.setVisible(true);
        }
    }

    /** Selects a unit's row in the window. */
    public void highlight(int unit) {
        selected = unit;
        // Stored so that a later view applies it even if the window does not exist yet.
        if (list != null) list.setSelectedIndex(unit);
    }

    public String toString() {
        return getName() + " " + units;
    }
}
