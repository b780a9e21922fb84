package syridor.design.ps;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.design.units.UnitModel;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.GraphPlot;
import syridor.util.Node;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The flowsheet of a synthesis solution: the solution tree walked from its root, each unit
 * designed again on the stream it gets, its products (in discrete form, as in synthesis) fed to
 * the units of the subproblem solutions. A stream that no unit takes leaves the flowsheet
 * unprocessed; connectUnprocessedStreams sends such streams back as recycles to the first unit
 * marked as a recycle target (else the first unit), and the ITERATIVE evaluation then designs
 * the units again until the recycles settle.
 * <p>
 * Input: <code>solution PROBLEM CRITERION RANK</code> (0-based, as printsolution) makes the
 * flowsheet of a solved problem's solution.
 */
public class Flowsheet extends EGO {

    /** How evaluate treats recycles: one pass, or passes until they settle. */
    public enum EvaluationMethod { SEQUENTIAL, ITERATIVE }

    protected Stream feed;
    protected int criterion;
    protected String structure;
    /** Unit nodes, each after the unit that feeds it; node k gets product port[k] of unit from[k]
        (from -1: the flowsheet feed), and makes products.get(k). */
    protected Vector<Node> nodes = new Vector<Node>();
    /**
     * Parallel to nodes: sources[k] = {from, port}, from -1 for the flowsheet feed.
     */
    protected Vector<int[]> sources = new Vector<int[]>();
    /**
     * Parallel to nodes. Replaced on each evaluate pass.
     */
    protected Vector<Stream[]> products = new Vector<Stream[]>();
    /** Unprocessed streams {from, port, to}: to is the unit it is recycled to, or -1. */
    protected Vector<int[]> open = new Vector<int[]>();
    /** Recycle streams of the last pass, one for each unprocessed stream. */
    protected Stream[] recycles;
    protected EvaluationMethod method = EvaluationMethod.SEQUENTIAL;
    protected int maxIterations = 10;
    protected double tolerance = 0.01;

    public Flowsheet() {
        super();
        type = "flowsheet";
    }

    /**
     * The flowsheet of a solution.
     * @param feed The stream the solution's problem has (null for none).
     * @param sol The root of the solution tree.
     * @param criterion The criterion whose subproblem solutions are followed.
     */
    public Flowsheet(Stream feed, PS_Solution sol, int criterion) {
        this();
        build(feed, sol, criterion);
    }

    protected void build(Stream feed, PS_Solution sol, int criterion) {
        this.feed = feed;
        this.criterion = criterion;
        structure = (sol == null) ? null : sol.getKey();
        // The root gets the flowsheet feed, so from and port are -1.
        add(sol, feed, -1, -1);
    }

    private void add(PS_Solution sol, Stream s, int from, int port) {
        Node parent = (from < 0) ? null : nodes.elementAt(from);
        if (sol instanceof FlowsheetSolution) {
            // A recycled solution holds its flowsheet, evaluated: its units are taken in as they are.
            Flowsheet f = ((FlowsheetSolution) sol).flowsheet;
            int k = nodes.size();
            for (int[] src : f.sources)
                sources.addElement(src[0] < 0 ? new int[] { from, port } : new int[] { src[0] + k, src[1] });
            for (int[] o : f.open)
                open.addElement(o[0] < 0 ? new int[] { from, port, -1 } : new int[] { o[0] + k, o[1], o[2] < 0 ? -1 : o[2] + k });
            nodes.addAll(f.nodes);
            products.addAll(f.products);
            if (parent != null) parent.link(f.nodes.isEmpty() ? null : f.nodes.elementAt(0), label(s));
            return;
        }
        // No solution, a negative unitid, or a null design: no unit takes the stream.
        UnitDesignInfo d = (sol == null || sol.getUnitid() < 0) ? null : sol.designUnit(s);
        if (d == null) {
            // Left open: to -1 until connectUnprocessedStreams sets a target.
            open.addElement(new int[] { from, port, -1 });
            if (parent != null) parent.link(null, label(s));
            return;
        }
        // Taken before addElement, so k is the new node's index.
        int k = nodes.size();
        Node n = new Node(d.unit, d.unit.getName());
        nodes.addElement(n);
        sources.addElement(new int[] { from, port });
        // Stored in discrete form, as synthesis uses it.
        products.addElement(discrete(d.products));
        if (parent != null) parent.link(n, label(s));
        Stream[] p = products.elementAt(k);
        for (int i = 0; p != null && i < p.length; i++) {
            // Product i goes to subproblem solution i of this criterion and rank. Without one, it
            // stays open. Depth-first order gives every node a higher index than the node that
            // feeds it. evaluate depends on this.
            Solution c = (sol.spkeys != null && i < sol.spkeys.length)
                ? Problem.DPtableget(sol.spkeys[i], criterion, sol.indices[i]) : null;
            add((PS_Solution) c, p[i], k, i);
        }
    }

    private static Stream[] discrete(Stream[] p) {
        // Changes the streams in place and returns the same array. null passes through.
        if (p != null) for (Stream s : p) if (s != null) s.mapToDiscrete();
        return p;
    }

