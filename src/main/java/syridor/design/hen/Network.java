package syridor.design.hen;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Statistic;
import syridor.base.Warning;
import syridor.design.ps.Criteria;
import syridor.design.ps.Data;
import syridor.design.ps.Debug;
import syridor.design.ps.DesignError;
import syridor.design.ps.HTR;
import syridor.design.ps.HeatExchanger;
import syridor.ui.Input;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.RealVector;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Equations;
import syridor.util.expr.VariableException;
import syridor.util.opt.Infeasibility;
import syridor.util.opt.ObjectiveFunction;
import syridor.util.opt.Variables;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines heat exchanger networks in terms of mixers,
 * splitters and exchange nodes so that different structures can be
 * evaluated for energy integration optimization. The nodes are
 * connected via edges where a flux of hot and cold streams
 * occurs. Each of the hot and cold edges coming out of a source node
 * corresponds to a HTR of the HEN. This class has three roles:
 * <ol>
 * <li> define a structure for the network, which is in the most part
 * fixed throughout the evaluations of a given design problem
 * definition, and
 * <li> define a set of tunable parameters which control the flux of
 * the streams and other process parameters for exchangers, and
 * <li> evaluate the design of the structure for the variety of
 * parameters presented to the design function during an optimization.
 * </ol>
 *
 * The structure is read line by line, with lines of the form
 * <pre>
 * inEdge nodeName outEdge [maxDuty]
 * splitter inEdge nodeName outEdge1 outEdge2
 * mixer inEdge1 inEdge2 nodeName outEdge
 * evaluate vector
 * </pre>
 * Edges left without a destination are capped with utility nodes.
 */

public class Network
extends
        EGO
