package syridor.design.ps;

import syridor.base.Settings;

import java.io.PrintWriter;
import java.util.Vector;

/****************************** class HPS_Solution ****************************/

/**  A class for solutions for hierarchical process synthesis problems.
 *   This class represents the solution to a particular stream processing
 *   problem taking dependencies into account.
 *   Solutions to HPSproblems will be made up of dependencies, solutions, and
 *   a flag as to whether this solution is feasible or not
 *   <p>This class contains the methods needed to allow
 *      HPS_Problems to create, compare, store, and retrieve HPS_Solutions.</p>
 *
 *   @see HPS_Problem
 */

/******************************************************************************/

public class HPS_Solution extends PS_Solution {

    /**
     * This is set from the problem's "differby" key and chooses whether similarTo compares status
     * values or defers to the structural comparison.
     */
    static public boolean differByStatus = true;

    protected Vector<Stream> dependencies;
    protected boolean feasible; // Indicates if a subspace is feasible
    protected int status; // Indicates status of solution

    public boolean better(Solution sol, int crit) {
        HPS_Solution hsol = (HPS_Solution) sol;
        if (Settings.debug > 3) {
            Settings.output.println("Comparing two solutions: ");
            Settings.output.println(" this: " + getKey() +
                    (feasible ? " feasible" : " not feasible") +
                    " status " + status + " costs " + costs);
            Settings.output.println("other: " + hsol.getKey() +
                    (hsol.feasible ? " feasible" : " not feasible") +
                    " status " + hsol.getStatus() + " costs " + hsol.getCosts());
        }
        if (feasible) {
            if (hsol.feasible) {
                return super.better(sol, crit);
            } else {
                // A feasible solution beats any infeasible one, whatever their costs.
                return true;
            }
        } else {
            if (hsol.feasible) {
                return false;
            } else {
                // Between two infeasible solutions, the lower status wins. Cost only breaks ties
                // between equal statuses.
                if (status < hsol.status) {
                    return true;
                } else if (status == hsol.status) {
                    return super.better(sol, crit);
                } else {
                    return false;
                }
            }
        }
    }

    /**  To return the dependencies set.
     *
     *   @return a collection of dependencies
     */

    public Vector<Stream> getDependencies() {
        return dependencies;
    }

    /**  To return the status.
     *
     *   @return status value of the solution
     */
 
    public int getStatus() {
        return status;
    }

    /**  To return the feasible flag.
     *
     *   @return true if the solution is feasible, false otherwise
     */
 
    public boolean isFeasible() {
        return feasible;
    }

    /**  To print on a stream an HPSsolution.
     *
     *   @param output - output stream for printing
     *   @param indent - amount of indentation needed
     */

    public void print(PrintWriter output, String indent) {
        super.print(output, indent);
        output.println("- solution :: " + (feasible ? "is" : "is not") +
                " feasible");
        output.println("- status :: " + status);
        output.print("- solution node dependencies :: ");
        if (dependencies != null) {
            output.println("");
            // Null entries are printed as "undefined", and numbering starts at 1.
            for (int i = 0; i < dependencies.size(); i++) {
                Stream st = dependencies.elementAt(i);
                if (st != null) {
                    output.println("  " + (i + 1) + ". " + st.getKey());
                } else {
                    output.println("  " + (i + 1) + ". undefined");
                }
            }
        } else {
            output.println("  none");
        }
    }

    protected void printShort(PrintWriter output, String indent,
                              String stream) {
        super.printShort(output, indent, stream);
        output.println(indent + "Solution is " + (feasible ? "" : "not ") +
                "feasible with status value " + status);
    }

    public void printTerse(String indent) {
        Settings.output.println(indent + this + " = " + getCosts() +
                " with status " + status);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFeasible(boolean feasible) {
        this.feasible = feasible;
    }

    /**
     * The list is stored without copying, so later changes to the caller's vector show up in this
     * solution.
     */
    public void setDependencies(Vector<Stream> deps) {
        dependencies = deps;
    }

    public boolean similarTo(Solution sol) {
        HPS_Solution sol2 = (HPS_Solution) sol;
        if (Settings.debug > 4) {
            Settings.output.println("HPS_Sol F:" + feasible + " vs " + sol2.feasible +
                    " S:" + status + " vs " + sol2.status);
        }
        if (feasible) {
            if (sol2.feasible) {
                // With differByStatus set, all feasible solutions count as similar to each other,
                // whatever their structure or costs.
                if (differByStatus) {
                    return true;
                } else {
                    return super.similarTo(sol);
                }
            } else {
                // A feasible and an infeasible solution are never similar, in either order.
                return false;
            }
        } else {
            if (sol2.feasible) {
                return false;
            } else {
                if (differByStatus) {
                    // With differByStatus set, infeasible solutions are similar only when their
                    // status values are equal.
                    return this.status == sol2.status;
                } else {
                    return super.similarTo(sol);
                }
            }
        }
    }

}
