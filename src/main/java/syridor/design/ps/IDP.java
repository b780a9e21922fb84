package syridor.design.ps;

import syridor.base.Settings;
import syridor.ui.Parser;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
    Synthesises a process using iterative dynamic programming.

    @see QualifiedProblem
*/

public class IDP extends QualifiedProblem {
    public static boolean debug = false;

    private static String version = "2016.09.08 14:19:59";

    static {
        // Runs once at class load: prints the version and applies the defaults from reset, so
        // maxDepth is 1 and maxIterations is 5 before any input is parsed.
        Settings.output.printf(": %s IDP synthesis method\n", version);
        inIteration = false;
        reset();
    }

    /**
        The maximum depth for iteration.  No iteration should be
        undertaken at depths greater than this; a negative value
        removes the depth limit.
    */

    private static int maxDepth;

    /**
        The maximum number of iterations that are to be undertaken
        at any one node.
    */

    private static int maxIterations;

    /**
        A flag for whether this or some ancestor in the implicit
        enumeration is undertaking an iteration.
    */

    private static boolean inIteration;

    /* Tasks of the implicit enumeration and its node. */
    static final int SUPER = 0;
    static final int ITER_START = 1;
    static final int ITER_NBEST = 2;
    static final int ITERATE = 3;
    static final int DONE = 4;

    @Override
    protected Problem.ImplicitEnumeration nodes(Problem p) {
         // The IDP enumeration first yields everything the superclass enumeration yields, then
         // adds the iteration passes.
         return new ImplicitEnumeration(p, new IENode(p));
         }

    @Override
    protected boolean parseLine(String words[], Parser p) {
        boolean found = false;

        // Only two-word lines are handled here; case 2 falls into the empty default, so nothing
        // more runs.
        switch (words.length) {
        case 2:
            String word = words[0], value = words[1];

            if (word.equals("maxdepth")) {
                found = true;
                int temp = (int)p.evaluate(value);
                // The value is truncated to an int, so 2.7 becomes 2. Accepts -1 (no depth limit)
                // or a positive depth; 0 and values below -1 are reported and the previous
                // maxDepth is kept.
                if (temp < -1 || temp == 0)
                    p.error("MAXDEPTH expects either -1 or a positive integer");
                else maxDepth = temp;
            } else if (word.equals("maxiter")) {
                found = true;
                int temp = (int)p.evaluate(value);
                // 0 is allowed and means no iteration pass runs, since iteration++ < 0 is never
                // true.
                if (temp < 0) p.error("MAXITER must be non-negative.");
                else maxIterations = temp;
            }
        default:
        }

        // A keyword handled here returns false; anything else is passed to QualifiedProblem.
        if (!found) return super.parseLine(words, p);
        else return false;
    }

    /**
    reset all quantities associated with the class IDP
    @see Stream
    @see Condition
    @see Qualifier
    */

    public static void reset() {
        // Superclass settings are reset first, and this class's defaults are then applied.
        QualifiedProblem.reset();
        maxDepth = 1;
        maxIterations = 5;
        inIteration = false;
    }

    /**
        Method to set the maximum depth for iteration.

        @param m	The maximum depth for iteration.
    */

    public static final void setMaxDepth(int m) {
         // Not range-checked as the parser is; any negative value removes the depth limit.
         maxDepth = m;
    }

    /**
        Method to set the maximum number of iterations to be
        undertaken at any one node.

        @param m	The maximum number of iterations to be undertaken.
    */

     public static final void setMaxIterations(int m) {
          // Not range-checked; 0 or a negative value stops any iteration pass from running.
          maxIterations = m;
     }

    /**
    Method to print out the problem in a nice format
    @see Stream
    @see Condition
    @see Qualifier
     */

    public void show(PrintWriter pw, String indent) {
        super.show(pw, indent);
        pw.println(indent+"Iterative dynamic programming problem class "+
            "settings:");
        pw.println(indent+": maximum depth for iteration: "+maxDepth);
        pw.println(indent+": maximum number of iterations: "+ maxIterations);
    }

    /**
        The ImplicitEnumeration class for IDP overrides the definitions of
        the methods hasMoreElements and nextElement to allow the
        implicit enumeration to iterate over a user qualified method.
    */

    protected class ImplicitEnumeration extends QualifiedProblem.ImplicitEnumeration {
        /**
            The task that is currently being undertaken by
            hasMoreElements or nextElement.
            Initialised to SUPER, so that the superclass enumeration
            is processed first.
        */

        private int task = SUPER;

        /**
            Since inIteration is a static variable, this is a copy of the
            initial inIteration.
            It is needed since inIteration must be false in child problems
            because we only iterate at a given level of the enumeration.
        */

        private boolean origInIterate;

        /**
            The current iteration of this node.
        */

        private int iteration;

