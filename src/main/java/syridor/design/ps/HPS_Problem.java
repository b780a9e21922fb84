/*
 * Extends process synthesis problems so that solutions are ranked by status for hierarchical
 * synthesis. Each enumeration node works out an integer status and a feasibility flag from its
 * unit design, its heat-exchange costing and its subproblems' solutions. It records the feed
 * streams of infeasible branches as dependencies. The status values for failure cases come from
 * one static Hierarchy shared by every instance. IENode adds up a running status as costs are
 * evaluated, solutions are retrieved and subproblems are updated, and isGoodEnough compares that
 * sum and the running costs with the solution at the last kept rank to prune branches.
 */
package syridor.design.ps;

import syridor.base.Settings;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.ParseException;

import java.io.PrintWriter;
import java.util.Vector;

//**************************** class HPS_Problem ********************************/
/**
 *  A class for hierarchical process synthesis problems. This class acts almost
 *  exactly the same as the PS_Problem class, with the only exception of
 *  dependencies created when infeasible structural alternatives are found.
 *  Such dependencies will cause the solution to be ignored, and for the
 *  lower hierarchy problems to be solved.
 *  <p>This class provides the problem description, solution methods, and
 *  interfacing with the problem nodes needed for the hierarchical
 *  process synthesis method.</p>
 *
 *  @see PS_Problem
 */
//**********************************************************************************/

public class HPS_Problem extends PS_Problem {

  public static boolean debug = false;

  /**
   * Printed by the static initializer when the class loads.
   */
  private static String version = "2016.09.08 14:03:55";
	
    /**
     * When true, isGoodEnough prunes nodes by status and cost; reset sets it to true, and the
     * 'bounding' keyword sets it to whether the value is exactly 'true'.
     */
    static public boolean statusbounding;
    /**
     * Shared by all instances and their nodes; every failure-case status value is looked up here,
     * so replacing it affects all later evaluations.
     */
    static protected Hierarchy hierarchy;
    
    static {
        // Runs on class load: announces the class, then installs the default settings through
        // reset.
        Settings.output.printf(": %s HPS_Problem (Hierarchical process synthesis) class\n",version) ;
        reset();
    }

    // HPS_Problem constructors and initializers  ******************************

    public HPS_Problem() {
        super();
    }

    public HPS_Problem(Stream st) {
        super(st);
    }

    /**  To create the initial nodes of the implicit enumeration. These
     *   nodes are hierarchical process synthesis nodes.
     *
     *   @param h - heat integration problem
     *
     *   @see HPS_Problem.IENode
     */

    protected Problem.ImplicitEnumeration nodes(Problem h) {
        // The node is an inner instance of this problem, so its evaluation reads this problem's
        // feed and key when recording dependencies.
        return new ImplicitEnumeration(h, new IENode(h));
    }

    // HPS_Problem input  ******************************************************

    /**  To parse parser of specifications for problem definitions.
     */

    protected boolean parseLine(String args[], Parser parser) {
        // otherword ends true only for keys consumed here without consulting the superclass; for
        // those, false is returned.
        boolean otherword = false;
        switch (args.length) {
            case 2:
                String key = args[0],
                        value = args[1];
                otherword = true;
                if (key.equals("bounding")) {
                    // Any value other than exactly 'true' turns bounding off; otherword is
                    // cleared, so the line is also passed to the superclass parser.
                    statusbounding = value.equals("true");
                    otherword = false;
                } else {
                    if (key.equals("differby")) {
                        if (value.equals("status")) {
                            HPS_Solution.differByStatus = true;
                        } else if (value.equals("structure")) {
                            HPS_Solution.differByStatus = false;
                        } else {
                            // An unknown value is reported, but the key still counts as consumed
                            // here.
                            parser.error("Solutions can only be compared by "
                                    + "'status' or 'structure.'");
                        }
                    } else {
                        if (key.equals("hier") || key.equals("hierarchy")) {
                            // A name that is not a Hierarchy is reported and the hierarchy is kept.
                            Object h = parser.getIdentifier(value);
                            if (h instanceof Hierarchy) setHierarchy((Hierarchy) h);
                            else parser.error("No hierarchy " + value);
                        } else {
                            // Unrecognised two-word keys fall through to the superclass.
                            otherword = false;
                        }
                    }
                }
                break;
        }

        // Lines with other word counts, 'bounding' and unknown keys reach the superclass;
        // 'differby' and 'hier' lines do not.
        if (!otherword) {
            return super.parseLine(args, parser);
        } else {
            return false;
        }
    }