    private static String label(Stream s) {
        // "-" labels a missing stream.
        return (s == null) ? "-" : s.getComposition().getTerseEncoding();
    }

    protected boolean parseLine(String[] w, Parser p) {
        if (w.length == 4 && w[0].equals("solution")) {
            Object o = p.getIdentifier(w[1]);
            // w[2] is the criterion and w[3] the rank. A name that is not a PS_Problem is reported
            // as no solution.
            Solution s = (o instanceof PS_Problem)
                ? ((PS_Problem) o).getSolution((int) p.evaluate(w[2]), (int) p.evaluate(w[3])) : null;
            if (s == null) p.error("No solution " + w[2] + " " + w[3] + " of a solved problem " + w[1]);
            else build(((PS_Problem) o).getStream(), (PS_Solution) s, (int) p.evaluate(w[2]));
            return false;
        }
        return super.parseLine(w, p);
    }

    /** The unit nodes; each node carries its UnitModel. */
    public Vector<Node> getNodes() {
        return nodes;
    }

    public ArrayList<UnitModel> getUnits() {
        ArrayList<UnitModel> u = new ArrayList<UnitModel>();
        for (Node n : nodes) u.add((UnitModel) n.get());
        return u;
    }

    /** Recycles every unprocessed stream to the first recycle target unit, or the first unit. */
    public void connectUnprocessedStreams() {
        if (nodes.isEmpty()) return;
        int target = 0;
        // Walked backwards so the lowest-index recycle target wins. Without one, unit 0 is the
        // target.
        for (int k = nodes.size() - 1; k >= 0; k--)
            if (((UnitModel) nodes.elementAt(k).get()).isRecycleTarget()) target = k;
        for (int[] o : open)
            if (o[0] >= 0 && o[2] < 0) {
                o[2] = target;
                // The product port now points at the target node, so the plot shows the recycle.
                nodes.elementAt(o[0]).relink(o[1], nodes.elementAt(target));
            }
    }

    public void setEvaluationMethod(EvaluationMethod m) { method = m; }

    public void setMaximumIterations(int n) { maxIterations = n; }

    /** Largest relative change of a recycled component flow at which the recycles have settled. */
    public void setTolerance(double t) { tolerance = t; }

    /**
     * Designs the units again, in order, on their present feeds and settings. Recycles are mixed
     * into the feed of their unit: SEQUENTIAL takes those of the last pass, ITERATIVE repeats until
     * no recycled component flow changes by more than the tolerance.
     * @exception PSException A unit does not take its feed or cannot be designed, or the recycles
     * do not settle within the maximum number of iterations.
     */
    public void evaluate() throws PSException {
        boolean recycled = false;
        for (int[] o : open) recycled = recycled || o[2] >= 0;
        // At least one pass, even when maxIterations is 0 or less.
        int passes = (method == EvaluationMethod.ITERATIVE && recycled) ? Math.max(maxIterations, 1) : 1;
        for (int pass = 0; pass < passes; pass++) {
            for (int k = 0; k < nodes.size(); k++) {
                int[] src = sources.elementAt(k);
                // The upstream unit has a lower index, so its product is from this pass.
                Stream f = (src[0] < 0) ? feed : products.elementAt(src[0])[src[1]];
                // recycles holds the last pass, or the last evaluate call. On the very first pass
                // it is null and nothing is mixed.
                for (int i = 0; recycles != null && i < open.size(); i++)
                    if (open.elementAt(i)[2] == k && recycles[i] != null) f = mix(f, recycles[i]);
                UnitModel u = (UnitModel) nodes.elementAt(k).get();
                // Units without feeds are designed without setting one.
                if (u.nFeeds() > 0 && !u.setAndCheckFeed(f))
                    throw new PSException("Unit " + u.getName() + " does not take its feed " + f);
                u.generateDesign();
                // Replaced now so that units downstream in this pass see the new products.
                products.setElementAt(discrete(u.getProducts()), k);
            }
            Stream[] last = recycles;
            // A fresh array, so last still holds the previous pass for comparison.
            recycles = new Stream[open.size()];
            for (int i = 0; i < open.size(); i++) {
                int[] o = open.elementAt(i);
                // Cloned so that a later pass cannot change the stored recycle.
                if (o[2] >= 0) recycles[i] = (Stream) products.elementAt(o[0])[o[1]].clone();
            }
            // Without recycles one pass is enough. With them, a pass can settle only against an
            // earlier set, so the first evaluate needs at least two passes.
            if (!recycled || (last != null && settled(last, recycles))) return;
        }
        // SEQUENTIAL ends here normally after its one pass, settled or not.
        if (method == EvaluationMethod.ITERATIVE)
            throw new PSException("Recycles of " + structure + " not settled in " + maxIterations + " iterations");
    }

    /**
     * Both streams must be PStreams. The feed is copied so the stored product is left as it was.
     * The recycle is coalesced into one phase before it is added.
     */
    private static Stream mix(Stream f, Stream r) throws PSException {
        if (!(f instanceof PStream) || !(r instanceof PStream))
            throw new PSException("Cannot mix " + r + " into " + f);
        PStream m = ((PStream) f).copy();
        m.add(((PStream) r).coallesce());
        return m;
    }