        /**
            Current solution being processed to decide whether it needs
            to be iterated or not.
        */

        private HPS_Solution currentSolution;

        /**
            Index of the current solution being processed.
        */

        private int currentIndex;
        private int currentCriterion;
        private int currentStatus;

        public ImplicitEnumeration(final Problem p, final IENode node) {
             super(p, node);
             origInIterate = inIteration;
             if (debug) Settings.output.printf("DDD IDP IE %s: start\n", IDP.this.feed);
        }

        @Override
        public boolean hasMoreElements() {
            // State machine: SUPER, then ITER_START, then ITER_NBEST and ITERATE alternating until
            // no solution is left, then DONE. Each change of task calls this method again, so the
            // answer returned is the one for the new task.
            if (debug) Settings.output.printf("DDD IDP IE %s: hasMoreElements, task=%s\n", key, task);

            switch (task) {
            case SUPER:
                if (!super.hasMoreElements()) {
                    task = ITER_START;
                    return hasMoreElements();
                } else return true;
            case ITER_START:
                if (debug) Settings.output.printf("DDD IDP.hme: depth=%d max=%d inIteration=%s\n", Base.stats.currentdepth, maxDepth, inIteration);
                // DONE stays unless the test below starts iteration. The test needs the depth
                // within maxDepth (any depth when it is negative), a depth other than 1, and no
                // enclosing iteration. With the default maxDepth of 1, only a depth below 1
                // passes.
                task = DONE;

                /* Initiate iteration if required.  Note we only
                 * iterate top of an enumeration */
                if ((Base.stats.currentdepth <= maxDepth || maxDepth < 0) &&
                    Base.stats.currentdepth!= 1 && !inIteration) {
                    boolean needIterate = false;
                    int i = 0;
                    currentCriterion = 0;
                    currentIndex = 0;

                    // Walks criterion 0 from index 0 and stops at the first infeasible solution or
                    // the first null; feasible solutions are passed over.
                    do {
                        currentSolution = (HPS_Solution)getSolution(currentCriterion, i);
                        if (debug) Settings.output.printf("DDD IDP.hme %s iterate solution=%s\n", key, currentSolution);
                        if (currentSolution != null && !currentSolution.isFeasible()) {
                            currentIndex = i;
                            // One below the status, so this same solution passes the status test
                            // in ITER_NBEST. For example, status 3 gives 2, and the search there
                            // then accepts status 3.
                            currentStatus = currentSolution.getStatus() - 1;
                            if (debug) Settings.output.printf("DDD IDP.hme %s iterate solution: %s status=%s\n", key, currentSolution, currentStatus);
                            task = ITER_NBEST;
                            needIterate = true;
                        } else i++;
                    } while (!needIterate && currentSolution != null);
                }

                return hasMoreElements();
            case ITER_NBEST:
                /* Find next pattern to iterate on */

                do {
                    // Skips solutions whose status is not above the last one iterated, and those
                    // that neither convert nor are recycle targets. currentIndex moves past every
                    // solution looked at, so the next search resumes after it.
                    currentSolution =
                        (HPS_Solution)getSolution(currentCriterion, currentIndex++);
                } while (currentSolution != null && (
                    currentSolution.getStatus() <= currentStatus ||
                    (currentSolution.doesConversion() == false &&
                    currentSolution.isRecycleTarget() == false)));

                if (debug) Settings.output.printf("IDP.hme %s task %s current solution %s\n", key, task, currentSolution);

                if (currentSolution != null) {
                    // Statuses only rise, so at most one solution per status value is iterated.
                    currentStatus = currentSolution.getStatus();

                    // The node is reused for every pass and is re-initialised before the new
                    // solution's dependencies are attached.
                    node.init();
                    ((IENode)node).setIterate(currentSolution);
                    task = ITERATE;
                    iteration = 0;
                    // Enumerations of subproblems created while this is set see inIteration true
                    // and skip their own iteration, so iteration happens only at this level.
                    inIteration = true;
                } else task = DONE;

                return hasMoreElements();
            case ITERATE:
                /* Do iteration */
                if (debug) Settings.output.printf("DDD IDP.hme: iteration=%d converts=%s feasible=%s\n", iteration, currentSolution.doesConversion(), currentSolution.isFeasible());
                // Post-increment: with maxIterations 5, at most five passes run per solution
                // (iteration 0 to 4). Passes also stop once the node has converged or has no
                // dependencies.
                if (iteration++ < maxIterations && ((IENode)node).needsIterating()) {
                    ((IENode)node).prepareForIteration();
                    return true;
                }
                    
                // Passes for this solution are over, so look for the next solution to iterate.
                task = ITER_NBEST;
                return hasMoreElements();
            case DONE:
                // Restores the flag captured at construction, so an enclosing iteration keeps its
                // setting when this enumeration ends.
                inIteration = origInIterate;
                return false;
            default: return false;
            }
        }