    /**
     * Static, so it replaces the hierarchy used by every HPS_Problem and node, not just one
     * instance.
     */
    public static void setHierarchy(Hierarchy h) {
        HPS_Problem.hierarchy = h;
    }

    public void show(PrintWriter output, String indent) {
        super.show(output, indent);
        output.println("- HPS_Problem class settings ::");
        output.println("  - hierarchy: " + hierarchy);
        output.println("  - solutions differ by: " +
                (HPS_Solution.differByStatus ? "status" : "structure"));
        output.println("  - status bounding: " + statusbounding);
    }

    protected void usage() {
        super.usage();
        Settings.output.println("Hierarchical synthesis method options are:");
        Settings.output.println("\t-nobound\t\tdo not use bounding on status values");
    }

    /**
     * Restores the superclass defaults first, then enables status bounding, installs a fresh
     * Hierarchy and compares solutions by status.
     */
    public static void reset() {
        PS_Problem.reset();
        statusbounding = true;
        HPS_Problem.hierarchy = new Hierarchy();
        HPS_Solution.differByStatus = true;
    }

    // HPS_Problem.IENode class  ***********************************************

    /**  A class for implicit enumeration nodes, with a crude hierarchical
     *   synthesis model build in. This class provides the interfacing with
     *   the problems and solutions needed for the hierarchical process
     *   synthesis.
     *
     *   @param h - heat integration problem
     *
     *   @see PS_Problem.IENode
     */

    protected class IENode extends PS_Problem.IENode {
        protected boolean feasible; // If nondecision nodes are feasible or not
        protected int status; // Status value of node
        /**
         * Sum of the statuses added by evalNodeCosts, retrieveSolutions and updateProblem; only
         * init resets it, so it grows across calls.
         */
        protected int runningstat; // For bounding
        /**
         * Null until the first dependency is added.
         */
        protected Vector<Stream> deps; // Dependencies

        public IENode(Problem h) {
            super(h);
        }

        /**
         * Starts the node as infeasible with the no-technology status, a zero running sum and no
         * dependencies.
         */
        protected void init() {
            super.init();
            feasible = false;
            status = hierarchy.getStatusValue(Hierarchy.NOTECH);
            runningstat = 0;
            deps = null;
        }

        /**
         * Duplicates are not filtered, so the same stream can be recorded more than once.
         */
        public void addToDependencies(Stream st) {
            if (deps == null) {
                deps = new Vector<Stream>();
            }
            deps.addElement(st);
        }

        /**
         * A null argument adds nothing; when this node has no list yet, it gets its own copy of
         * deps2 rather than sharing it.
         */
        private void addToDependencies(Vector<Stream> deps2) {
            if (deps == null) {
                if (deps2 != null) {
                    deps = new Vector<Stream>(deps2);
                }
            } else {
                if (deps2 != null) {
                    for (Stream str : deps2) {
                        deps.addElement(str);
                    }
                }
            }
        }

        protected void createProblem(int i) {
            // Subproblems are HPS_Problems so that their solutions are HPS_Solutions, which
            // fillInSolution and updateProblem cast to.
            problems[i] = new HPS_Problem();
        }

        protected void createSolution() {
            // fillInSolution casts this solution to HPS_Solution, which depends on this override.
            solution = new HPS_Solution();
        }

