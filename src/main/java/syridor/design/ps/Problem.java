package syridor.design.ps;

import syridor.base.Method;
import syridor.base.Settings;
import syridor.ui.Parser;

import java.util.Enumeration;

/**
<p>Superclass of all pseudo-solution problems. Defines an implicit
enumeration in the form of an enumeration over IE nodes (which then
yields appropriate problems and solutions).</p>

<p>A Problem is always attached to a Solutions object in which
solutions to unit models defined on this problem will be added if a
solution exists.</p>

<p>The core of all Problems is the method {@link Problem#solve} which
generates an IE (that is, an enumeration over a tree) and tries all
possibilities, recursively.  Dynamic programming is used by a simple
check prior to solving: if a problem with this key has previously been
solved or is being solved, this solution attempt is aborted. There is a
potential for deadlock below since the node subproblems need have no
correlation with the current subproblem: the same key may occur lower
in the tree even if it happens not to be in a child subproblem.</p>
*/
public abstract class Problem extends Base {

    /**
       Method to obtain Solution status for a particular problem key,
       used by IE nodes to know when to avoid re-solving.

       @param key subproblem key
       @param criterion index for which criterion solution is wanted
       @param rank index for rank of solution wanted (0 is best)
    */
    public static Solution DPtableget(String key, int criterion, int rank) {
	if (dp.containsKey(key)) {
	    Solutions sol = dp.get(key);
	    return sol.getSolution(criterion, rank);
	} else
	    return null;
    }

    // Debugging flags
    public static boolean debug = false;
    
    private static String rcsid = "$Id: Problem.java 2 2004-04-17 20:20:23Z devuser $";
    private static String version = "2016.09.08 14:21:41";
    
    static {
	Settings.output.printf(": %s Syridor basic synthesis Problem class\n", version);
    }



    // For spinner code...
    private final static char SPINNERCHARS[] = { '\\', '|', '/', '-' };
    private final static int N_SPINNER = SPINNERCHARS.length;
    private static int spinnerIndex = -1;

    //----------------------------------------------------------------------
    // Protected inner class for Implicit Enumeration Nodes.
    // **************************************************************
    
    /**
    An IENode is an implicit enumeration class applicable to
    a particular phrase of the overall synthesis problem solve.
    Method evaluate() works out the node, getProblem() yields the
    subproblems that need to be solved for this node, and
    isGoodEnough() tells whether the node is good enough or not.
    */
    protected abstract class IENode {

	protected Problem problem;	// top-level problem on which this is defined
	protected int np;		// number of problems for this node
	protected Problem problems[];       // actual problem objects needed for this node
	protected Solutions spsols[];	// solutions further down tree
	protected String spkeys[];	// for subproblem keys (used in dp)

	protected Solution solution;        // solution to this node
	protected int criterion;
	protected int which [];		// which combination being evaluated
	protected int ncriteria = Data.criteria.size();

	protected void init() {
	    np = 0;
	    stats.ienodes++;
            problems = null;
            spkeys = null;
            spsols = null;
        }

	/**
	   evaluate, node. For example, determine product streams
	   of a process unit.
	 */
	public abstract void evaluate();

	/**
	   Create a new solution object for the current criterion.
	*/
	protected abstract void createSolution();

	/**
	   Create the subproblem needed for subproblem i.
	*/
	protected abstract void createProblem(int i);

	/**
	   Fill in necessary data for subproblem i.
	*/
	protected abstract void fillInProblem(int i) throws PSException;

	/**
	   Fill in necessary data in solution structure.
	*/
	protected abstract void fillInSolution();

	/**
	   Return whether this node is good enough. E.g., basic
	   conditions for process units feed stream(s).
	*/
	public abstract boolean isGoodEnough();
	
	public int numberOfProblems() {
	    return np;
	}