        @Override
        public Object nextElement() {
            ((IENode)node).setTask(task);
            if (task == SUPER) return super.nextElement(); else return node;
        }
    }

    /**
    NODE class for IDP. Used for branching in the Implicit Enumeration tree.
     */

    protected class IENode extends QualifiedProblem.IENode {
        /**
         * deps holds the dependencies of the last solution examined; needsIterating is false once
         * it is null.
         */
        protected Vector<Stream> deps;
        protected MustUseProblem newprob;
        protected HPS_Solution iterateSolution;
        protected boolean converged;
        protected Vector<ARBQualifierPair> allARBs;
        protected Vector<ARBQualifierPair> convergedARBs;

        /* Processing task being undertaken. */
        protected int task;

        /* Number of tries we have had so far on this node. */
        protected int tries;

        protected Vector<Qualifier> mustusequals;
        protected Vector<Qualifier> newquals;

        public IENode(final Problem p) {
            super(p);
        }

        @Override
        public void createKeys() {
            if (task == SUPER) {
                super.createKeys();
            } else {
                // In iteration tasks only the MustUseProblem at index 0 exists. np is 1 after init
                // or doIteration, so only spkeys[0] is filled.
                if (np <= 0)
                    throw new IllegalArgumentException("IDP expects at least one subproblem.");
                spkeys = new String[np];
                spkeys[0] = newprob.defineKey();
            }
        }

        @Override
        protected void createProblem(final int i) {
            if (task == SUPER) {
                // Subproblems of the ordinary enumeration are IDP too, so they can iterate unless
                // an ancestor already is iterating.
                problems[i] = new IDP();
            } else if (newprob == null || i != 0)
                throw new IllegalArgumentException("IDP: This shouldn't happen?");
            else problems[i] = newprob;
        }

        @Override
        protected void createSolution() {
            if (task == SUPER) {
                super.createSolution();
            } else {
                // The solution is taken directly from the single subproblem.
                solution = problems[0].getSolution(criterion, which[0]);
            }
        }

        /**
        Method to generate a must-use recycle qualifier from a dependency. The
        new problem consists of all qualifiers in the quals vector plus the must
        use one.

        <P>Pre: deps must be set.<BR>
        Post: newquals, allARBs and mustusequals will be set. np will be 1.
        newprob will be set.
         */

        private void doIteration() {
            // Requires deps and convergedARBs to be set: needsIterating checks deps, and
            // setIterate and updateProblem create convergedARBs.
            if (debug) Settings.output.printf("DDD %s: IDP.iterate tries=%d\n", key, tries);
            tries++;
            // Starts from a copy of quals, so the node's own qualifier list is not extended.
            newquals = new Vector<Qualifier>(quals);
            mustusequals = new Vector<Qualifier>(1);
            allARBs = new Vector<ARBQualifierPair>(1);

            /* Add in all the converged qualifiers */

            Enumeration e = convergedARBs.elements();
            // Pairs that converged in the last pass come first, ahead of the pairs for the new
            // dependencies.
            while (e.hasMoreElements()) {
                ARBQualifierPair newq = (ARBQualifierPair)e.nextElement();
                mustusequals.addElement(newq.getMustUseQualifier());
                newquals.addElement(newq.getRecycleQualifier());
                allARBs.addElement(newq);
            }

            for (int i = 0; i < deps.size(); i++) {
                if (debug) Settings.output.printf("DDD IDP iterate: Creating qualifiers for dep %s\n", deps.elementAt(i));
                // Each pair is built from the node's quals, not from newquals.
                ARBQualifierPair newq = new ARBQualifierPair(deps.elementAt(i), quals);
                mustusequals.addElement(newq.getMustUseQualifier());
                newquals.addElement(newq.getRecycleQualifier());
                allARBs.addElement(newq);
                if (debug) Settings.output.printf("DDD IDP iterate: new qual pair: %s\n", newq);
            }

            if(debug) Settings.output.printf("DDD IDP.doIteration: %d qualifiers and %d must use qualifiers\n", newquals.size(), mustusequals.size());
            newprob = new MustUseProblem();
            newprob.setStream(feed);
            newprob.setQualifiers(newquals);
            newprob.setMustUseQualifiers(mustusequals);
            // The iteration problem has exactly one subproblem.
            np = 1;
            if (debug) Settings.output.printf("DDD IDP.doIteration: newprob=%s\n", newprob);
        }

        @Override
        public void evaluate() {
            if (task == SUPER) {
                super.evaluate();
            } else {
                if (debug) Settings.output.println("IDP.IE.evaluate");
                // Iteration tasks build a new MustUseProblem in place of the superclass
                // evaluation.
                doIteration();
            }
        }