        protected void evalNodeCosts() {
            if (unitdes != null) {
                try {
                    // If evaluation throws, the assignments to feasible and status below are
                    // skipped and the catch supplies the no-technology status.
                    nodeCosts.assign(unitdes.evaluate());
                    feasible = true;
                    // Rounds half up for non-negative values, e.g. 2.5 gives 3 and 2.4 gives 2.
                    status = (int) (unitdes.getStatusValue() + 0.5);
                } catch (ParseException e) {
                    nodeCosts.assign(0); // to avoid influencing criterion values
                    status = hierarchy.getStatusValue(Hierarchy.NOTECH);
                }
                if (feasible) {
                    try {
                        // Heat-exchange costs are only combined for designs that are feasible; a
                        // DesignError marks the node infeasible with the no-utility status.
                        DoubleArray otherCosts = costHeatExchange();
                        Data.getCriteria().doOps(nodeCosts, otherCosts);
                    } catch (DesignError e) {
                        feasible = false;
                        status = hierarchy.getStatusValue(Hierarchy.NOUTIL);
                    }
                }
            } else {
                nodeCosts.assign(0); // to avoid influencing criterion values
                // With no unit design, this problem's feed stream is recorded as the dependency
                // that made the branch infeasible.
                addToDependencies(HPS_Problem.this.feed);
                Debug.println(1, "HPS.IE.eval " + HPS_Problem.this.key + " dependency is " + HPS_Problem.this.feed);
                feasible = false;
                status = hierarchy.getStatusValue(Hierarchy.NOTECH);
            }
            // Accumulates rather than assigns, so evaluations with statuses 2 and then 3 raise
            // runningstat by 5 in total.
            runningstat += status;
        }

        protected void fillInSolution() {
            super.fillInSolution();
            // Works on copies so that the node's own flag and status stay as evaluated while
            // subproblem results are folded in.
            boolean feasible2 = feasible;
            int status2 = status;

            if (spsols != null && np > 0) {
                HPS_Solution sol;
                // When subproblems exist, dependencies are rebuilt only from infeasible subproblem
                // solutions, dropping any recorded in evalNodeCosts.
                deps = null;
                for (int i = 0; i < np; i++) {
                    if (spsols[i] != null) {
                        // Takes the solution ranked which[i] for the current criterion; a solution
                        // that is not an HPS_Solution is skipped and changes nothing.
                        Solution sol2 = spsols[i].getSolution(criterion, which[i]);
                        if (sol2 != null) {
                            if (sol2 instanceof HPS_Solution) {
                                sol = (HPS_Solution) sol2;
                                feasible2 = feasible2 && sol.isFeasible();
                                // Statuses add up: node status 1 with subproblem statuses 2 and 3
                                // gives 6.
                                status2 += sol.getStatus();
                                if (!sol.isFeasible()) {
                                    addToDependencies(sol.getDependencies());
                                }
                            }
                        } else {
                            // A missing solution counts as infeasible and adds the no-solution
                            // status.
                            feasible2 = false;
                            status2 += hierarchy.getStatusValue(Hierarchy.NOSOLUTION);
                        }
                    } else {
                        // A subproblem without a solution set is treated like a missing solution.
                        feasible2 = false;
                        status2 += hierarchy.getStatusValue(Hierarchy.NOSOLUTION);
                    }
                }
            }
            ((HPS_Solution) solution).setStatus(status2);
            ((HPS_Solution) solution).setFeasible(feasible2);
            ((HPS_Solution) solution).setDependencies(deps);
            Debug.println(0, "HPSIEN " + HPS_Problem.this.key + ": status = " + status2);
            Debug.println(0, "HPSIEN " + HPS_Problem.this.key + ": feasible = " + feasible2);
        }