    private boolean settled(Stream[] a, Stream[] b) {
        for (int i = 0; i < a.length; i++) {
            // A null recycle on either side is not compared.
            if (a[i] == null || b[i] == null) continue;
            Phase p = ((PStream) a[i]).coallesce(), q = ((PStream) b[i]).coallesce();
            for (int j = 0; j < q.getnc(); j++) {
                int m = p.present(q.getComponent(j));
                double old = (m < 0) ? 0.0 : p.cflow(m);
                // Relative test with a floor of 1e-10: a component new to the recycle fails unless
                // its flow is tiny. For example, tolerance 0.01, 50 -> 50.4 passes (0.4 <= 0.5),
                // but 50 -> 50.6 does not.
                if (Math.abs(q.cflow(j) - old) > tolerance * Math.max(Math.abs(old), 1e-10)) return false;
            }
            // A component that leaves the recycle also counts as not settled.
            if (p.getnc() > q.getnc()) return false;
        }
        return true;
    }

    /** The criteria values of the units alone. */
    public DoubleArray getUnitCosts() throws DesignError {
        DoubleArray c = new DoubleArray(Data.criteria.size());
        for (Node n : nodes) Data.getCriteria().doOps(c, ((UnitModel) n.get()).evaluate());
        return c;
    }

    /** The criteria values of the units and their heat exchangers. */
    public double[] getCosts() throws PSException {
        return costs(null).get();
    }

    /** Totals units and exchangers, printing each part when out is given. */
    private DoubleArray costs(PrintWriter out) throws PSException {
        Criteria cr = Data.getCriteria();
        // Exchangers are totalled apart so print can show them, and are added to the total at the
        // end.
        DoubleArray total = new DoubleArray(cr.size()), hex = new DoubleArray(cr.size());
        for (Node n : nodes) {
            UnitModel u = (UnitModel) n.get();
            double[] v = u.evaluate();
            cr.doOps(total, v);
            if (out != null) out.println("- " + u.getName() + " :: " + cr.format(new DoubleArray(v)));
            HTR[] h = u.getHTRS();
            for (int i = 0; h != null && i < h.length; i++) {
                if (h[i] == null) continue;
                // Designed with the utilities in force. Failures reach the caller; print catches
                // them.
                HeatExchanger[] x = h[i].satisfy(Data.utilities);
                for (int j = 0; x != null && j < x.length; j++) {
                    double[] e = x[j].evaluate();
                    cr.doOps(hex, e);
                    if (out != null) out.println("- exchanger for " + h[i].getName() + " (" + Settings.Qformat.format(h[i].getDuty()) + " kW) :: " + cr.format(new DoubleArray(e)));
                }
            }
        }
        cr.doOps(total, hex);
        if (out != null) {
            out.println("- Exchangers :: " + cr.format(hex));
            out.println("- Total :: " + cr.format(total));
        }
        return total;
    }

    public void print(PrintWriter out, String margin) {
        String lvl = Settings.orgLevel + "*";
        out.println(lvl + " Flowsheet of solution " + structure + " for criterion "
                    + (criterion < Data.criteria.size() ? Data.getCriteria().getName(criterion) : "" + criterion));
        out.println("- Feed :: " + (feed == null ? "none" : feed.getKey()));
        for (int k = 0; k < nodes.size(); k++) {
            UnitModel u = (UnitModel) nodes.elementAt(k).get();
            int[] src = sources.elementAt(k);
            out.println(lvl + "* Unit " + u.getName() + (u.getDescription() == null ? "" : ": " + u.getDescription()));
            out.println("- Design :: " + u.getKey());
            out.println("- Feed from :: " + (src[0] < 0 ? "flowsheet feed" : nodes.elementAt(src[0]) + " product " + (src[1] + 1)));
            Stream[] p = products.elementAt(k);
            for (int i = 0; p != null && i < p.length; i++) {
                String to = "";
                for (int j = 0; j < nodes.size(); j++)
                    if (sources.elementAt(j)[0] == k && sources.elementAt(j)[1] == i) to = "to " + nodes.elementAt(j);
                for (int[] o : open)
                    if (o[0] == k && o[1] == i) to = (o[2] < 0) ? "not processed" : "recycled to " + nodes.elementAt(o[2]);
                out.println("- Product " + (i + 1) + " :: " + (p[i] == null ? "none" : p[i].getKey()) + " " + to);
            }
        }
        // An unprocessed root feed is recorded as the first open entry.
        if (!open.isEmpty() && open.elementAt(0)[0] < 0) out.println("- The feed is not processed.");
        out.println(lvl + "* Criteria values");
        try {
            costs(out);
        } catch (PSException e) {
            out.println("- Exchanger design failed :: " + e.getMessage());
        }
    }

    /** Draws the flowsheet: units as boxes, streams as arrows labelled with their components. */
    public void plot(GraphPlot plot) {
        plot.plot(nodes, feed == null ? null : label(feed));
    }
}