	/**
	   Return j'th problem, and fill it up if necessary.
	*/
	public Problem getProblem(int j) throws PSException {
	    Debug.println(1, "Node.getProblem i=" + j);
	    // j must lie in 0..np-1; np of zero always throws.
	    if ((np > 0) && (j >= 0) && (j < np)) {
		// Problems are created lazily and kept, so a second request for the same index returns the
		// same object without refilling it.
		if (problems == null) // first time get's called?
		    problems = new Problem[np];
		if (problems[j] == null) {
		    Debug.println(1, "Node.create Problem i=" + j);
		    createProblem(j);
		    Debug.println(1, "Node.fill in Problem i=" + j);
		    fillInProblem(j);
		}
		Debug.println(1, "Node.getProblem -> " + problems[j]);
		return problems[j];
	    } else {
		throw new PSException("Subproblem requested out of range: i=" + j + " np=" + np);
	    }
	}

	/**
	   Method to look in Solutions hash table for solutions, should
	   be overriden if the content of the table is not a Solutions
	   object.
	 */
	public void retrieveSolutions() {
	    if (np > 0) {
		if (spsols == null) spsols = new Solutions[np];
		for (int i = 0; i < np; i++) {
		    // createKeys must have filled spkeys before this is called; a null key is only
		    // reported and leaves that slot unsolved.
		    if (spkeys[i] != null) {
			if (dp.containsKey(spkeys[i])) {
			    spsols[i] = dp.get(spkeys[i]);
			}
		    } else{
			System.err.println ("Error in key generation...");
		    }
		}
	    }
	}

	/**
	   Generate keys for all subproblems (as defined previously in p).
	*/
	protected abstract void createKeys();

	public final boolean solved(int i) {
	    // Before retrieveSolutions or updateSolution has run, every subproblem counts as unsolved.
	    if (spsols == null) return false;
	    else return spsols[i] != null;
	}

	public void processSolutions() {
	    if (np > 0) {
		which = new int[np];
		for (int i = 0; i < np; i++)
		    which[i] = 0;
		boolean done = false;
		do {
		    if (Settings.debug > 2) {
			Settings.output.print("Problem.procSolns: which=[ ");
			for (int i = 0; i < np; i++)
			    Settings.output.print(which[i] + " ");
			Settings.output.println("]");
		    }
		    // one alternative per criterion
		    for (criterion = 0; criterion < ncriteria; criterion++) {
			createSolution();
			fillInSolution();
			problem.insertSolution(solution, criterion);
		    }
		    // advance the counting in which
		    boolean carry = true;
		    // The loop treats which[] as a mixed counter in base Solutions.nbest, least
		    // significant digit first; with np=2 and nbest=3 it visits [0 0],[1 0],[2 0],[0 1] ...
		    // [2 2], nine combinations in all.
		    for (int i = 0; i < np && carry; i++) {
			which[i] += (carry?1:0);
			if (which[i] >= Solutions.nbest) {
			    which[i] = 0; carry = true;
			} else
			    carry = false;
		    }
		    // A carry out of the last digit means every digit wrapped back to zero, so all
		    // nbest^np combinations have been emitted once.
		    if (carry) done = true; // last one was counted
		} while (!done);
	    } else { // no subproblems, so this is straight product problem
		stats.finalproductproblems++;
		for (criterion = 0; criterion < ncriteria; criterion++) {
		    createSolution();
		    fillInSolution();
		    problem.insertSolution(solution, criterion);
		}
	    }
	}

	public abstract void updateProblem(int i); 

	public void updateSolution(int i) {
	    // Depends on spkeys, so createKeys must have run first.
	    if (dp.containsKey(spkeys[i])) {
		if (spsols == null) // first time preps
		    spsols = new Solutions[np];
		spsols[i] = dp.get(spkeys[i]);
	    } else {
		System.err.println ("Ummm solution not available but should be");
		System.err.println ("Subproblem key=" + spkeys[i]);
	    }
	}

	public IENode(Problem p) {
	    problem = p;
	}
    }

    /**
       Implicit enumeration class that acts like a traditional
       Java Enumeration of IE Nodes.
    */
    protected abstract class ImplicitEnumeration implements Enumeration {

	protected Problem problem;

	// Current node in implicit enumeration
	protected IENode node;

	public ImplicitEnumeration(Problem p, IENode n) {
	    problem = p;
	    node = n;
	}