        public boolean isGoodEnough() {
            boolean good = true;
            // Without status bounding, every node is good enough.
            if (statusbounding) {
                good = false;
                if (Settings.debug > 3) {
                    Settings.output.println("HPS.isGoodEnough: " + problem +
                            " stat=" + runningstat + " costs=" + runningCosts);
                }

                // Stops at the first criterion for which this node could still beat the kept
                // solution.
                for (int crit = 0; crit < Data.getCriteria().size() && !good; crit++) {
                    // Index nbest - 1 is the last rank kept; if it is empty, fewer solutions are
                    // stored and the node is accepted.
                    Solution sol = HPS_Problem.this.sols.getSolution(crit, Solutions.nbest - 1);
                    if (sol != null) {
                        int otherstat = ((HPS_Solution) sol).getStatus();
                        // A lower status wins, and an equal status falls back to cost: running
                        // status 5 and cost 10 against status 5 and cost 8 fails, while status 4
                        // passes at any cost.
                        if (runningstat < otherstat || (runningstat == otherstat &&
                                runningCosts.get(crit) < sol.getCost(crit))) {
                            good = true; // If any criterion does better, then this's ok
                        } else {
                            if (Settings.debug > 3) {
                                Settings.output.println(".. better: crit=" + crit +
                                        " stat=" + otherstat + " costs=" + sol.getCost(crit) +
                                        " " + sol);
                            }
                        }
                    } else {
                        good = true;
                    }
                }

                if (!good) {
                    // Counts each pruned node in the shared statistics.
                    Base.stats.boundsexceeded++;
                    if (Settings.debug > 3) {
                        Settings.output.println(".. not good enough: " + problem +
                                " stat=" + runningstat + " costs=" + runningCosts);
                    }
                }
            }
            return good;
        }

        public void retrieveSolutions() {
            super.retrieveSolutions();

            if (spsols != null) {
                for (int i = 0; i < np; i++) {
                    if (spsols[i] != null) {
                        HPS_Solution sol;
                        // Adds, per subproblem, the lowest status among the best solutions of all
                        // criteria; e.g. statuses 3 and 1 add 1.
                        int minstat = 0;
                        for (int crit = 0; crit < Data.getCriteria().size(); crit++) {
                            sol = (HPS_Solution) spsols[i].getSolution(crit, 0);
                            if (crit == 0) {
                                if (sol != null) {
                                    minstat = sol.getStatus();
                                } else {
                                    // A missing best solution for criterion 0 seeds the minimum
                                    // with the no-solution status, which lower statuses from later
                                    // criteria can still replace.
                                    minstat = hierarchy.getStatusValue(Hierarchy.NOSOLUTION);
                                }
                            }
                            if (sol != null && minstat > sol.getStatus()) {
                                minstat = sol.getStatus();
                            }
                        }
                        runningstat += minstat;
                    }
                }
            }
        }

        public void updateProblem(int i) {
            super.updateProblem(i);
            // Adds the status of subproblem i's best solution for the current criterion; nothing
            // is added when there is none.
            HPS_Solution sol = (HPS_Solution) problems[i].getSolution(criterion,0);
            if (sol != null) {
                runningstat += sol.getStatus();
            }
        }
    }

    // HPS_Problem.ImplicitEnumeration class  **********************************

    /**  This class creates an implicit enumeration list for a problem tree
     *   in which nodes are hierarchy nodes. This allows the hierarchical
     *   process synthesis model to be represented within an implicit
     *   enumeration framework.
     *
     *   @see PS_Problem.ImplicitEnumeration
     */

    protected class ImplicitEnumeration extends PS_Problem.ImplicitEnumeration {

        /**
         * Makes the first hasMoreElements call return true even if the superclass would report no
         * elements.
         */
        private boolean initial; // false after first call to this class

        public ImplicitEnumeration(Problem h, IENode n) {
            super(h, n);
            initial = true;
        }

        public boolean hasMoreElements() {
            if (initial) {
                initial = false;
                return true;
            } else {
                return super.hasMoreElements();
            }
        }

    }

}
