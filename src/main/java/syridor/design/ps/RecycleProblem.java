package syridor.design.ps;

import syridor.base.Settings;
import syridor.ui.Parser;

import java.io.PrintWriter;

/**
 * This class implements process synthesis problems with an exhaustive flowsheet
 * structure enumeration algorithm containing automated recycle structure
 * identification. This class might not be for the faint of heart, since it
 * depends on several custom implementations from SYRIDOR. This class detects
 * solutions of type HPS_Solution, and adds the corresponding flowsheet, if it
 * has some recycles present, to the solution list.
 *
 */
public class RecycleProblem extends QualifiedProblem {

    /**
     * Standard revision id string.
     * 
     *
     */
    private static String rcsid = "$Id: RecycleProblem.java 5 2004-04-22 19:52:05Z devuser $";

    /**
     * Debug level for this class. Set it in order of priority:
     * <p>
     * <UL>
     * <LI>5: design flowsheet information as a result of evaluation.
     * <LI>10: recursion information.
     * </UL>
     * 
     *
     */
    private final static int debug = 5;

    /**
     * Maximum depth for tree exploration. Negative number means infinite depth.
     * 
     *
     */
    private static int maxDepth;

    /**
     * Maximum number of iterations for recycle tearing. Zero means not running
     * iterations.
     * 
     *
     */
    private static int maxIterations;

    // Recycle stability discriminating criteria. Absolute difference
	// of recycle streams composition on comparing the present match
	// with the recorded one.
    /**
     * The tolerable relative difference in a compound's composition between
     * iterations in order to consider a recycle flowsheet stable. This is in
     * absolute terms, but comes out scaled to the actual flow present in the
     * compound. To map this value into a discrete set of values, simply make
     * them coincide with values of relative flow difference, such as 1%, 5% and
     * 10% (0.01, 0.05, 0.10) and use this to decide if it just filled a
     * distance level or put the structure into a different class.
     * 
     * 
     */
    private static double tolerance = 0.05;

    static {
        Settings.output.println("... with automatic recycle sructure idenfitication, $Id: RecycleProblem.java 5 2004-04-22 19:52:05Z devuser $");
        // The defaults are maxDepth 1, maxIterations 5 and tolerance 0.05.
        reset();
    }

    /**
     * Get the implicit enumeration for this part of the problem. This is public
     * so as to provide a simpler interface for incorporating it into the
     * generation node. Whenever a new feasible flowsheet solution is generated
     * from H*PS branch and bound methods, a recycle flowsheet solution can be
     * optionally generated and put into the solutions[0] list.
     * 
     * @param n
     *            The node from which this problem is generated.
     * @return The implicit enumeration object for this problem.
     * 
     *
     */
    protected Problem.ImplicitEnumeration nodes(Problem n) {
        // Each call wraps a new IENode built for n.
        return new RecycleProblem.ImplicitEnumeration(n, new RecycleProblem.IENode(n));
    }

    /**
     * Parse a line of an input file looking for keywords indicating something
     * that makes sense in this class. If the line doesn't contain any keyword
     * of value then this method leaves the line unprocessed.
     * 
     * @param tokens
     *            The set of tokens present on the line. Note that this array
     *            can contain an emptry string if the line is blank. Tokens are
     *            already processed to change from upper to lower case and strip
     *            leading and trailing blank characters.
     * @param parser
     *            The associated parser object.
     * @return False when a keyword of this class was consumed, otherwise the
     *         result of the superclass parsing.
     * @see Parser
     * 
     *
     */
    protected boolean parseLine(String[] tokens, Parser parser) {
        String key;
        boolean parsed = false;
        int val;

        // Only two-token lines can match these keywords. Everything else goes to the superclass.
        switch (tokens.length) {
        case 2:
            key = tokens[0];
            val = 0;

            if (key.equals("maxdepth")) {
                parsed = true;
                val = (int) parser.evaluate(tokens[1]);
                // Accepts -1 for unlimited, or any positive depth. A rejected value leaves
                // maxDepth unchanged.
                if (val < -1 || val == 0) {
                    parser.error("MAXDEPTH expects either -1 or a positive integer");
                } else {
                    maxDepth = val;
                }
            } else if (key.equals("maxiter")) {
                parsed = true;
                val = (int) parser.evaluate(tokens[1]);
                // 0 is accepted and means no tearing iterations.
                if (val < 0) {
                    parser.error("MAXITER must be non-negative.");
                } else {
                    maxIterations = val;
                }
            } else if (key.equals("tolerance")) {
                parsed = true;
                // tolerance is not range-checked.
                tolerance = parser.evaluate(tokens[1]);
            }
        }

        if (!parsed) {
            return super.parseLine(tokens, parser);
        } else {
            // A consumed keyword returns false, as documented. Reaction.parseLine returns true for
            // the same case.
            return false;
        }
    }