	/**
	   hasMoreElements: enumeration over alternatives within
	   an enumeration node.
	 */
	@Override
	public abstract boolean hasMoreElements();

	/**
	   nextElement: enumeration over alternatives within
	   an enumeration node.
	 */
	@Override
	public abstract Object nextElement();
    }

    //----------------------------------------------------------------------
    // Public methods
    //****************************************

    /**
       Put solution in dp with appropriate status.
    */
    @Override
    public final void DPupdate(int stat) {
	sols.setStatus(stat);
	// The same Solutions object is stored on each update, so later inserts through sols are
	// visible through dp.
	dp.put(key, sols);
	
	if (Settings.debug > 0) {
	    Debug.print(0, "Inserting " + key + " in DP cost table; stat=");
	    switch (stat) {
	    case 0 : Settings.output.println("UNSOLVED"); break;
	    case 1 : Settings.output.println("INPROGRESS"); break;
	    case 2 : Settings.output.println("SOLVED"); break;
	    }

	    // for expensive solution tracking/retrieval
	    if (stat == 2) {
		// Criterion 0, rank 0 is the best solution for the first criterion.
		Solution s = sols.getSolution(0,0); // get "best" solution for debug
		if (s != null)
		    Debug.println(0, "... solution is " + s + ", " + s.getCosts());
		else
		    Debug.println(0, "... solution is unavailable");
	    }
	}
    }

    /**
     * Things common to all problems.
     *
     * @return an array of <Code>Method</Code> structures used to
     * describe the method.
     */
    @Override
    public Method[] getMethods() {

	return combineMethods(super.getMethods(),
	    new Method[] { 
		new Method("solve", 
		    0, 0, false) 
	    });
    }

    // Get the relevant items from database etc
    @Override
    public final void init() { 
	// The key must be defined before the dp lookup; a Problem whose key is already present shares
	// the existing Solutions object instead of creating a new one.
	key = defineKey();
	if (dp.containsKey(key)) {
	    Debug.println(0, "Problem " + key + " previously attempted.");
	    sols = dp.get(key);
	} else {
	    Debug.println(0, "Problem " + key + " totally new.");
	    sols = new Solutions();
	}
    }

    @Override
    protected boolean parseLine(String[] words, Parser p) {

	boolean done = false;

	switch(words.length) {
	case 1:	// Method
	    if (words[0].equals("solve")) {
		done = true;
		// Total time is started as minus the current CPU time and the end time is added
		// afterwards, leaving the elapsed time.
		stats.totaltime = - Statistics.cputime();
		if (solve())
		    Settings.output.println("\nSyridor synthesis procedure has finished.");
		else
		    Settings.output.println("\nUnable to solve synthesis problem.");
		stats.totaltime += Statistics.cputime();
	    }
	    break;
	} // of loop over number of words

	// Returning false once solve has been handled follows the convention here; other lines are
	// passed to the superclass parser.
	return done ? false : super.parseLine(words, p);

    } // or parse

    /**
       Returns an implicit enumeration to use in the solution of this
       problem.
    */
    protected abstract ImplicitEnumeration nodes(Problem p);