implements
        ObjectiveFunction
{

    private static String version = "2014.06.07 11:47:11";

    static {
        Settings.output.printf(": [%s] HEN Network model\n",
                version);
    }

    /**
     * Global flag for debugging output.
     */

    public static boolean debug = false;

    private static int dl = 5;

    private static Warning illDefinedNetworkWarning = new Warning(
            "Heat exchange network ill defined");

    private static Infeasibility outOfBoundsException = new Infeasibility(
            "Variables out of bounds.");

    /**
     * Global set of zero numbers below which deltaTmin are not
     * considered.
     */

    private static double zero = 1.e-8;

    /**
     * All nodes in the network, including the utility nodes that cap
     * the edges which do not have destinations.
     */

    private Node[] allNodes;

    /**
     * Backlinks recovered back from the nodes listed in the chain/network
     * structure. There must be one backlink per tunable node in the
     * chain/network.
     */

    private Object[] backlinks;

    /**
     * List of criteria that is used for this heat exchanger network.
     */

    private Criteria criteria;

    /**
     * Array of criteria values for current point.
     */

    private DoubleArray criteriaValues;

    /**
     * Edges in the HEN.
     */

    private Map<String, Edge> edges = new HashMap<String, Edge>();

    /**
     * HEN of which this network is part.
     */

    private HEN hen;

    /**
     * The last point for which the network has been evaluated. This is
     * useful to e.g., query again for some information gathered from an
     * evaluation without having to evaluate the network again.
     */

    private Variables lastPoint;

    /**
     * Nodes in the HEN.
     */

    private Map<String, Node> nodes = new HashMap<String, Node>();

    /**
     * Number of tunable nodes in this network.
     */

    private int nTunable;

    /**
     * Compiled expression used to evaluate infeasible designs. If this
     * expression is not set by the user, then undetected temperature
     * infeasibilities will trigger the throwing of an infeasibility
     * exception.
     */

    private CompiledExpression penaltyFunction = null;

    /**
     * Set of variables used to evaluate the penalty function.
     */

    private syridor.util.expr.Variables penaltyVariables = null;

    /**
     * This data stores the total duty used for cold
     * utility exchangers after a design is performed.
     */

    private double Q_coldutility;

    /**
     * This data stores the total duty obtained from the process
     * exchanger nodes in the network after a design is performed.
     */

    private double Q_exchange;

    /**
     * This data stores the total duty used for hot
     * utility exchangers after a design is performed.
     */

    private double Q_hotutility;

    /**
     * Stream duties and split fractions, used to evaluate the maximum
     * duty expressions of the exchange nodes.
     */

    private syridor.util.expr.Variables rangeVariables = null;

    private NetworkViewer viewer;

    /**
     * Create an empty network object.
     */

    public Network() {
    }

    /**
     * Add an exchange node without a backlink.
     */

    public void addExchanger(String input, String name, String output,
            String maxDuty)
    {
        addExchanger(input, name, output, maxDuty, null);
    }

    /**
     *
     * @param input Label of the edge going into the exchange node.
     * @param name Name of the exchange node.
     * @param output Label of the edge going out of the exchange node.
     * @param maxDuty Expression for the maximum duty allowed.
     * @param back Backlink to the optimization structure.
     */

    public void addExchanger(final String input, final String name,
            String output, String maxDuty, Object back)
    {
        Edge in;

        in = edges.get(input);
        // The input edge must already exist, either as a stream from setHEN or as the output of an
        // earlier line, so structure lines must follow stream order.
        if (in != null) {
            Node node;
            // An exchange node is declared once per stream passing through it. The second
            // declaration reuses the node and ignores its maxDuty, which is how it ends up with
            // two in-edges and two out-edges.
            node = nodes.get(name);
            if (node == null) {
                node = new Exchange(name, maxDuty, back);
                nodes.put(name, node);
                // Only the literal "0" triggers this. It is the default when the line gives no
                // maximum duty, and warns only when the node is created.
                if (maxDuty.equals("0")) {
                    // Generate a one-time warning
                    if (zeroExpressionWarning == null) {
                        zeroExpressionWarning = new Warning(
                                "Zero maximum duty allowed for an exchange in a Network object definition.");
                    }
                    zeroExpressionWarning.invoke();
                }
            }
            in.setTo(node);
            Edge out;
            if (edges.get(output) == null) {
                // The new edge keeps the kind (Cold or Hot) of the incoming edge, so stream
                // identity carries through the graph.
                out = in.createNew(output);
                edges.put(output, out);
                out.setFrom(node);
            }
            else {
                throw new IllegalArgumentException("Output edge " + output
                        + " already exists.");
            }
        }
        else {
            throw new IllegalArgumentException("Edge " + input
                    + " not previously defined.");
        }
    }

    /**
     *
     * @param in1 Label of the first edge going into the mixer.
     * @param in2 Label of the second edge going into the mixer.
     * @param name Name of the mixer node.
     * @param out Label of the edge going out of the mixer.
     */

    public void addMixer(final String in1, final String in2,
            final String name, String out)
    {
        Edge edge1, edge2;

        edge1 = edges.get(in1);
        edge2 = edges.get(in2);
        if (edge1 != null && edge2 != null) {
            Node node;
            node = nodes.get(name);
            // Unlike exchange nodes, a mixer name may not be reused.
            if (node == null) {
                Mixer mixer = new Mixer(name);
                nodes.put(name, mixer);
                edge1.setTo(mixer);
                edge2.setTo(mixer);
                Edge edgeOut;
                if (edges.get(out) == null) {
                    // The mixer output takes the kind of the first input. Both inputs are expected
                    // to be of the same stream kind.
                    edgeOut = edge1.createNew(out);
                    edges.put(out, edgeOut);
                    edgeOut.setFrom(mixer);
                }
                else {
                    throw new IllegalArgumentException("Mixer output edge "
                            + out + " already exists.");
                }
            }
            else {
                throw new IllegalArgumentException("Mixer node " + name
                        + " has already been defined.");
            }
        }
        else {
            throw new IllegalArgumentException("Either of " + in1 + " or "
                    + in2 + " inputs to the mixer has not been defined.");

        }
    }

    /**
     * Add a splitter node without a backlink.
     */

    public void addSplitter(String input, String name, String output1,
            String output2)
    {
        addSplitter(input, name, output1, output2, null);
    }

    /**
     *
     * @param input Label of the edge going into the splitter.
     * @param name Name of the splitter node.
     * @param output1 Label of the first edge going out of the splitter.
     * @param output2 Label of the second edge going out of the splitter.
     * @param back Backlink to the optimization structure.
     */

    public void addSplitter(final String input, final String name,
            final String output1, final String output2, Object back)
    {
        Edge input_edge;

        input_edge = edges.get(input);
        if (input_edge != null) {
            Node node;
            node = nodes.get(name);
            if (node == null) {
                Split split = new Split(name, back);
                // The node is stored before the output edges are checked. A later failure leaves
                // it and any created edges in place.
                nodes.put(name, split);
                input_edge.setTo(split);
                if (edges.get(output1) == null) {
                    Edge edge = input_edge.createNew(output1);
                    edges.put(output1, edge);
                    edge.setFrom(split);
                    if (edges.get(output2) == null) {
                        edge = input_edge.createNew(output2);
                        edges.put(output2, edge);
                        edge.setFrom(split);
                        if (rangeVariables == null) {
                            rangeVariables = new syridor.util.expr.Variables();
                        }
                        // The split fraction variable is named after the node, so node names must
                        // not clash with stream names in rangeVariables.
                        rangeVariables.define(name,
                                "Split fraction");
                    }
                    else {
                        throw new IllegalArgumentException("Output edge "
                                + output2 + " already exists.");
                    }
                }
                else {
                    throw new IllegalArgumentException("Output edge "
                            + output1 + " already exists.");
                }
            }
            else {
                throw new IllegalArgumentException("Splitting node " + name
                        + " previously defined.");
            }
        }
        else {
            throw new IllegalArgumentException("Edge " + input
                    + " not previously defined.");
        }
    }

    /**
     * Return the set of criteria values obtained for this network
     * design, for the vector x of values of the optimization variables.
     *
     * @return
     *         An array with the criteria values achieved with this
     *         network configuration.
     *
     * @exception Infeasibility
     *                An exception is thrown if the design is infeasible
     *                for the point <code>x</code>.
     */

    public double[] evaluate(Variables variables)
            throws Infeasibility
    {

        if (debug) {
            Settings.output.printf("DDD Network.evaluate(%s)\n",
                    variables);
        }

        // Initialization errors end the program through Input.quit rather than reaching the
        // caller.
        try {
            if (!initialized) {
                initialize();
            }
        }
        catch (Exception e) {
            Settings.output
                    .println("** Error initializing heat exchanger network: "
                            + this);
            e.printStackTrace(Settings.output);
            Input.quit();
        }
        // Counted before the bounds check, so rejected points are counted too.
        Statistic.NFUNCTEVALS.count();

        assert variables.x != null : "No optimization variables defined for"
                + " function evaluation.";
        assert variables.x.length == nTunable : "Number of optimization variables ("
                + variables.x.length
                + ") does not match number of tunable nodes: "
                + nTunable;

        // Every variable must lie in [0, 1], matching getLowerBounds and getUpperBounds. The same
        // preallocated Infeasibility is thrown each time.
        for (int k = 0; k < nTunable; k++) {
            if (variables.x[k] < 0.0 || variables.x[k] > 1.0) {
                throw outOfBoundsException;
            }
        }

        //
        // Forward pass to SET the conditions for the exchangers
        // connected to input streams (those coming from HTRs). After
        // all edges coming out of source nodes are traversed, this
        // pass is ended as all of the input nodes would have recorded
        // the temperature and fluxes of the streams that are needed.
        // Only cold streams are traversed, as the origin of these
        // edges are source nodes.
        //

        PenaltyData pdata = null;

        // pdata exists only when a penalty function is set. Nodes touch pdata only after
        // confirming the penalty function is set, so it is never dereferenced as null.
        if (penaltyFunction != null) {
            pdata = new PenaltyData();
        }

        // Stored before any pass, so lastPoint is updated even when this evaluation is then found
        // infeasible.
        lastPoint = variables.copy();

        int k = 0;
        Debug.println(dl, "Tunable nodes:");
        for (Node node : allNodes) {
            if (node instanceof Tunable) {
                Tunable tunable = (Tunable) node;
                // Variables are consumed in allNodes order, one per Tunable (Exchange or Split).
                // Splits also write their fraction into rangeVariables here. This must happen
                // before the first pass, because exchange maximum-duty expressions read those
                // fractions.
                tunable.set(variables.x[k++], rangeVariables);
                if (debug) {
                    Settings.output.printf("%s\n", node);
                }
            }
        }

        //
        // Forward pass: this first pass defines the inlet and out-let
        // temperatures to the exchangers and mixers.
        //

        for (Edge edge : edges.values()) {
            // Flags are reset only once, before both passes. This works because cold edges are
            // marked only in the first pass and hot edges only in the second, and a mixer waits on
            // in-edges of a single kind.
            edge.setTraversed(false);
        }

        if (debug) {
            Settings.output.printf("Penalty function %s %s\n",
                    penaltyFunction, pdata);
        }

        // The first pass must finish before the second. Exchange.doFirstPass fixes the duty and
        // cold outlet temperature that doSecondPass then uses to derive the hot outlet
        // temperature.
        for (Node node : allNodes) {
            if (debug) {
                Settings.output.printf("First pass on node %s\n", node);
            }
            if (node instanceof Source) {
                for (Edge edge : node.getOut()) {
                    if (debug) {
                        Settings.output.printf("First pass on edge %s\n", edge);
                    }
                    // Need to enter on cold outgoing edges from a
                    // source (a source is a label for the input streams
                    // to the network).
                    if (edge instanceof Cold) {
                        firstPass(edge, pdata);
                    }
                }
            }
        }

        //
        // Backward pass: this defines the out-let temperatures of the
        // hot edges coming out of the exchangers and mixers.
        //

        if (debug) {
            Settings.output.printf("Penalty function %s %s\n",
                    penaltyFunction, pdata);
        }

        for (Node node : allNodes) {
            if (debug) {
                Settings.output.printf("Second pass on node %s\n", node);
            }
            if (node instanceof Source) {
                for (Edge edge : node.getOut()) {
                    if (debug) {
                        Settings.output.printf("Second pass on edge %s\n", edge);
                    }
                    if (edge instanceof Hot) {
                        secondPass(edge, pdata);
                    }
                }
            }
        }

        // The following assertion basically checks that every edge
        // was created to be part of an exchange. For example, if the
        // design only has one exchanger between streams S1 and U1,
        // then all other inputs in edges need to be traversed from
        // other exchanger nodes and mixers, etc.

        if (debug) {
            Settings.output.printf("Penalty function %s %s\n",
                    penaltyFunction, pdata);
        }

        // Holds only if every edge is reachable from a source along its own kind. An edge fed from
        // nowhere is reported here when assertions are enabled.
        for (Edge edge : edges.values()) {

            assert edge.isTraversed() : "Edge " + edge
                    + " was not traversed in the evaluation.";
        }

        //
        // Evaluation: perform design and evaluation at each node in the
        // network and accumulate the results into the criteria values
        // vector. First of all, however, the duties are reset, as
        // they will be re-computed during the evaluation.
        //

        // If infeasibilities (in the sense of temperature
        // incompatibility) were found in the network during the
        // evaluation, the penalty function gives the result instead.

        double result[];

        // Reset the duties obtained from each of the exchangers in the
        // design. This information is useful for analyzing the solution
        // result.

        Q_exchange = 0.0;
        Q_hotutility = 0.0;
        Q_coldutility = 0.0;

        //
        // Here we compute the values of the criteria
        //

        if (penaltyFunction != null && pdata.infeasibilities > 0) {

            // This branch returns the penalty value instead of the criteria. The Q totals stay at
            // zero and criteriaValues keeps its previous content.
            penaltyVariables.set("ninf", pdata.infeasibilities);
            penaltyVariables.set("Q", pdata.infeasibleDuty);

            result = penaltyFunction.evaluate(penaltyVariables).get();

        }
        else {

            try {
                // A fresh array per feasible evaluation. view() later reads the last one stored
                // here.
                criteriaValues = new DoubleArray(criteria.size());

                for (Node node : allNodes) {
                    // Only Exchange and Utility nodes contribute criteria. Mixers, splits and
                    // sources add nothing.
                    if (node instanceof Exchange || node instanceof Utility) {
                        criteria.doOps(criteriaValues, node.evaluate());
                        if (node instanceof Exchange) {
                            Q_exchange += ((Exchange) node).getDuty();
                        }
                        else if (node instanceof Utility) {
                            double Q = ((Utility) node).getDuty();
                            // Negative utility duties come from hot-stream utilities (see
                            // Utility.getDuty). Their magnitude is added to the hot total and
                            // everything else goes to the cold total.
                            if (Q < 0.0) {
                                Q_hotutility += Math.abs(Q);
                            }
                            else {
                                Q_coldutility += Q;
                            }
                        }
                    }
                }

                result = criteriaValues.get();
            }
            catch (ArithmeticException e) {
                // A design without a finite area or cost (e.g. a zero approach) is infeasible.
                throw new Infeasibility(e);
            }
        }

        if (debug) {
            Settings.output.printf("DDD = %s\n", new RealVector(result));
        }

        return result;

    }

    /**
     * Propagate in-streams. Revise exchanger dutyExchanged in case the
     * beyond the pinch exchanges demand too much from the beyond the
     * pinch overhang.
     *
     * @param edge Edge in the graph model of the HEN.
     */

    private void firstPass(final Edge edge, PenaltyData pdata)
    {
        edge.setTraversed(true);

        Node node = edge.getTo();

        assert node != null : "Dangling edge: " + edge;

        // These are edges to an exchanger or mixing node, or some other
        // node type of a similar nature. The data of the exchanger will be
        // set, but not its flux which depends on the flux of the
        // opposing hot stream.

        boolean traverseOut = node.doFirstPass(pdata, rangeVariables);

        // Nodes that return false, such as a mixer still waiting on an input, stop this branch. It
        // resumes when the missing input arrives.
        if (traverseOut) {
            for (Edge out : node.getOut()) {
                if (out instanceof Cold) {
                    firstPass(out, pdata);
                }
            }
        }

    }

    /**
     * The flux of an edge as set by the sources and the split fractions upstream of it, known
     * before the passes set the edges.
     */

    private double upstreamFlux(Edge edge) {
        Node from = edge.getFrom();
        double flux = 0.0;
        if (from instanceof Split) {
            double x = ((Split) from).get();
            flux = upstreamFlux(from.getIn().get(0))
                    * (from.getOut().get(0) == edge ? x : 1 - x);
        }
        else if (from instanceof Source) {
            flux = edge.getFlux();
        }
        else {
            // Mixers add their inlets; exchanges pass on the inlet of the same kind.
            for (Edge e : from.getIn()) {
                if (e.getClass() == edge.getClass()) {
                    flux += upstreamFlux(e);
                }
            }
        }
        return flux;
    }

    /**
     * Get the backlinks that are in the network structure. That is,
     * obtain every node in the structure and recover its backlink,
     * setting it up in the array <code>backlinks</code>. This method
     * caches the array so that it can be reused once the chain
     * structure is built and analyzed.
     *
     * @return
     *         The set of back links that are located at all tunable
     *         nodes of the network structure.
     */

    public Object[] getBacklinks() {

        // Built once and cached. It requires initialize to have run, as allNodes and nTunable are
        // set there. Later structure changes do not update it.
        if (backlinks == null) {
            int k = 0;
            backlinks = new Object[nTunable];
            for (Node node : allNodes) {
                if (node instanceof Tunable) {
                    // Index k follows allNodes order, the same order evaluate uses to hand out
                    // variables.x.
                    backlinks[k++] = node.getBack();
                    if (debug) {
                        Settings.output.printf("DDD Network variable %d linked to %s\n",
                                k, node.getBack());
                    }
                }
            }
        }

        return backlinks;

    }

    /**
     * @return
     *         The last point at which the network has been evaluated.
     */

    public Variables getCurrentPoint() {
        return lastPoint;
    }

    /**
     * Get the lower bounds to the optimization variables for this
     * network.
     *
     * @return
     *         A vector with all of the lower bounds on the variables of
     *         this design problem: zero for the exchange designs in the
     *         network.
     */

    public Variables getLowerBounds() {

        // Lower bounds are all zero; getUpperBounds gives all ones. Together they match the range
        // evaluate accepts.
        try {
            if (!initialized) {
                initialize();
            }
        }
        catch (Exception e) {
            Settings.output
                    .println("** Error initializing heat exchanger network: "
                            + this);
            e.printStackTrace(Settings.output);
            Input.quit();
        }

        // All of the optimization variables correspond to fractions for
        // the exchanger duties, so the lowest bound is zero.

        return new Variables(new double[nTunable]);

    }

    /**
     * Return the number of objective functions in the problem for this
     * network.
     *
     * @return
     *         The number of objective functions that are included in this
     *         design.
     */

    public int getNF() {

        try {
            if (!initialized) {
                initialize();
            }
        }
        catch (Exception e) {
            Settings.output
                    .println("** Error initializing heat exchanger network: "
                            + this);
            e.printStackTrace(Settings.output);
            Input.quit();
        }

        return criteria.size();

    }

    /**
     * Get the upper bounds to the optimization variables for this
     * network.
     *
     * @return
     *         A vector with all of the upper bounds on the variables of
     *         this design problem: one for exchange designs in the
     *         network.
     */

    public Variables getUpperBounds() {

        init();

        // All of the optimization variables correspond to fractions for
        // the exchanger duties, so the upper bound is one.

        double ub[] = new double[nTunable];
        for (int k = 0; k < nTunable; k++) {
            ub[k] = 1.0;
        }

        return new Variables(ub);

    }

    private void init() {

        try {
            if (!initialized) {
                initialize();
            }
        }
        catch (Exception e) {
            Settings.output
                    .println("** Error initializing heat exchanger network: "
                            + this);
            e.printStackTrace(Settings.output);
            Input.quit();
        }
    }

    /**
     * General initialization method.
     */

    public void initialize()
            throws Exception
    {
        // Runs only once. Structure changes after this point are not reflected in allNodes or
        // nTunable.
        if (!initialized) {

            super.initialize();

            criteria = Data.getCriteria();

            // Cap any dangling edges (computing the implicit heat
            // exchanger utility service needed for them).

            for (Edge edge : edges.values()) {
                // Every edge with no destination is capped with a utility node, named with the
                // edge label plus "xU". This runs once, so edges added after initialization stay
                // dangling.
                if (edge.getTo() == null) {
                    Node node = new Utility(edge + "xU");
                    nodes.put(node.toString(), node);
                    edge.setTo(node);
                }
            }

            // The order of allNodes comes from the HashMap snapshot taken here. It fixes which
            // entry of variables.x each tunable node reads in evaluate and which backlink sits at
            // each index in getBacklinks. Both walks must use this same array so that x[k] and
            // backlinks[k] refer to the same node.
            allNodes = nodes.values().toArray(new Node[0]);
            nTunable = 0;
            for (Node node : allNodes) {
                if (debug) {
                    Settings.output.printf("%s is of type %s\n",
                            node, node.getClass());
                }
                // Each node validates its own in/out edge counts here, so malformed structures
                // fail at initialization rather than during evaluation.
                node.check();

                //
                // Check whether there are tunable nodes in the network (one
                // variable per tunable node)
                //

                if (node instanceof Tunable) {
                    // One optimization variable per Exchange or Split. The bounds vectors and
                    // backlinks are sized from this count.
                    nTunable++;
                }
            }

            if (debug) {
                Settings.output.printf("    There are %d tunable nodes in the network.\n",
                        nTunable);
            }
        }
    }

    /**
     * Parse a new line completing the definition of a heat exchanger
     * network.
     *
     * @return
     *         True, if the line ends the object (end).
     */

    protected boolean parseLine(String[] token, final Parser parser)
    {
        boolean flag = false;

        // Lines are dispatched by token count. Any 3- or 4-token line is taken as an exchange
        // definition. A 5-token line is always consumed, even when its type is rejected, so it
        // never reaches super.parseLine.
        switch (token.length) {

        //
        // Evaluation of the network at a given point
        //

        case 2: {

            String command = token[0];
            // Only "evaluate" is handled here. Other 2-token lines fall through to
            // super.parseLine.
            if (command.equals("evaluate")) {
                flag = true;
                RealVector x = parser.vectorEvaluate(token[1]);
                try {
                    DoubleArray result = new DoubleArray(evaluate(new Variables(x.get())));
                    Settings.output.println("f(" + x + ") = " + result);
                }
                catch (Infeasibility e) {
                    Settings.output.println("Evaluation is infeasible for x=" + x);
                    e.printStackTrace(Settings.output);
                }
            }
        }
        break;

        //
        // Exchange definition
        //

        case 3:
        case 4: {

            // Without a fourth token the maximum duty defaults to "0", which triggers the
            // zero-duty warning.
            addExchanger(token[0], token[1], token[2],
                    token.length == 4 ? token[3]
                            : "0");

            flag = true;

        }
        break;

        //
        // Nodes
        //

        case 5: {

            String type = token[0];
            if (type.equals("splitter")) {
                addSplitter(token[1], token[2], token[3], token[4]);
            }
            else if (type.equals("mixer")) {
                addMixer(token[1], token[2], token[3], token[4]);
            }
            else {
                parser.error("Node type <" + type
                        + "> not recognized. Valid are splitter or mixer.");
            }

            flag = true;
        }
        break;

        //
        // Default
        //

        default:
            break;
        }

        //
        // Fall back on the generic parsing
        //

        if (!flag) {
            return super.parseLine(token, parser);
        }

        return false;
    }

    /**
     * Print a description of this network to the default output
     * stream.
     *
     * @param out
     *        Stream to which the output of this print method
     *        goes.
     *
     * @param prefix
     *        A string to start every output line with.
     */

    @Override
    public void print(PrintWriter out, String prefix)
    {
        init();

        out.println(prefix + " Heat exchanger network structure: ");

        //
        // Print nodes
        //

        out.println(prefix + "* Nodes:");
        for (Node node : nodes.values()) {
            out.println(":   " + node);
        }

        //
        // Print edges
        //

        out.println(prefix + "* Edges:");
        for (Edge edge : edges.values()) {
            out.println(":   " + edge.getFrom() + " -- " + edge
                    + " -- " + edge.getTo());
        }

        if (lastPoint != null) {

            out.println(prefix + "* evaluation summary");

            try {

                out.println(": last evaluation point was " + lastPoint);

                // This evaluates lastPoint again. It counts a function evaluation, replaces
                // lastPoint with a copy, and the totals printed next come from this run.
                DoubleArray result = new DoubleArray(evaluate(lastPoint));
                out.println(": which evaluated to " + result);
                out.printf(
                        ": total duties: %g exchanged, %g hot utility, %g cold utility\n",
                        Q_exchange, Q_hotutility, Q_coldutility);

                //
                // Inner design and evaluation of each exchanger and each of
                // these edges after getting the solution point in place.
                //

                out.println(prefix + "* Exchanger designs:");
                int k = 1;
                for (Node node : allNodes) {
                    out.println(k + ". Node " + node);
                    node.print(out, ":     ");
                    k++;
                }

                out.println(prefix + "* Penalty function for infeasible solutions: "
                        + penaltyFunction);

            }
            catch (Infeasibility e) {
                e.printStackTrace(Settings.output);
            }
        }

        //
        // Graphical view
        //

        out.println(prefix + "* Graphical structure");

        // Installs a new text viewer, replacing any viewer set earlier.
        view(new TextNetworkViewer());

    }

    /**
     * Before exchangers can be evaluated, the final tear-through flux and
     * temperatures have to be checked against stream target temperatures
     * backwards.
     *
     * @param edge Edge in the graph model of the HEN.
     *
     * @exception Infeasibility
     *                If the hot and cold streams are not compatible and
     *                no penalty function is set.
     */

    private void secondPass(final Edge edge, PenaltyData pdata)
            throws Infeasibility
    {

        edge.setTraversed(true);

        Node node = edge.getTo();

        assert node != null : "Dangling edge: " + edge;

        boolean traverseOut = node.doSecondPass(pdata);

        // Only hot out-edges are followed, so cold edges keep the state set in the first pass.
        if (traverseOut) {

            for (Edge out : node.getOut()) {
                if (out instanceof Hot) {
                    secondPass(out, pdata);
                }
            }
        }

    }

    /**
     * Create the graph network representation that is based on the
     * heat exchanger network stored.
     *
     * @param hen Heat exchanger network graphically represented
     * by a graph.
     */

    public void setHEN(HEN hen) {

        this.hen = hen;

        // Shared with addSplitter. Whichever runs first creates the variable set.
        if (rangeVariables == null) {
            rangeVariables = new syridor.util.expr.Variables();
        }

        // Each stream gets a source node and an outgoing edge, both labelled with the stream name.
        // Structure lines refer to streams by this label.
        for (HTR htr : hen.getHTRS()) {

            Source source = new Source(htr.getName());
            nodes.put(htr.getName(), source);

            Edge edge;

            if (htr.isCold()) {
                edge = new Cold(htr.getName());
            }
            else {
                edge = new Hot(htr.getName());
            }

            // Flux is derived from the stream duty and its temperature span. For example, 200 kW
            // over 20 to 100 C gives 2.5 kW/C. Equal Tin and Tout divide by zero and give an
            // infinite or NaN flux.
            edge.setData(htr.getTin(), htr.getTout(),
                    htr.getDuty()
                            / Math.abs(htr.getTout()
                                    - htr.getTin()),
                    htr.getHeatTransferCoefficient());

            rangeVariables.define(htr.getName(),
                    "Duty of stream " + htr.getName() + " [kW]");
            // Stream duties are exposed by name to the maximum-duty expressions.
            rangeVariables.set(htr.getName(), htr.getDuty());

            edge.setFrom(source);
            edges.put(htr.getName(), edge);

        }
    }

    /**
     * Set a function to be evaluated for infeasible designs, those that
     * have a mix of temperatures that is not compatible. A parsable
     * string using Equations class syntax can be used to define the
     * function.
     *
     * The variables that can be used are those of a <code>Variables</code>
     * object used with <code>Equations</code> class, namely the set returned
     * by <code>Parser.getGlobalVariables()</code>, together with
     * <code>ninf</code> and <code>Q</code>.
     *
     * @param function Penalty function definition.
     */

    public void setPenaltyFunction(String function) {
        // The expression is compiled here, so syntax errors surface when the function is set.
        penaltyFunction = new Equations(function).getCompiledExpression();
        penaltyVariables = Parser.getGlobalVariables().copy();
        // ninf and Q are overwritten on every infeasible evaluation before the penalty is
        // computed.
        penaltyVariables.define("ninf",
                "Number of infeasible exchangers encountered.");
        penaltyVariables.define("Q",
                "Total duty not met due to infeasiblities.");
    }

    /**
     * Set the global set of zero numbers below which deltaTmin are not
     * considered.
     *
     * @param zero Number for which deltaTmin are considered to be null.
     */

    public final void setZero(double zero) {
        // Static, so this changes the threshold for every Network, used by Edge.isActive and
        // Exchange.isActive.
        Network.zero = zero;
    }

    /**
     * @return
     *         The name of this network.
     */

    public String toString() {
        return getName();
    }

    /**
     * Usage statement for this class.
     */

    protected void usage() {
        super.usage();
        Settings.output.println("\nSpecific to the " + this.getClass()
                + " class:");
    }

    /**
     * Show the schema of the network between hot and cold streams as a
     * graph
     */

    public final void view() {

        Debug.printf(dl, "Invoking Network.view method\n");

        init();

        //
        // First, set up the graph of the network as an adjacency matrix
        // between all nodes. Traverse forward along the cold outgoing
        // edges of source nodes, and backward along the hot incoming
        // edges of utility nodes.
        //

        int size = allNodes.length;
        // graph[i][j] is true when node j is reached from node i: forward along cold edges from
        // sources, backward along hot edges from utilities. Indices follow allNodes, which
        // requires initialize to have run.
        boolean[][] graph = new boolean[size][size];

        // The traversal flags are shared with evaluate, and this resets them, so a view between
        // passes would disturb an evaluation.
        for (Edge edge : edges.values()) {
            edge.setTraversed(false);
        }

        for (Node node : allNodes) {
            int index = viewFindIndexOf(node, allNodes);
            if (node instanceof Source) {
                for (Edge edge : node.getOut()) {
                    if (edge instanceof Cold) {
                        viewTraverse(index, edge, true, graph);
                    }
                }
            }
            else if (node instanceof Utility) {
                // Also traverse in the reverse order starting at each
                // and all outputs
                for (Edge edge : node.getIn()) {
                    // Utility in-edges start the backward walk, so hot paths ending in a utility
                    // are drawn even when no source reaches them forward.
                    viewTraverse(index, edge, false, graph);
                }
            }
        }

        if (Settings.debug > dl) {
            printAdjacencyMatrix(graph, allNodes);
        }

        if (viewer == null) {
            viewer = new TextNetworkViewer("Heat Exchanger Network viewer");
        }

        // Assertion failures in the viewer print the network and end the program. An ill-defined
        // structure only raises a one-time warning.
        try {
            viewer.view(this, getName(), criteriaValues, graph, allNodes, edges);
        }
        catch (AssertionError e) {
            e.printStackTrace(Settings.output);
            print();
            Input.quit();
        }
        catch (NetworkViewer.IllDefinedNetwork i) {
            illDefinedNetworkWarning.invoke();
        }
    }

    /**
     * Display the current structure of the network using the viewer
     * <code>viewer</code>.
     *
     * @param viewer
     *        A viewer object that will be used to display the network as a
     *        graph.
     */

    public final void view(NetworkViewer viewer) {
        this.viewer = viewer;
        view();
    }

    /**
     * Generate the printout of the current network as an adjacency matrix
     *
     * @param graph Graph representation in terms of an adjacency matrix.
     * @param allNodes Array of all of the nodes in the network.
     */

    public final static void printAdjacencyMatrix(boolean[][] graph,
            Node[] allNodes)
    {

        //
        // Print
        //

        int size = graph.length;

        Settings.output.println("** Network adjacency matrix:");
        Settings.output.print("         ");
        for (int j = 0; j < size; j++) {
            // Column headers show the last digit of 1-based indices, so columns 10 and 20 show 0.
            Settings.output.printf("%1d", (j + 1) % 10);
        }
        Settings.output.println();
        viewPrintLine(size);
        for (int i = 0; i < size; i++) {
            Settings.output.printf("     %2d |", i + 1);
            for (int j = 0; j < size; j++) {
                Settings.output.printf("%c", graph[i][j] ? '#' : '.');
            }
            Settings.output.printf("| %s\n", allNodes[i]);
        }
        viewPrintLine(size);

    }

    private static final void viewPrintLine(int size) {
        Settings.output.print("        +");
        for (int i = 0; i < size; i++) {
            Settings.output.print("-");
        }
        Settings.output.println("+");
    }

    /**
     * Matches by identity, not by label. With assertions off a missing node returns -1, and the
     * caller's array access then fails with an index out of bounds.
     */
    static int viewFindIndexOf(Node node, Node[] allNodes) {

        for (int k = 0; k < allNodes.length; k++) {
            if (allNodes[k] == node) {
                return k;
            }
        }

        assert false : "Failed to find node " + node
                + " in set of all nodes in the network.";

        return -1;

    }

    /**
     * Make a graphical adjacency representation for the network
     *
     * @param index Index of the node from which the edge is reached
     * @param edge Current edge to be processed, which defines a match
     * @param forward Look in the forward direction (cold side from
     * source)
     * @param graph Adjacency matrix being filled in.
     */

    private void viewTraverse(int index, Edge edge, boolean forward,
            boolean[][] graph)
    {
        // Each edge is followed once, so shared downstream paths and cycles do not recurse
        // forever.
        if (!edge.isTraversed()) {
            if (forward && edge instanceof Cold) {

                edge.setTraversed(true);

                // Get the node the cold edge leads to
                Node node = edge.getTo();
                int currentIndex = viewFindIndexOf(node, allNodes);
                graph[index][currentIndex] = true;

                // Traverse every edge subsequently listed from the node
                // found
                for (Edge nextEdge : node.getOut()) {
                    viewTraverse(currentIndex, nextEdge, forward, graph);
                }
            }
            else if (!forward && edge instanceof Hot) {
                // The backward walk follows hot edges from a node to the node they come from, then
                // continues through that node's in-edges.
                edge.setTraversed(true);
                Node node = edge.getFrom();
                int currentIndex = viewFindIndexOf(node, allNodes);
                graph[index][currentIndex] = true;

                // Traverse every edge subsequently listed from the node
                // found
                for (Edge nextEdge : node.getIn()) {
                    viewTraverse(currentIndex, nextEdge, forward, graph);
                }
            }
        }
    }

    /**
     * A directed stream segment carrying temperature, target, flux and U. Its traversed flag is
     * used by both evaluate and view, each of which resets it first.
     */
    abstract class Edge {

        /**
         * Flux of the stream (heat capacitance flow rate), in kW/degree.
         */

        private double flux;

        /**
         * Node from which this edge depends.
         */

        private Node from;

        /**
         * Label of this edge.
         */

        private String label;

        /**
         * Temperature of this stream for the design exchanger in Celsius
         */

        private double T;

        /**
         * Target of this stream for the temperature in Celsius
         */

        private double target;

        /**
         * Node to which this edge leads.
         */

        private Node to;

        /**
         * Flag to indicate that this edge has been traversed in the
         * evaluation/graph traversal.
         */

        private boolean traversed;

        /**
         * Heat transfer coefficient of this stream for the design
         * exchanger in kW/(m2.C)
         */

        private double U;

        /**
         * @param label Label of this edge.
         */

        public Edge(String label) {
            this.label = label;
        }

        /**
         * @param label Label of the new edge of the same kind.
         */

        public abstract Edge createNew(String label);

        /**
         * @return The current duty obtained by this edge.
         */

        public double getDuty() {
            // Positive for cold streams below their target and negative for hot streams above
            // theirs. For example, flux 2, T 40 and target 100 give 120.
            return flux * (target - T);
        }

        /**
         * @return The current flow rate or heat capacitance flux for
         * this edge.
         */

        public double getFlux() {
            return flux;
        }

        /**
         * @return
         *         The link to the node from which this link starts.
         */

        public Node getFrom() {
            return from;
        }

        /**
         * @return The current temperature of the stream at this edge.
         */

        public double getT() {
            return T;
        }

        /**
         * @return The target temperature of the stream at this edge.
         */

        public double getTarget() {
            return target;
        }

        /**
         * @return
         *         The link to the node to which this link leads to.
         */

        public Node getTo() {
            return to;
        }

        /**
         * @return The heat transfer coefficient for this edge in
         * current conditions.
         */

        public double getU() {
            return U;
        }

        /**
         * @return
         *         True, if this edge has a non-zero heat transfer in it.
         */

        public boolean isActive() {
            // Uses the static zero threshold, so setZero changes the result for all networks.
            return Math.abs(flux * (target - T)) > zero;
        }

        /**
         * @return
         *         True, if this edge does not lead to any node.
         */

        public boolean isDangling() {
            return to == null;
        }

        /**
         * @return
         *         Convenience flag to check for an edge under traversal.
         */

        public boolean isTraversed() {
            return traversed;
        }

        /**
         * Print information about this edge.
         */

        public void print(PrintWriter out, String indent) {
            out.println(indent + "Edge " + this + " from node " + from + " to node "
                    + to);
            out.println(indent + ":      T = " + T);
            out.println(indent + ": target = " + target);
            out.println(indent + ":   flux = " + flux);
            out.println(indent + ":   duty = " + flux * (target - T));
        }

        /**
         * Set up the set of data for this edge in terms of the values of
         * T, target, flux and U given.
         *
         * @param T Inlet temperature for this edge in the design at hand.
         * @param target Target temperature for this edge given the design.
         * @param flux Flow rate of the stream.
         * @param U Heat transfer coefficient at which this stream works
         * in the design.
         */

        public void setData(double T, double target, double flux,
                double U)
        {

            //
            // Consistency check: in cold streams the in temperatures
            // (T) should be below the out temperatures (target, nominally
            // due to heat exchange), and in hot streams the in temperatures
            // should be above the out temperatures. Oftentimes these
            // temperatures coincide (null duty, no heat exchange).
            //

            if (flux > 0.0) {
                // Checked only for positive flux, so zero-flux edges, such as a split branch with
                // x = 0, accept any temperatures. The 1e-8 tolerance lets T equal target when
                // there is no duty.
                if ((this instanceof Cold && T > target + 1.e-8)
                        || (this instanceof Hot && T < target - 1.e-8)) {
                    throw new IllegalArgumentException(
                            "Data for edge inconsistent: "
                                    + this + " T=" + T + " target="
                                    + target + " flux=" + flux);
                }
            }

            this.T = T;
            this.target = target;
            this.flux = flux;
            this.U = U;
        }

        /**
         * @param from Node from which this edge starts.
         */

        public void setFrom(Node from) {
            this.from = from;
            // This appends to the node's out list, so setting the same edge twice counts it twice
            // in check().
            this.from.addOutEdge(this);
        }

        /**
         * @param T Set a new temperature for this edge.
         */

        public void setT(double T) {
            this.T = T;
        }

        /**
         * @param target Set a new target temperature for this edge.
         */

        public void setTarget(double target) {
            this.target = target;
        }

        /**
         * @param to Node to which this edge leads.
         */

        public void setTo(Node to) {
            this.to = to;
            // This appends to the node's in list, so a repeated setTo inflates the in-edge count
            // that check() validates.
            this.to.addInEdge(this);
        }

        /**
         * @param traversed Set the flag for this edge traversal.
         */

        public void setTraversed(boolean traversed) {
            this.traversed = traversed;
        }

        /**
         * @return The label of this edge.
         */

        public String toString() {
            return label;
        }
    }

    /**
     * Cold edges are followed in the first pass. createNew keeps every edge derived from a cold
     * stream Cold.
     */
    class Cold
            extends
                Edge
    {

        public Cold(String label) {
            super(label);
        }

        /**
         * @param label
         */

        public Edge createNew(String label) {
            return new Cold(label);
        }
    }

    /**
     * Hot edges are followed in the second pass, after exchange duties are known.
     */
    class Hot
            extends
                Edge
    {

        public Hot(String label) {
            super(label);
        }

        /**
         * @param label
         */

        public Edge createNew(String label) {
            return new Hot(label);
        }
    }

    /**
     * This inner class is a generic local class to streams that
     * traverse the network from hot to cold streams and do something
     * about these (e.g., mix, exchange, etc.).
     */

    class Node {

        /**
         * Backlink to the optimization problem structure. This link only is
         * important for tunable nodes. Tunable nodes correspond to
         * optimization design variables.
         */

        protected Object back;

        /**
         * All input edges to this nodes.
         */

        protected ArrayList<Edge> in = new ArrayList<Edge>();

        /**
         * Label of this node.
         */

        protected String label;

        /**
         * All output edges to this nodes.
         */

        protected ArrayList<Edge> out = new ArrayList<Edge>();

        /**
         * @param label
         */

        public Node(String label) {
            this(label, null);
        }

        /**
         * @param label
         * @param back
         */

        public Node(String label, Object back) {
            this.label = label;
            this.back = back;
        }

        /**
         * @param edge
         */

        public void addInEdge(Edge edge) {
            in.add(edge);
        }

        /**
         * @param edge
         */

        public void addOutEdge(Edge edge) {
            out.add(edge);
        }

        /**
         * This method is used to perform neccessary checks before
         * setting up the whole graph. For instance, an error might be
         * thrown by an object if too many edges end in it.
         */

        public void check() {
        }

        /**
         * Once the edges traversed between hot streams and cold
         * streams occurs for the main mixing and exchanger nodes in the
         * network, all of these also open up certain traversal paths of
         * their own. This general method will propagate the traversal,
         * whether or not the network would allow such movement on the
         * node.
         *
         * Derived nodes have the ability to move up and down to either
         * allow propagation or stop it. For example, a mixer would only
         * allow propagation if all inputs streams have been traversed.
         *
         * @param pdata Data associated with a penalty function evaluation
         * at this node.
         *
         * @param variables Variables used to compute this node
         * performance.
         */

        public boolean doFirstPass(PenaltyData pdata,
                syridor.util.expr.Variables variables)
        {

            if (Network.debug) {
                Settings.output.printf("first pass for node %s\n", this);
            }

            // The default lets propagation continue through nodes that do no work, such as sources
            // and utilities.
            return true;
        }

        /**
         * Once the in-flux and in-temperatures are established for the
         * cold streams, i.e., once the first pass has been done, the
         * backwards second pass should be performed to determine the
         * local in-fluxes and in-temperatures of the hot streams.
         *
         * @param pdata Data associated with a penalty function evaluation
         * at this node.
         */

        public boolean doSecondPass(PenaltyData pdata)
                throws Infeasibility
        {

            if (Network.debug) {
                Settings.output.printf("second pass for node %s\n", this);
            }

            return true;
        }

        /**
         * Perform an inner design and evaluation by this node. This method
         * for the basic class returns a vector filled with zeros, which
         * mean that each kind of criterion cannot improve or degrade.
         *
         * All special node evaluations are represented by a derived node.
         */

        public DoubleArray evaluate()
                throws Infeasibility
        {

            Debug.printf(-dl, "would evaluate node %s\n",
                    this);

            // Base nodes contribute a zero vector sized to the criteria, so summing them changes
            // nothing.
            return new DoubleArray(Data.getCriteria().size());

        }

        public Object getBack() {
            return back;
        }

        public ArrayList<Edge> getIn() {
            return in;
        }

        public ArrayList<Edge> getOut() {
            return out;
        }

        /**
         * Print information about this node in terms of all of its edges.
         */

        public void print(PrintWriter out, String indent) {

            out.println(indent + "Edges coming into this node:");
            for (Edge edge : in) {
                edge.print(out, indent + " " + edge + " ");
            }

            out.println(indent + "Edges leaving this node:");
            for (Edge edge : this.out) {
                edge.print(out, indent + " " + edge + " ");
            }
        }

        /**
         * @return The label of this node.
         */

        public String toString() {
            return label;
        }
    }

    /**
     * This inner class models network HEN mixing nodes topologically.
     */

    class Mixer
            extends
                Node
    {

        /**
         * @param label
         */

        public Mixer(String label) {
            super(label);
        }

        /**
         * Perform mixing node checks.
         */

        public void check()
        {
            // A mixer must have exactly two inputs and one output.
            if (in.size() != 2 || out.size() != 1) {
                Settings.output.println(this + " has inputs " + in
                        + " and outputs " + out);
                throw new IllegalArgumentException(this
                        + " expects two in streams and one out.");
            }
        }

        /**
         * Perform a first pass on the node: deterrmine thermodynamic
         * conditions at the inputs and set those (compromised-fluxes
         * already set in exchangers).
         */

        public boolean doFirstPass(PenaltyData pdata,
                syridor.util.expr.Variables variables)
        {
            // The mixer logic is the same for both passes and is applied to whichever kind of edge
            // arrives.
            return doPass(pdata);
        }

        /**
         * Do the second pass on the node: once the needed exchange and
         * output temperatures are known, work out the required input
         * ones.
         */

        public boolean doSecondPass(PenaltyData pdata)
        {
            return doPass(pdata);
        }

        /**
         * Do a pass on the node: as a mixing node, once all the
         * input streams are traversed, the output edge is set with the
         * total flux and the flux-weighted temperature.
         */

        private boolean doPass(PenaltyData pdata)
        {

            double flux_tin = 0.0; // Flux times tin
            double flux = 0.0; // Total flux through the mixer
            double sum_target = 0.0;
            double target = 0.0;
            double U = 0.0;

            for (Edge e : in) {
                if (!e.isTraversed()) {
                    if (Network.debug) {
                        Settings.output.printf("%s: input edge %s not yet traversed.",
                                this, e);
                    }
                    // Returning false stops propagation until the last in-edge arrives. The pass
                    // that delivers the second input then runs this again and carries the mixed
                    // stream onward, so each mixer forwards exactly once per pass.
                    return false;
                }

                // Flux-weighted mixing. For example, 2 kW/C at 50 C and 3 kW/C at 100 C give a
                // flux of 5 and T = (100 + 300) / 5 = 80 C.
                flux += e.getFlux();
                flux_tin += e.getFlux() * e.getT();
                target = e.getTarget();
                sum_target += target;
                U = e.getU();

                if (Network.debug) {
                    Settings.output.printf("%s: input edge %s T=%5.1f target=%s flux=%g U=%g\n",
                            this, e, e.getT(), e.getTarget(), e.getFlux(),
                            e.getU());
                }
            }

            // Only target holds the last input's value, so target equals the mean of the two
            // targets only when both inputs share the same target. For example, targets 90 and 90
            // pass; targets 80 and 100 fail by 10.
            assert Math.abs(target - sum_target / 2.0) < 1.e-8 : "In-edges to "
                    + this + " do not have same target temperature.";

            // The single output is guaranteed by check() at initialization.
            Edge e = out.get(0);

            if (flux > 0.0) {

                if (Network.debug) {
                    Settings.output.printf("Output edge for %s: T=%5.1f target=%s flux=%g U=%g\n",
                            this, flux_tin / flux, target, flux, U);
                }

                e.setData(flux_tin / flux, target, flux, U);

            }
            else {

                if (Network.debug) {
                    Settings.output.printf("Output edge for %s: EMPTY T=0 target=0 flux=%g U=%g\n",
                            this, flux, U);
                }

                // With zero total flux the outlet temperature is set to 0.0. setData skips its
                // consistency check for non-positive flux, so this does not throw.
                e.setData(0.0, target, flux, U);
            }

            return true;
        }
    }

    /**
     * This inner class handles the origin of all edges in the network.
     * All hot streams are assumed to start at this node.
     */

    class Source
            extends
                Node
    {

        /**
         * @param label
         */

        public Source(String label) {
            super(label);
        }
    }

    /**
     * This inner class models the way utility exchangers are defined.
     * They are specific to the stream they work with and try to give the
     * target temperature to the tear-through node.
     */

    class Utility
            extends
                Node
    {

        /**
         * Every exchanger has a HEX to perform its resource allocation
         * designs.
         */

        HeatExchanger hex;

        /**
         * @param label
         */

        public Utility(String label) {
            super(label);
        }

        /**
         * Perform a HEX design at this exchanger by doing a lookup of
         * hex with appropriate HEX conditions for this initialized
         * Utility exchange node.
         *
         * @return The criteria values of this design.
         */

        public DoubleArray evaluate()
                throws Infeasibility
        {

            DoubleArray result;

            if (Settings.debug > dl) {
                if (Network.debug) {
                    Settings.output.printf("Evaluating node %s\n",
                            this);
                }
                print(Settings.output, "     ");
            }

            //
            // Find out which inlet edge exists for utility coupling.
            // The only edge that should exist is the input. After that,
            // we re-use the design.
            //

            Edge edge = in.get(0);
            // A utility is designed only when its stream is still more than 1e-8 C from target.
            // Otherwise it contributes a zero criteria vector.
            if (Math.abs(edge.getT() - edge.getTarget()) > 1.e-8) {

                //
                // Reset the design for the exchanger
                //

                if (hex == null) {
                    // The HeatExchanger is obtained once per node and reused across evaluations.
                    // reset() on every call clears the previous design.
                    hex = Data.getHEX();
                }

                hex.reset();

                // The process duty is recomputed from the edge. For example, flux 2 from 80 C to
                // target 40 C gives 80 kW.
                hex.setProcessStream(edge.getT(), edge.getTarget(),
                        edge.getU(), 1.0,
                        edge.getFlux()
                                * Math.abs(edge.getTarget()
                                        - edge.getT()));

                try {
                    // The first argument is a selector chosen only by the edge kind. It is passed
                    // through as it stands.
                    syridor.design.ps.Utility utility = Data.getUtilities().find(
                            edge instanceof Cold ? 0 : 1,
                            edge.getT(), edge.getTarget());
                    hex.setOtherStream(utility);
                    hex.design();
                }
                catch (DesignError e) {
                    // Design failures become Infeasibility, so the optimizer sees an infeasible
                    // point rather than an unchecked error.
                    throw new Infeasibility("Utility exchanger error: "
                            + e.getMessage());
                }

                //
                // After setting up the problem for the design of this
                // exchanger, use the HEX design and evaluation to perform the
                // design, cost estimation and general computation of
                // objective functions.
                //

                result = new DoubleArray(hex.evaluate());

                if (Network.debug) {
                    Settings.output.printf(".. result is %s\n",
                            result);
                }

            }
            else {
                Debug.println(dl,
                        ".. utility not actually required.");
                if (hex != null) {
                    hex.reset();
                }
                result = new DoubleArray(Data.getCriteria().size());
            }

            return result;
        }

        /**
         * @return The duty of this utility node. It is positive for cold
         * utilities, and zero if no exchanger has been designed.
         */

        public final double getDuty() {
            // Zero only before this node was ever designed. After a reset the value comes from the
            // reset exchanger.
            if (hex == null) {
                return 0.0;
            }
            // The sign follows the in-edge kind: positive for a cold stream and negative for a hot
            // stream. evaluate() uses the sign to route the duty into Q_coldutility or
            // Q_hotutility.
            return (in.get(0) instanceof Cold ? 1.0 : -1.0)
                    * hex.getDuty();
        }

        public void print(PrintWriter out, String indent) {

            out.println(indent + "Utility exchanger node: " + this + ":");
            super.print(out, indent + ": ");
            out.println(indent + ": ");
            if (hex != null) {
                hex.print(out, indent);
            }
            else {
                out.println(indent + "Utility node HEX is not defined.");
            }

        }
    }

    /**
     * Class to handle nodes that get parameter values passed
     * from a chain.
     */

    class Tunable
            extends
                Node
    {

        /**
         * The x value for this tunable node.
         */

        protected double x;

        /**
         * String representation of this node.
         */

        protected String sx;

        /**
         * @param label
         */

        public Tunable(String label) {
            super(label);
        }

        /**
         * @param label
         * @param back
         */

        public Tunable(String label, Object back) {
            super(label, back);
        }

        /**
         * @return The current value of the x optimization variable drawn
         * from the vector of optimization variables.
         */

        public double get() {
            return x;
        }

        /**
         * @param x
         *        Set a new optimization value for this node.
         *
         * @param variables
         *        Set of flow variables that can be defined if the
         *        optimization variable is defined as a range in a given
         *        interval.
         */

        public void set(double x,
                syridor.util.expr.Variables variables)
        {
            this.x = x;
            // Clears the cached label so toString shows the new value.
            this.sx = null;
        }

        /**
         * @return
         *         The label of this node, decorated with the
         *         value of its optimization variable.
         */

        public String toString() {
            // Cached until the next set. For example, x = 0.456 prints as "name(0.46)".
            if (sx == null) {
                sx = label + "("
                        + TUNABLE_VARIABLE_FORMAT.format(x) + ")";
            }
            return sx;
        }
    }

    /**
     * This inner class models process exchangers, between hot and cold
     * streams, with a given maximum allowed heat transfer, set
     * accordingly by the heat flow allowed by an exchanger network
     * structure.
     */

    class Exchange
            extends
                Tunable
    {

        /**
         * Cold inlet stream temperature Celsius degrees.
         */

        double coldTin;

        /**
         * Cold outlet (after heat exchange) temperature in Celsius degrees.
         */

        double coldTout;

        /**
         * Cold heat transfer coefficient kW/(m2.C).
         */

        double coldU;

        /**
         * Current duty for heat exchange, computed by the network model based
         * on the circulating fluxes in the network structure. The duty is
         * the variable x times the smaller of the duty available from the
         * cold stream and the maximum duty expression.
         */

        double duty;

        /**
         * Expression used to evaluate the maximum amount of heat that can be
         * exchanged at this point in the network.
         */

        CompiledExpression expression;

        /**
         * Heat exchanger object used to perform an exchange allocation on the
         * interface temperatures computed in the flux determination pass.
         */

        HeatExchanger hex;

        /**
         * Hot inlet stream temperature Celsius degrees.
         */

        double hotTin;

        /**
         * Hot outlet (after heat exchange) temperature in Celsius degrees.
         */

        double hotTout;

        /**
         * Hot heat transfer coefficient kW/(m2.C).
         */

        double hotU;

        /**
         * Creates an exchange node in the heat exchanger network.
         *
         * @param label Label of the exchange node in the network.
         *
         * @param expression Expression for the maximum heat that can be
         * transferred from the cold to the hot side at this node.
         *
         * @param back Backlink to optimization structure on what the
         * exchanger represents.
         */

        public Exchange(String label, String expression, Object back)
        {
            super(label, back);
            // The maximum duty is compiled once at construction. Evaluation reads names from
            // rangeVariables.
            this.expression = new CompiledExpression(expression);
        }

        public void check()
        {
            // Two in-edges and two out-edges, one hot and one cold for each direction.
            if (in.size() != 2 || out.size() != 2) {
                Settings.output.println(this + " has inputs " + in
                        + " and outputs " + out);
                throw new IllegalArgumentException(this
                        + " expects two in streams and two out.");
            }
        }

        /**
         * Perform a first pass on the node: determine thermodynamic conditions
         * at the inputs and set those (compromised-fluxes already set in
         * exchangers).
         */

        public boolean doFirstPass(PenaltyData pdata,
                syridor.util.expr.Variables variables)
        {
            // rangeVariables holds the stream duties (from setHEN) and split fractions (from
            // Split.set), so the max-duty expression may refer to those names.
            double Qmax = expression.evaluate(variables).get(0);

            if (Network.debug) {
                Settings.output.printf("Exchange node %s maximum exchange = %g\n",
                        this, Qmax);
            }

            int found = 0;
            double target = 0.0;
            double flux = 0.0;

            // A hot inlet without flux (a split branch set to 0) allows no exchange, so the
            // cold stream downstream gets no heat from here.
            double hotFlux = 0.0;
            for (Edge edge : in) {
                if (edge instanceof Hot) {
                    hotFlux = upstreamFlux(edge);
                }
            }

            for (Edge edge : in) {
                if (edge instanceof Cold) {
                    if (Network.debug) {
                        Settings.output.printf("Found inlet cold stream %s\n", edge);
                    }
                    // Only the first cold in-edge is used. check() guarantees two in-edges, and
                    // the structure is expected to give one cold and one hot.
                    target = edge.getTarget();
                    flux = edge.getFlux();
                    coldTin = edge.getT();

                    if (flux > 0.0 && hotFlux >= 1.e-8) {

                        // The heat that coul be exchanged is limited by the
                        // overall allowed by the network and that allowed by
                        // the stream conditions.

                        double Q1 = (target - coldTin) * flux;
                        // The duty is capped by both the cold stream's remaining need and the
                        // network expression, then scaled by x. For example, target 100, coldTin
                        // 40 and flux 2 give Q1 = 120. With Qmax 80 and x = 0.5, duty = 40 and
                        // coldTout = 40 + 40/2 = 60 C.
                        double Q2 = Qmax;

                        // Target-feasible exchange for this stream
                        duty = x * Math.min(Q1, Q2);

                        coldTout = coldTin + duty / flux;

                        if (Network.debug) {
                            Settings.output.printf("%s: duty available=%g maximum allowed=%g\n",
                                    this, Q1, Q2);
                        }
                    }
                    else {

                        // Anyway, for a stream with a null flux, the out
                        // temperature will be the same as the in-temperature.

                        coldTout = coldTin;
                        duty = 0.0;
                    }

                    coldU = edge.getU();

                    if (Settings.debug > dl) {
                        if (Network.debug) {
                            Settings.output.printf("%s: cold inlet stream target=%g\n",
                                    this, target);
                        }
                        if (Network.debug) {
                            Settings.output.printf("%s: cold inlet stream, Tin   =%g\n",
                                    this, coldTin);
                        }
                        if (Network.debug) {
                            Settings.output.printf("%s: cold inlet stream, Tout  =%g\n",
                                    this, coldTout);
                        }
                        if (Network.debug) {
                            Settings.output.printf("%s: cold inlet stream, duty  =%g\n",
                                    this, duty);
                        }
                        if (Network.debug) {
                            Settings.output.printf("%s: cold inlet stream, flux  =%g\n",
                                    this, flux);
                        }
                        if (Network.debug) {
                            Settings.output.printf("%s: cold inlet stream, h     =%g\n",
                                    this, coldU);
                        }
                    }
                    found = 1;
                    break;
                }
            }

            // Every exchange needs a cold in-edge, or the first pass cannot set its duty.
            if (found == 0) {
                throw new IllegalArgumentException(
                        "Did not find a cold inlet stream for this exchange node: "
                                + this);
            }

            //
            // Search for the (cold) outlet edge of this exchanger node and
            // set it up with the appropriate flux and out-let temperature.
            //

            found = 0;
            for (Edge edge : out) {
                if (edge instanceof Cold) {
                    if (Network.debug) {
                        Settings.output.printf("%s: cold outlet stream %s: setting target=%g\n",
                                this, edge, target);
                    }
                    // The cold outlet carries the original target and flux, with the temperature
                    // raised by this exchange.
                    edge.setData(coldTout, target, flux, coldU);
                    found = 1;
                    break;
                }
            }

            if (found == 0) {
                throw new IllegalArgumentException(
                        "Did not find a cold outlet stream for this exchange node: "
                                + this);
            }

            return true;
        }

        /**
         * Do the second pass on the node: determine whether the duty
         * possible from the hot and cold streams are in agreement. In
         * case not, infeasibilities are recorded or thrown.
         */

        public boolean doSecondPass(PenaltyData pdata)
                throws Infeasibility
        {

            boolean found;
            double target = 0.0;
            double flux = 0.0;
            double delta;

            //
            // Find the hot inlet edge and compute the hot outlet
            // temperature from the duty set in the first pass.
            //

            found = false;
            for (Edge edge : in) {
                if (edge instanceof Hot) {
                    if (Network.debug) {
                        Settings.output.printf("%s: found inlet hot stream %s\n",
                                this, edge);
                    }
                    found = true;
                    target = edge.getTarget();
                    hotTin = edge.getT();
                    flux = edge.getFlux();
                    delta = 0.0;
                    // Temperature drop of the hot stream for the duty fixed in the first pass. For
                    // example, duty 40 and hot flux 4 give delta = 10, so hotTin 150 gives hotTout
                    // 140.
                    if (flux > 1.e-8) {
                        delta = duty / flux;
                    }
                    else if (duty > 0) {
                        delta = hotTin;
                    }
                    hotTout = hotTin - delta;
                    hotU = edge.getU();

                    if (Network.debug) {
                        Settings.output.printf("%s: Hot inlet stream, target=%g\n",
                                this, target);
                    }
                    if (Network.debug) {
                        Settings.output.printf("%s:                   Tin   =%g\n",
                                this, hotTin);
                    }
                    if (Network.debug) {
                        Settings.output.printf("%s:                   Tout  =%g\n",
                                this,
                                hotTout);
                    }
                    if (Network.debug) {
                        Settings.output.printf("%s:                   flux  =%g\n",
                                this,
                                flux);
                    }
                    if (Network.debug) {
                        Settings.output.printf("%s:                   delta =%g\n",
                                this, delta);
                    }
                    if (Network.debug) {
                        Settings.output.printf("%s:                   duty  =%g\n",
                                this, duty);
                    }
                    if (Network.debug) {
                        Settings.output.printf("%s:                   h     =%g\n",
                                this, hotU);
                    }

                    break;
                }
            }

            if (!found) {
                throw new IllegalArgumentException(
                        "Did not find a hot inlet stream for this exchange node: "
                                + this);
            }

            // Case of a null hot stream flux: no duty, and the cold outlet
            // stream is reset to the cold inlet conditions.

            if (flux < 1.e-8) {
                // Clearing duty here makes evaluate() skip the design for this node and excludes
                // it from Q_exchange.
                duty = 0.0;
                double coldT = 0.0;
                double coldTarget = 0.0;
                for (Edge edge : in) {
                    if (edge instanceof Cold) {
                        coldTarget = edge.getTarget();
                        coldT = edge.getT();
                    }
                }
                for (Edge edge : out) {
                    if (edge instanceof Cold) {
                        // Restores the cold outlet to the inlet temperature, since no heat is
                        // exchanged without hot flux.
                        edge.setData(coldT, coldTarget, edge.getFlux(), edge.getU());
                        if (Network.debug) {
                            Settings.output.printf("Updated cold edge " + edge);
                        }
                    }
                }
            }

            // Check that the hot and cold temperatures are compatible

            if (duty > 1.e-8 && (coldTout - hotTin > 1.e-8 || coldTin - hotTout > 1.e-8)) {

                // Temperature-infeasible exchange

                if (Network.this.penaltyFunction == null) {
                    if (Network.debug) {
                        Settings.output.printf("DDD Network infeasible\n");
                    }
                    throw new Infeasibility("Hot ("
                            + hotTin + "," + hotTout
                            + ") and cold ("
                            + coldTin + "," + coldTout
                            + ") streams not compatible.");
                }

                // Detects a temperature cross. For example, hot 150 to 90 against cold 100 to 160
                // is flagged because coldTout 160 exceeds hotTin 150. Without a penalty function
                // this throws; with one it is counted and evaluation continues.
                pdata.infeasibilities++;
                // Records the hot stream's full remaining duty at this node. For example, flux 4,
                // hotTin 150 and target 90 add 240. The hot outlet edge is not set on this branch.
                pdata.infeasibleDuty += flux * Math.abs(target - hotTin);

                if (Network.debug) {
                    Settings.output.printf("DDD Temperatures not consistent: Hot(%5.1f->%5.1f) Cold(%5.1f->%5.1f)\n",
                            hotTin, hotTout, coldTin, coldTout);

                    Settings.output.printf("DDD Penalty data update %s\n", pdata);
                }
            }
            else {

                // Check and revise target hot exit temperature

                found = false;
                for (Edge edge : out) {
                    if (edge instanceof Hot) {
                        if (Network.debug) {
                            Settings.output.printf("%s: Hot outlet stream, setting T=%g\n",
                                    this, hotTout);
                        }
                        found = true;
                        // Cooling below the hot stream's target means the exchange took more heat
                        // than the hot stream has available.
                        if (hotTout < target) {
                            if (Network.this.penaltyFunction == null) {
                                throw new Infeasibility(
                                        "Hot target exceeded for stream " + edge
                                                + ": target=" + target + " T=" + hotTout);
                            }

                            pdata.infeasibilities++;
                            pdata.infeasibleDuty += flux * Math.abs(target - hotTin);
                            Debug.println(dl, "Hot outlet temperature exceeds target desired.");
                            if (Network.debug) {
                                Settings.output.printf("Penalty data update %s\n", pdata);
                            }
                            // The edge is clamped so its temperature equals its target. It then
                            // carries no further duty, and no downstream utility is designed for
                            // it.
                            edge.setData(target, target, flux, hotU);
                        }
                        else {

                            // Normal case: the hot outlet carries the cooled temperature onward
                            // for downstream nodes.
                            edge.setData(hotTout, target, flux, hotU);

                        }
                        break;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException(
                            "Did not find a cold outlet stream for this exchange node: "
                                    + this);
                }

            }

            return true;
        }

        public DoubleArray evaluate()
                throws Infeasibility
        {
            DoubleArray result;

            if (Network.debug) {
                Settings.output.printf("Evaluating node %s with duty %g\n", this,
                        duty);
            }

            // Exchanges with duty at or below 1e-8 skip design and return zeros sized to the
            // criteria count.
            if (duty > 1.e-8) {

                //
                // Reset the design for the exchanger
                //

                if (hex == null) {
                    // Same lazy, reused exchanger as in Utility. The cold stream is the process
                    // stream and the hot stream is the other side.
                    hex = Data.getHEX();
                }

                hex.reset();

                hex.setProcessStream(coldTin, coldTout, coldU, 1.0, duty);
                hex.setOtherStream(hotTin, hotTout, hotU);
                hex.design();

                //
                // After setting up the problem for the design of this
                // exchanger, use the HEX design/evaluation method to perform
                // the
                // design, cost estimation and general computation of
                // objective functions.
                //

                result = new DoubleArray(hex.evaluate());

                if (Settings.debug > dl) {
                    if (Network.debug) {
                        Settings.output.printf(".. result is %s\n",
                                result);
                    }
                    print(Settings.output, "     ");
                }

            }
            else {
                if (hex != null) {
                    hex.reset();
                }
                result = new DoubleArray(Data.getCriteria().size());
            }

            return result;
        }

        /**
         * @return The duty of this exchanger.
         */

        public final double getDuty() {
            return duty;
        }

        /**
         * @return The possibility of energy integration at this node.
         */

        public final boolean isActive() {
            // Uses the static zero threshold shared by all networks.
            return Math.abs(duty) > zero;
        }

        public void print(PrintWriter out, String indent) {
            out.println(indent + "Process integration exchanger node "
                    + this + ":");
            super.print(out, indent + ": ");
            out.println(indent + ": ");
            out.println(indent
                    + ": expression for maximum duty allowed = "
                    + this.expression);
            if (hex != null) {
                hex.print(out, indent + ": ");
            }
            else {
                out.println(indent + ": Exchange node HEX not defined.");
            }
        }
    }

    /**
     * This inner class handles edge splitters with a tunable value.
     */

    class Split
            extends
                Tunable
    {

        /**
         * @param label
         * @param back
         */

        public Split(String label, Object back) {
            super(label, back);
        }

        /**
         * Check the number of inlet and out-let edges.
         */

        public void check() {
            // Exactly one input and two outputs. doPass relies on this and only asserts it again.
            if (in.size() != 1 || out.size() != 2) {
                Settings.output.println(this + " has inputs " + in
                        + " and outputs " + out);
                throw new IllegalArgumentException(this
                        + " expects one in stream and two out.");
            }
        }

        /**
         * Do the first pass on the node: as a splitter, once an in
         * edge to the splitter is known, the two out edges are set with
         * the flux defined by the splitter variable value and the same
         * temperature as the input one.
         */

        public boolean doFirstPass(PenaltyData pdata,
                syridor.util.expr.Variables variables)
        {
            // The split is the same in both passes. Only the edges of the kind being traversed
            // reach this node.
            return doPass(pdata);
        }

        /**
         * Do the second pass on the node, in the same way as the first
         * pass.
         */

        public boolean doSecondPass(PenaltyData pdata)
        {
            return doPass(pdata);
        }

        /**
         * Set the two out edges with the flux defined by the splitter
         * variable value and the same temperature as the in edge.
         */

        private boolean doPass(PenaltyData pdata)
        {
            Edge input_edge;

            assert in.size() == 1 : "There should be only one edge for"
                    + " a splitter (" + this + ")";

            // Both branches keep the inlet temperature, target and U and share the flux as x and 1
            // - x. For example, x = 0.3 and flux 5 give 1.5 and 3.5.
            input_edge = in.get(0);

            assert out.size() == 2 : "There should be exactly two outputs"
                    + " from a splitter (" + this + ")";

            // this is the first

            out.get(0).setData(input_edge.getT(),
                    input_edge.getTarget(),
                    x
                            * input_edge.getFlux(),
                    input_edge.getU());

            // this is the second

            out.get(1).setData(input_edge.getT(),
                    input_edge.getTarget(),
                    (1 - x)
                            * input_edge.getFlux(),
                    input_edge.getU());

            if (Settings.debug > dl && Network.debug) {
                Settings.output.printf("Splitter %s sends %g to %s and %g to %s\n",
                        this, x * input_edge.getFlux(), out
                                .get(0),
                        (1 - x) * input_edge.getFlux(),
                        out.get(1));
            }

            return true;

        }

        /**
         * @param x Split fraction.
         * @param variables Variables in which the split fraction is set.
         */

        public void set(double x, syridor.util.expr.Variables variables)
        {
            // Sets x and clears the cached label before publishing the fraction.
            super.set(x, variables);
            try {
                // The fraction is published under the splitter's name, defined in addSplitter, so
                // max-duty expressions can read it. An undefined name is reported and the
                // exception rethrown.
                variables.set(label, x);
            }
            catch (VariableException e) {
                Settings.output.println("Problem setting variable " + label);
                variables.print();
                throw e;
            }
        }
    }

    /**
     * Auxiliary class to be used in thermodynamic condition definition of
     * the network, passed around inside the evaluation block.
     */

    public class PenaltyData
    {

        /**
         * Number of infeasibilities encountered to far in the evaluation.
         */

        public int infeasibilities = 0;

        /**
         * Sum over infeasible exchanges of hot flux times |target - hotTin|.
         */
        public double infeasibleDuty = 0.0;

        PenaltyData() {
        }

        /**
         * Return this object formatted as a string, showing the number of
         * infeasibilities so far.
         */

        public String toString() {
            return "n=" + infeasibilities + " Q=" + infeasibleDuty;
        }
    }

    public static class Test {

        public static void main(String[] argv) {
            Settings.output.println("Test method [cahens.chain.?]");
        }
    }

    /**
     * Format for printing the value of a tunable parameter.
     */

    public static final DecimalFormat TUNABLE_VARIABLE_FORMAT = new DecimalFormat(
            "0.00");

    /**
     * Warning issued when an exchange is defined with a zero maximum
     * duty.
     */

    private Warning zeroExpressionWarning;

}