    /**
     * Reset any static information.
     * 
     *
     */
    public static void reset() {
        QualifiedProblem.reset();
        maxDepth = 1;
        maxIterations = 5;
        tolerance = 0.05;
    }

    /***********************************************************************
     * Some static methods for modifying the operation of the recicled problem.
     * MERGE THESE WITH PARSER!
     * 
     *********************************************************************/

    /**
     * Set the maximum recycle allowed depth.
     * 
     * @param md
     *            The desired maximum depth.
     * 
     *
     */
    public final static void setMaxDepth(int md) {
        // There is no validation here, unlike parseLine, so 0 or values below -1 are accepted.
        maxDepth = md;
    }

    /**
     * Set the maximum number of iterations allowed.
     * 
     * @param mi
     *            The desired maximum number of iterations.
     * 
     *
     */
    public final static void setMaxIterations(int mi) {
        // There is no validation here, unlike parseLine.
        maxIterations = mi;
    }

    /**
     * Display the contents to something that makes sense to human users
     * 
     * @param pw
     *            The <code>PrintWriter</code> where things will get.
     * @param marker
     *            A marker in case anything needs to be identified.
     * 
     * 
     */
    public void show(PrintWriter pw, String marker) {
        super.show(pw, marker);

        pw.println("- Recycle problem class settings ::");
        pw.println("  - maximum depth for iteration: " + maxDepth);
        pw.println("  - maximum number of iterations: " + maxIterations);
        pw.println("  - tolerance for compositions: " + tolerance);
    }

    /**
     * The local implicit enumeration engine for the recycle qualified problem.
     * This is a direct repetition of the structure used in EqQualifier, since
     * this one will use of set of problems with <CODE>Qualifier</CODE>s instead
     * of streams.
     * <p>
     * Keep in mind that this object only gets the highest level solutions.
     * Solution[0] elements relevant to this class. If we extend this to any
     * level we'll lose us in an nxn space full of complex HPS_Solutions, and
     * for that there is an extension to the H*PS algorithm. It would be damn
     * (and I mean damn) expensive to try to differentiate it from here.
     * </p>
     * 
     *
     */
    protected class ImplicitEnumeration extends QualifiedProblem.ImplicitEnumeration {

        /**
         * What am I doing?
         * <p>
         * <ul>
         * <li>SUPER: I'm going recursive. I'm running my mother's hasMoreElements.
         * <li>POST_PROCESS: I'm starting to dig in the solution(). I'm only
         * getting here once
         * <li>DONE: I'm finished. everything else will return false.
         * </ul>
         * </p>
         * 
         *
         */
        private int task;

        /**
         * The constructor. message me with the parent problem.
         * 
         * @param parent
         *            The parent problem for all children.
         * @param n
         *            The node from which this problem is derived. Not needed to
         *            be completed until we need solutions.
         * 
         *
         */
        public ImplicitEnumeration(Problem parent, RecycleProblem.IENode n) {
            super(parent, n);
            // task only moves forward: SUPER, then POST_PROCESS, then DONE.
            task = SUPER;
            Debug.println(1, "RecycleProblem.IE " + RecycleProblem.this.feed + ": start, task=SUPER");
        }