    /**
       Solve the problem: determine if a solution for the given
       problem already exists, or if it is currently being
       attempted; otherwise create an appropriate node as the
       root of a search tree in which all alternatives for this
       level are searched. Only alternatives that are good enough
       are stored in the solutions file whose place in the solutions
       dp hash table is defined by this problem key.
    */
    public final boolean solve() {

	boolean done = true;

	stats.problems++;
	if (++stats.currentdepth > stats.maxdepth) 
            stats.maxdepth = stats.currentdepth;

	init();

	if (Settings.debug == -1) {
	    System.err.print(spinner() + " [" + stats.currentdepth + "] " +
		((int)(Statistics.cputime() + stats.totaltime)) + "s " +
		stats.problems + "p " +
		stats.ienodes + "n " + key + "     ");
	} else
	    Debug.println(0, "Problem(L" + stats.currentdepth + "): Attempting " + key);

	// Status 0 is unsolved, 1 in progress and 2 solved, matching the names printed by DPupdate.
	if (sols.getStatus() == 0) {
	    // Marking the key in progress before enumerating stops a recursive solve of the same key
	    // from starting again; that nested call returns false instead.
	    DPupdate(1);

	    // Main implicit enumeration loop

	    ImplicitEnumeration enm = nodes(this);

	    Debug.println(1, "Problem " + key + ": IE loop start");

	    // while more alternatives, keep ie node and problem fixed
	    while (enm.hasMoreElements()) {

		try {

		    if (Settings.debug == -1)
			System.err.print(spinner());
		    Debug.println(1, "Problem " + key + ": IE loop again");
		    IENode ienode = (IENode)enm.nextElement();
		    Debug.println(1, "Problem " + key + ": got next node to evaluate");
		    ienode.evaluate();
		    Debug.println(1, "Problem " + key + ": checking good enough");
		    if (ienode.isGoodEnough()) {
			Debug.println(1, "Problem " + key + ": IS good enough");
			Debug.println(1, "Problem " + key + ": creating subproblem keys");
			ienode.createKeys();  // create subproblem keys
			Debug.println(1, "Problem " + key + ": retrieving subproblem solutions");
			ienode.retrieveSolutions();	// first try to find solved problem solution

			// go through each solution available
			int np = ienode.numberOfProblems();
			Debug.println(1, "Problem " + key + ": IE loop np=" + np);

			// isGoodEnough is checked again on each pass because updateProblem may change the node
			// after a subproblem is solved, and a node that stops being good enough skips its
			// remaining subproblems.
			for (int i = 0; i < np && ienode.isGoodEnough(); i++) {

			    // A subproblem is only solved when retrieveSolutions found no entry under its key
			    // in dp; otherwise it counts as a repeat.
			    if (!ienode.solved(i)) {

				Debug.println(1, "Problem " + key + ": subproblem " +
				    i + " not yet solved");
				Problem p = ienode.getProblem(i);   
				Debug.println(1, "Problem " + key + ": subproblem p=" + p);
				// The return value is ignored: a subproblem already marked in progress higher up
				// returns false and leaves no solutions, so updateSolution may then report the key
				// as unavailable.
				p.solve();	// search for subproblem solutions

				if (Settings.debug == -1) {
				    System.err.print(spinner() + " [" + stats.currentdepth + "] " +
					((int)(Statistics.cputime() + stats.totaltime)) + 
					"s " +
					stats.problems + "p " +
					stats.ienodes + "n " +
					key + "     ");
				}

				ienode.updateProblem(i); 
				ienode.updateSolution(i);
			    } else {
				Debug.println(1, "Problem " + key + ": subproblem " + i + " previously solved");
				stats.repeatproblems++;
			    }
			}

			Debug.println(1, "Problem " + key + ": IE loop processing solutions");
			ienode.processSolutions();   // find all solutions
		    } else
			Debug.println(1, this + " is NOT good enough.");
		} catch (PSException ps) {
		    Settings.output.println ("Exception caught in IE loop: " + ps);
		}
	    }

	    Debug.println(1, "Problem " + key + ": IE Node cycling done");

	    // Status 2 is stored even when no node was good enough, so an empty Solutions is still
	    // cached and never searched again.
	    DPupdate(2);	// mark solutions as done
	} else if (sols.getStatus() == 1) {
	    done = false;		// already in progress further up
	} else {
	    Debug.println(0, "Problem " + key + ": already solved!");
	    stats.repeatproblems++;
	}

	// The depth counter is decremented on every path, so it returns to its value before this call.
	stats.currentdepth--;
	if (stats.currentdepth == 0 && Settings.debug == -1)
	    System.err.println ("");

	return done;
    }

    private final String spinner() {
	spinnerIndex++;
	// Cycles through the four characters; the leading carriage return makes each spinner overwrite
	// the previous status line on the terminal.
	if (spinnerIndex >= N_SPINNER)
	    spinnerIndex = 0;

	return ( "\r" + SPINNERCHARS[spinnerIndex] );
    }

}