        @Override
        protected void fillInProblem(final int i) throws PSException {
            // Nothing is filled in during iteration tasks; the MustUseProblem is used as built.
            if (task == SUPER) super.fillInProblem(i);
        }

        @Override
        protected void fillInSolution() {
             if (task == SUPER) super.fillInSolution();
        }

        @Override
        protected void init() {
            super.init();
            // Iteration state is reset only when the node's task is not SUPER.
            if (task != SUPER) {
                np = 1;
                converged = false;
                tries = 0;
                }
        }

        /**
            Checks to see whether iteration should continue at this node.
        */

        protected boolean needsIterating() {
            if (debug) Settings.output.printf("DDD IDP.Node.needsIterating: task=%s SUPER=%s converged=%s deps=%s\n", task, SUPER, converged, deps);
            return !converged && deps != null;
        }

        protected void prepareForIteration() {
            // Clearing these makes the node rebuild its keys, problems and solutions for the next
            // MustUseProblem.
            spsols = null;
            spkeys = null;
            problems = null;
            Base.stats.ienodes++;
        }

        /**
            Passes in the solution that we want to iterate on.
        */

        public void setIterate(HPS_Solution sol) {
            iterateSolution = sol;

            if (debug) Settings.output.printf("DDD IDP.IE.setIterate: sol=%s\n", sol);
            // May be null, in which case needsIterating is false and no pass runs.
            deps = sol.getDependencies();
            // No pairs have converged yet for a newly chosen solution.
            convergedARBs = new Vector<ARBQualifierPair>(1);

            if (deps != null) {
                if (debug)
                    Settings.output.printf("DDD IDP.IE %s has %d dependencies\n", key, deps.size());
            }
        }

        public void setTask(final int t) {
            task = t;
        }

        @Override
        public void updateProblem(final int i) {
            if (task == SUPER) {
                super.updateProblem(i);
            } else {
                if (debug) Settings.output.printf("DDD IDP.updateProblem %s\n", newprob.key);
                // Only the first solution of criterion 0 of the must-use problem is examined.
                HPS_Solution newProbSol = (HPS_Solution)newprob.getSolution(0,0);
                if(debug) {
                    Settings.output.print("IDP iterate: ");
                    newProbSol.printRecursively(Settings.output, "IDP iterate: ",
                        0, "", null, false);
                    Settings.output.printf("DDD : Solution: %s status %s cost %s\n", newProbSol.getKey(), newProbSol.getStatus(), newProbSol.getCosts());
                    newProbSol.print(Settings.output, "New solution: ");
                }

                /* If its feasible then we have converged to a fixed point */

                if (newProbSol.isFeasible()) {
                    Settings.output.println(": IDP feasible iterate solution found for node "+key);
                    if (debug)
                        newProbSol.print(Settings.output, "IDP converged iterate top solution node for "+key);

                    // Ends further passes; deps and convergedARBs keep their current contents.
                    converged = true;
                } else {

                    /* Otherwise we get new streams to convert. */

                    deps = newProbSol.getDependencies();
                    if (debug) {
                        Settings.output.print("DDD IDP iterate: New dependencies: ");
                        if (deps != null) {
                            for(int j = 0; j < deps.size(); j++)
                                Settings.output.print(deps.elementAt(j));
                            Settings.output.println("");
                        } else Settings.output.println("none");
                    } else {
                        Settings.output.println("    "+key+": IDP tries="+tries);
                        newProbSol.print(Settings.output, "    "+key+": IDP new fixed point: ");
                    }

                    // deps now holds the new solution's dependencies, and null ends the passes. A
                    // pair counts as converged when its recycle qualifier equals one of the
                    // RecycleQualifiers the solution used; only those pairs are fixed for the next
                    // pass. If the solution is not a QualifiedSolution, convergedARBs keeps its
                    // previous contents.
                    if (newProbSol instanceof QualifiedSolution) {
                        convergedARBs = new Vector<ARBQualifierPair>(1);

                        Vector qu = ((QualifiedSolution)newProbSol).getQualsUsed();
                        Enumeration e = allARBs.elements();

                        /* Look for each qualifier in the quals used.
                        If we find it then it has converged so add to
                        convergedARBs. */

                        while (e.hasMoreElements()) {
                            ARBQualifierPair a = (ARBQualifierPair)e.nextElement();
                            Enumeration h = qu.elements();
                            search: while (h.hasMoreElements()) {
                                Qualifier q = (Qualifier)h.nextElement();
                                if (q instanceof RecycleQualifier) {
                                    if (q.equals(a.getRecycleQualifier())) {
                                       Settings.output.println("    IDP converged qualifier: "+q);
                                       convergedARBs.addElement(a);
                                       // Each pair is added at most once, even if several used
                                       // qualifiers match it.
                                       break search;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
    Solution class for IDP.  Just extends the QualifiedSolution class.
     */

    class Solution extends QualifiedSolution { }

}