        /**
         * The dispatcher for this problem.
         * 
         * @return true while the enumeration has more elements.
         * 
         *
         */
        public boolean hasMoreElements() {
            Debug.println(1, "RecycleProblem.IE.hasMoreElements " + RecycleProblem.this.key + ": task=" + task);
            switch (task) {
            case SUPER:
                // Once the superclass is exhausted, the same call runs post-processing through the
                // recursive call.
                if (!super.hasMoreElements()) {
                    task = POST_PROCESS;
                    Debug.println(1, "RecycleProblem.IE " + RecycleProblem.this.feed + ": task <- ITER_START");
                    return hasMoreElements();
                } else {
                    return true;
                }
            case POST_PROCESS:
                // DONE is set before any work, so post-processing runs at most once even if it
                // throws.
                task = DONE;
                // Post-processing needs currentdepth within maxDepth (any depth if maxDepth is
                // negative) and not equal to 1. With the default maxDepth of 1, only a depth below
                // 1 passes.
                Debug.println(debug, "RecycleProblem.hme: " + problem + " depth="
                        + Base.stats.currentdepth + " max=" + maxDepth);
                // If the current level depth is too deep, silently discard this
				// from the tree. Assume that this is not gonna be the final
				// solution.
                // added in another condition: the level has to start strictly
				// above
				// this level anew. This might not be 100% true, but it is
				// enough
				// of a restriction for the time being. Pay close attention
				// here,
				// since this could be a source for future bugs.
                if ((Base.stats.currentdepth <= maxDepth || maxDepth < 0)
                        && Base.stats.currentdepth != 1) {
                    int k, nc;
                    Solutions s;

                    // For each problem... Get the initial solutions from PM.
					// Get the list of solutions
					// of the parent problem. This still still not helpful for
					// getting the solutions of
					// this level in case we need to extend the search complexity
					// to higher levels, since
					// the getSolutions call will return only the relative list
					// of Solutions for the parent
					// level. A number of solutions other than one requires that
					// part to be modified.
                    // TODO: Lift the restriction on the number of solutions
					// found at the starting level, so that it can be extended
					// to both
					// allow full iteration on numerous solutions, and, from a
					// conceptual point of view,
					// leave the level behind so as to be able to give
					// solutions to higher levels.
					//
					// TODO: Also, account for HPS_Solutions.
					//
					// Status: We are working with multiple solutions, but
					// just the best for subsequent levels. All below HPS
					// solutions are discarded.
                    nc = Data.getCriteria().size();
                    // Solutions are looked up under the problem's own key.
                    s = problem.getSolutions(problem.getKey());
                    // Only list 0 is read. Empty slots come back as null and are skipped below.
                    Solution[] starts = new Solution[Solutions.nbest];
                    for (k = 0; k < Solutions.nbest; k++) {
                        starts[k] = s.getSolution(0, k);
                    }

					// For each of these solutions...
					// TODO: Replace this by a call on problem, with the
					// specific object to look at.
                    for (k = 0; k < Solutions.nbest; k++) {
                        if (starts[k] == null) {
                            continue;
                        }

                        Debug.println(-debug, "RecycleProblem: consider solution " + (k + 1) + ": "
                                + starts[k] + " of type " + starts[k].getClass());
                        // If this is an HPS_Solution (most probably), create
						// and
						// evaluate the flowsheet, then stick a new solution to
						// the list.
                        if (starts[k] instanceof HPS_Solution) {
                            Debug.println(debug, ": starting solution is indeed of type HPS_Solution");
                            // problem must be a PS_Problem, or this cast throws
                            // ClassCastException.
                            Flowsheet f = new Flowsheet(((PS_Problem) problem).feed,
                                    (HPS_Solution) starts[k], 0);
                            try {
                                // Streams are connected and the method, iteration limit and
                                // tolerance are set before evaluate(), which is the step that uses
                                // them.
                                f.connectUnprocessedStreams();
                                // Set the evaluation method here
                                f.setEvaluationMethod(Flowsheet.EvaluationMethod.ITERATIVE);
                                f.setMaximumIterations(maxIterations);
                                f.setTolerance(tolerance);
                                f.evaluate();
                                {
                                    double[] costs = f.getCosts();
                                    Debug.println(-debug, ":    flowsheet evaluated: " + f);
                                    Debug.println(-debug, ": recycle structure cost: " + costs[0]);
                                    // Create solution. Automatically does the
									// evaluation of the objective.
                                    FlowsheetSolution toAdd = new FlowsheetSolution(f);
                                    // Add this to the solutions of the problem.
                                    for (int cnc = 0; cnc < nc; cnc++) {
                                        // The same solution object is inserted once for each
                                        // criterion.
                                        problem.insertSolution(toAdd, cnc);
                                    }
                                }
                            }
                            // If no convergence is obtained, we'll be unable to
							// get anything relevant here.
                            catch (PSException e) {
                                // Only PSException is absorbed: that start is logged and skipped.
                                // Other exceptions propagate.
                                Debug.println(-debug,
                                        "RecycleProblem: Unable to evaluate recycle flowsheet: " + e);
                            }
                        }
                    }
                }
                // The enumeration yields nothing from post-processing. Its results only go through
                // insertSolution.
                return false;
            case DONE:
                return false;
            default:
                throw new IllegalArgumentException("Task " + task + " not recognized.");
            }
        }
    }

    /**
     * A local implementation of an IENode for qualifier problems. Here the only
     * thing that is required is the generation of the object of the right size
     * in the problem creation method.
     * 
     *
     */
    protected class IENode extends QualifiedProblem.IENode {

        /**
         * Constructor, which doesn't do anything by itself.
         * 
         *
         */
        public IENode(Problem parent) {
            super(parent);
        }

        /**
         * Create a new qualified problem of this class.
         * 
         * @param i
         *            The index of the pool being used.
         * 
         *
         */
        protected void createProblem(int i) {
            // Each slot gets a RecycleProblem, so child problems use this enumeration too.
            problems[i] = new RecycleProblem();
        }
    }

    /**
     * Local definitions for the task of the implicit enumeration
     * 
     *
     */
    static final int SUPER = 0;
    static final int POST_PROCESS = 1;
    static final int DONE = 2;
}
