/*
 * Sets up a process synthesis search in which each problem holds at most one feed stream and finds
 * the best structures for it. ImplicitEnumeration walks every unit in Data.units and each of its
 * alternatives. It keeps those that accept the feed and design successfully, optionally through a
 * shared design cache, and hands each one out as a reused IENode. Each product stream of that
 * design becomes a new PS_Problem subproblem, and IENode combines the unit's own cost, heat
 * exchange cost and the subproblems' solutions into a keyed PS_Solution. IENode also keeps a
 * running cost that isGoodEnough compares against the current worst kept solution. Flags such as
 * costbounding, representation, saveunitdesigns and the cache are static, so they are shared by
 * every problem, and parseLine and reset change them.
 */
package syridor.design.ps;

import syridor.base.Method;
import syridor.base.Settings;
import syridor.design.units.UnitModel;
import syridor.tplot.TplotFrame;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.GraphPlot;
import syridor.util.ParseException;

import java.io.PrintWriter;

/**
 * Concrete example: Process Synthesis Problem (for black-box unit design).
 *
 */
public class PS_Problem extends Problem implements Defs {
  /**Set class debug */
  public static boolean debug = false;
  /**Version information */
  private static String version = "2016.09.08 13:52:22";

// Parameters or flags
  /**Flag for doing cost bounding for pruning; */
  public static boolean costbounding = true;
  /**Flag for saving all unit designs; */
  public static boolean saveunitdesigns = false;
  /**Flag for pruning feasible nodes at the leaves */
  protected static boolean pruneAtLeaves = false;

  /**Values for representation */
  public static final int
     REP_LEAFNODES = -1,
     REP_DEFAULT = 0,
     REP_UNITS = 1,
     REP_ALTERNATIVES = 2;
  /**Variable for representation in solutions */
  public static int representation = REP_DEFAULT;

  /**Parameters that control the unit design cache */
  private static int udcMaximum = PS_Problem.NDESIGNS, udcClear = 32;

  static {
    // The static block runs once when the class loads, so the version banner and the reset of
    // shared settings happen before any problem exists.
    Settings.output.printf(": %s The Syridor system (PS_Problem class)\n", version);
    // reset() also clears the cache here; the later declaration of cache has no initializer, so it
    // does not overwrite this.
    reset();
    if (Settings.debug == 0) new Data().print();
  }

// Instance variables
  /**Input stream to the unit */
  protected Stream feed;

// Constructors
  public PS_Problem() { this(null); }
  /**
   * A null stream marks a problem with no feed, which only units that need zero feeds can solve
   * (see hasMoreElements).
   */
  public PS_Problem(Stream s){ feed = s; }

// Class specific
  /**Nominal number of unit designs to remember */
  public static final int NDESIGNS = 256;

  /**Cache is objects for storing already created designs (indexed by unit) */
  public static transient Cache cache;

  /**
   * A problem without a feed gets the key "nil", the same key the one-argument overload gives for
   * a null stream.
   */
  protected String defineKey() { 
    return (feed != null) ? feed.getKey() : "nil";
  }

  protected String defineKey(Stream f) { 
    return (f != null) ? f.getKey() : "nil";
  }

  /**
   * Prints every kept solution, up to Solutions.nbest for each criterion, with its full recursive
   * structure starting from this problem's feed; empty ranks are reported as unavailable.
   */
  public void dump() {
    for (int crit = 0; crit < Data.criteria.size(); crit++) {
      Settings.output.println("Solution dumps for criterion " + (crit+1));
      for (int i = 0; i < Solutions.nbest; i++) {
        PS_Solution f = (PS_Solution) getSolution(crit,i);
        if (f != null) {
          Settings.output.println("Dump of solution " + i + ": " + f);
          // key is the inherited key of this problem.
          Settings.output.println("---- root node " + key + "(" + i + ") ----");
          f.printRecursively(Settings.output, " " + crit + "," + i + ": ", crit, "<nil>", feed, true);
        }
        else 
          Settings.output.println("Solution " + i + ": unavailable.");
      }
    }
  }


  /**
   * Adds the two print commands to the methods inherited from Problem.
   */
  public Method[] getMethods() {
    return combineMethods(super.getMethods(),
      new Method[] {
        new Method("printLong",0,0,false),
        new Method("printShort",0,0,false)
      });
  }

  public Stream getStream() { return feed; }

  /**
   * Each enumeration gets exactly one IENode, which it reinitializes and hands back for every unit
   * alternative it yields.
   */
  protected Problem.ImplicitEnumeration nodes(Problem subproblem) {
    return new ImplicitEnumeration(subproblem, new IENode(subproblem));
  }

  /**
   * Dispatches on the token count. A recognized command sets done and makes this method return
   * false; anything unrecognized goes to Problem.parseLine, whose result is returned.
   */
  protected boolean parseLine(String[] input, Parser pars) {
    boolean done = false;
    switch (input.length) {
      case 1 :
        if (input[0].equals("dump")) {
          done = true;
          dump();
        } else if (input[0].equals("print")) {
          print("    ");
          done = true;
        } 
        break;
      case 2 :
        if (input[0].equals("bounding")) {
          done = true;
          // Any value other than the exact string "true" switches bounding off.
          costbounding = input[1].equals("true");
        } else if (input[0].equals("leafprune")) {
          done = true;
          pruneAtLeaves = input[1].equals("true");
        } else if (input[0].equals("print")) {
          done = true;
          if (input[1].equals("short")) printShort();
          else if (input[1].equals("long") || input[1].equals("verbose")) printLong();
          else done = false;
        } else if (input[0].equals("representation")) {
          done = true;
          if (input[1].equals("units")) representation = REP_UNITS;
          else if (input[1].equals("alternatives")) representation = REP_ALTERNATIVES;
          else if (input[1].equals("leaf")) representation = REP_LEAFNODES;
          else { 
            // An unknown representation value is reported and the representation falls back to
            // REP_DEFAULT, while the line still counts as handled.
            pars.error(input[1] + " not valid. Only option is 'units'.");
            representation = REP_DEFAULT;
          }
        } else if (input[0].equals("sud")) {
          done = true;
          // A value other than "true" or "false" leaves done false, so the line is passed on to
          // the superclass.
          if (input[1].equals("true")) saveunitdesigns = true;
          else if (input[1].equals("false")) saveunitdesigns = false;
          else done = false;
        }
        break;
      case 3 :
        if (input[0].equals("udc")) {
          done = true;
          // Both arguments are evaluated as expressions and truncated to int. For example, "udc
          // 100 20" gives a maximum of 100 and a clear amount of 20, while "udc 10 20" is rejected
          // because CLEAR exceeds MAX.
          int udcm = (int)pars.evaluate(input[1]);
          int udcc = (int)pars.evaluate(input[2]);
          // On rejection the previous cache parameters and the saving flag stay as they were.
          if (udcm <= 0 || udcc <= 0 || udcc > udcm) {
            pars.error("The two arguments (MAX and CLEAR) to UDC must be positive and CLEAR <= MAX.");
          } else {
            udcMaximum = udcm;
            udcClear = udcc;
            if (!saveunitdesigns)
              Settings.output.println("    Unit design cache will be used as size has been specified.");
            // Giving a cache size turns saving of unit designs on, even if it was off before.
            saveunitdesigns = true;
          }
        }
        break;
    }
    if (!done) return super.parseLine(input,pars);
    else return false;
  }

  /**
   * Writes a table with one row per existing solution for each criterion and rank. Each row shows
   * the cost of that solution under every criterion followed by its key.
   */
  public void print(PrintWriter out, String indent) {
    out.printf("%s Tabular summary of solutions obtained\n", Settings.orgLevel+"*");
    out.printf("| %-12s | %5s ", "Criterion", "Rank");
    int nc = Data.criteria.size();
    for (int i=0; i<nc; i++) out.printf("| %12s", Data.getCriteria().getName(i));
    out.printf("| %-60s |\n", "Solution");
    for (int crit=0; crit < nc; crit++) {
      for (int i=0; i < Solutions.nbest; i++) {
        Solution f = getSolution(crit,i);
        if (f != null) {
          out.printf("| %-12s | %5d ", Data.getCriteria().getName(crit), i+1);
          for (int j=0; j < nc; j++) out.printf("| %12g", f.getCosts().get(j));
          out.printf("| %-60s |\n", f.getKey());
        }
      }
    }
  }

  public void printLong() {
    printLong(Settings.output);
  }

  /**
   * For each criterion this appends "**" to Settings.orgLevel so that the headings printed inside
   * are nested one level deeper, then restores the old level before the next criterion.
   */
  public void printLong(PrintWriter out) {
    String oldOrgLevel;
    for (int crit=0; crit < Data.criteria.size(); crit++) {
      out.printf("%s Full description of solutions for criterion %s: \n", 
          Settings.orgLevel+"*", Data.getCriteria().getName(crit));
      oldOrgLevel = Settings.orgLevel;
      Settings.orgLevel += "**";
      for (int i=0; i < Solutions.nbest; i++) {
        out.printf("%s %d best solution for criterion %s: \n", Settings.orgLevel, i+1, Data.getCriteria().getName(crit));
        PS_Solution f = (PS_Solution) getSolution(crit,i);
        // The label has the form "crit,rank. " using 1-based numbers, for example "    1,2. " for
        // the second solution under the first criterion.
        if (f != null) f.printRecursively(out, "    " + (crit + 1) + "," + (i + 1) + ". ", crit, "<nil>", feed, true);
      }
      Settings.orgLevel = oldOrgLevel;
    }
  }

  public void printShort() {
    printShort(Settings.output);
  }

  /**
   * Prints only the structure of each solution. It passes null in place of the root label and the
   * feed, and false as the last flag, where printLong passes "<nil>", feed and true.
   */
  public void printShort(PrintWriter out) {
    for (int crit=0; crit < Data.criteria.size(); crit++) {
      out.printf("%s Solutions ranked according to %s criterion: \n", Settings.orgLevel+"*", Data.getCriteria().getName(crit));
      for (int i=0; i < Solutions.nbest; i++) {
        PS_Solution f = (PS_Solution) getSolution(crit,i);
        if (f != null) {
          out.printf("%s Solution %d (%s) structure: \n", Settings.orgLevel+"**", i+1, f.getKey());
          out.print(": ");
          f.printRecursively(out, ": ", crit, null, null, false);
        }
      }
    }
  }

  /**
   * Builds the flowsheet from this problem's feed and the chosen ranked solution, then prints it.
   */
  public void printSolution(int criterion, int solnIndex) {
    Flowsheet fsdef = new Flowsheet(feed, (PS_Solution) getSolution(criterion, solnIndex), criterion);
    fsdef.print();
  }

  /**
   * Wraps the settings listing and the short solution listing in HTML table rows.
   */
  public void report(PrintWriter out) {
    out.println("<tr><td><pre>");
    show(out,"");
    out.println("</pre></td></tr><tr><td><br><pre>");
    printShort(out);
    out.println("</pre></td></tr>");
  }

  /**
   * Restores the shared search flags and drops the cache, but leaves costbounding, udcMaximum and
   * udcClear unchanged.
   */
  public static void reset() {
    Base.reset();
    cache = null;
    pruneAtLeaves = false;
    representation = REP_DEFAULT;
    saveunitdesigns = false;
  }
  /**
   * The stream is also replaced from fillInProblem, which gives a subproblem its product stream.
   */
  public void setStream(Stream strm) { feed = strm; }

  public void show(PrintWriter out, String margin) {
    super.show(out,margin);
    out.println("- PS_Problem class settings ::");
    out.println("  - cost bounding: " + costbounding);
    out.println("  - leaf prune: " + pruneAtLeaves);
    out.println("  - save unit designs: " + saveunitdesigns);
    // REP_DEFAULT and REP_LEAFNODES both show as "structure alone".
    out.println("  - structure representation: " + (representation == REP_UNITS ? "units" : (representation == REP_ALTERNATIVES ? "alternatives" : "structure alone")));
    out.println("  - unit design cache size: " + udcMaximum);
    out.println("  - cache reduction amount: " + udcClear);
  }

  /**
   * Builds the same flowsheet as printSolution but draws it into a new plot window titled with the
   * solution index.
   */
  public void viewSolution(int criterion, int solnIndex) {
    Flowsheet fsdef = new Flowsheet(feed, (PS_Solution) getSolution(criterion, solnIndex), criterion);
    TplotFrame frame;
    GraphPlot plot = new GraphPlot();
    frame = new TplotFrame("Flowsheet " + solnIndex, plot);
    fsdef.plot(plot);
  }

// Inner class
  /**IENode is a subproblem instance of a process synthesis problem
   */
  protected class IENode extends Problem.IENode {
// Fields
    /**Unit design to the unit */
    protected UnitDesign unitdes;

    /**Unit ID */
    int unitid;
    /**
     * Index of the selected alternative of the unit, or -1 until setUnit is called.
     */
    int alternative;

    /**Economic penalty associated with the node */
    protected DoubleArray nodeCosts;
    /**
     * hecosts collects the heat exchange costs of the current design. runningCosts is the partial
     * cost of this node and its subproblems, which isGoodEnough tests against the worst kept
     * solution.
     */
    DoubleArray hecosts, runningCosts;
    /**
     * Allocated when first needed in fillInSolution and then reused.
     */
    protected DoubleArray solutionCosts;

    /**Conversion flag: true if there is a change in the overall composition (e.g., chemical reactor) */
    protected boolean conversion;

// Constructors
    public IENode(Problem prob){
      super(prob);
    }

//  Initialize a new cost for the IENode
    protected void init() {
      // The node is reused for each alternative, so the unit is cleared and the running and heat
      // exchange totals are zeroed here. nodeCosts only needs allocating, because evalNodeCosts
      // always overwrites it with assign.
      super.init();
      unitdes = null; unitid = -1; alternative = -1;
      if (runningCosts == null)
        runningCosts = new DoubleArray(Data.criteria.size(), 0.0);
      else
        runningCosts.assign(0.0);
      if (nodeCosts == null) nodeCosts = new DoubleArray(Data.criteria.size(), 0.0);
      if (hecosts == null)
        hecosts = new DoubleArray(Data.criteria.size(), 0.0);
      else
        hecosts.assign(0.0);
    }

    /**
     * Folds the compositions of all product streams into the first one and compares its terse
     * encoding with the feed's. If they differ the unit converts material; a PSException while
     * combining also counts as conversion. If the design is missing or not DesignOK, or there are
     * no products or no feed, there is no conversion.
     */
    protected void checkForConversion() {
      // Conversion means the combined product composition differs from the feed composition
      if ((unitdes != null) && (unitdes.getDesignStatus() == UnitModel.Status.DesignOK) && 
          (unitdes.products != null) && (np > 0) && (feed != null)) {
        try {
          Composition comp = unitdes.products[0].getComposition();
          for (int i=1; i<unitdes.products.length; i++)
            comp.combine(unitdes.products[i].getComposition());
          conversion = (!comp.getTerseEncoding().equals(feed.getComposition().getTerseEncoding()));
        } catch (PSException e) {
          conversion = true;
        }
      } else
        conversion = false;
    }

    protected DoubleArray costHeatExchange() 
        throws DesignError {
      // Subtracting the start time and adding the end time in the finally block charges the
      // elapsed CPU time even when a DesignError escapes.
      Base.stats.hextime -= Statistics.cputime();
      try {
        // Each heat requirement that is not null is met from Data.utilities. The cost of every
        // resulting exchanger is added into hecosts through the criteria operations, so the total
        // builds up from the zero that init set.
        for (int i=0; i<unitdes.nhtr; i++) {
          if (unitdes.htrs[i] == null) continue;
          Base.stats.hexdesigns++;
          HeatExchanger hexch[] = unitdes.htrs[i].satisfy(Data.utilities);
          for (int j = 0; j < hexch.length; j++)
            Data.getCriteria().doOps(hecosts, hexch[j].evaluate());
        }
        if (debug) Settings.output.println("DDD PSIE.costHeatExchange() Costs are " + hecosts);
      } finally {
        Base.stats.hextime += Statistics.cputime();
      }
      // Returns the node's own hecosts array, which evalNodeCosts folds into nodeCosts.
      return hecosts;
    }

    /**
     * Each product stream is first mapped to its discrete form and then turned into a subproblem
     * key, so streams that discretize the same way share a key. Nodes without subproblems leave
     * spkeys untouched.
     */
    protected void createKeys() {
      if (np <= 0)
        return;
      spkeys = new String[np];
      for (int spi = 0; spi < np; spi++) {
	unitdes.products[spi].mapToDiscrete();
	spkeys[spi] = defineKey(unitdes.products[spi]);
      }
    }
    /**
     * Subproblems start with no stream; fillInProblem gives each its product stream.
     */
    protected void createProblem(int i) {
      problems[i] = new PS_Problem();
    }
    protected void createSolution() {
      solution = new PS_Solution();
    }

    /**
     * The node cost is the unit's own evaluation combined with its heat exchange cost. If either
     * fails, every criterion gets 1.0e+20, which makes the node too costly to rank well.
     */
    protected void evalNodeCosts() {
      try {
        nodeCosts.assign(unitdes.evaluate());
        Data.getCriteria().doOps(nodeCosts, costHeatExchange());
      } catch (ParseException e) {
        // An error in computing the cost of the unit means unit design succeeded but that the cost model may not apply.
        nodeCosts.assign(1.0e+20);
      } catch (DesignError e) {
        // A design error in heat exchanger network design also means that the econ model may not apply.
        nodeCosts.assign(1.0e+20);
      }
    }

    /**
     * Adds this node's cost into the running total used for bounding, then decides whether the
     * unit converts material.
     */
    public void evaluate() {
      Base.stats.unittime -= Statistics.cputime();
      evalNodeCosts();
      Data.getCriteria().doOps(runningCosts, nodeCosts);
      Base.stats.unittime += Statistics.cputime();
      checkForConversion();
    }

    /**
     * Hands product stream i to subproblem i. A product lost in discretization is null and aborts
     * that subproblem with a PSException.
     */
    protected void fillInProblem(int i) throws PSException {
      if (debug) {
        Settings.output.println("PS: fillInProblem before " + unitdes.products[i] + ".mapToDiscrete()");
        if (unitdes.products[i] != null)
          unitdes.products[i].print();
      }
      if (unitdes.products[i] != null)
        ((PS_Problem)problems[i]).setStream(unitdes.products[i]);
      else
        throw new PSException("Problem vanishes due to discretization");
    }

    /**
     * Builds the solution key and total costs from this node plus the selected solution of each
     * subproblem. For example, with REP_ALTERNATIVES, unitid 2, alternative 1 and subproblem keys
     * A and B, the prefix "u3(1)" goes only into the first separator, giving "u3(1)[A + B]". With
     * REP_DEFAULT the result is "[A + B]".
     */
    protected void fillInSolution() {
      if (solutionCosts == null)
        solutionCosts = new DoubleArray(Data.criteria.size());
      solutionCosts.assign(nodeCosts);
      String solnkey = "", sep = "";
      if (representation >= REP_UNITS) {
	if (unitid >= 0) solnkey = "u" + (unitid+1);
	else solnkey = "?";
      }
      if (representation >= REP_ALTERNATIVES)
	solnkey += "(" + alternative + ")";
      sep = solnkey + "[";
      // the unit prefix enters the key only through the first separator
      solnkey = "";
      boolean f = conversion, isinteres = false;
      boolean recycleTarget =
	(unitdes != null) ? unitdes.isRecycleTarget() : false;
      String subproblemSolutionStructures[] = null;
      if (spsols != null && np > 0) {
	if (Base.isRecording()) subproblemSolutionStructures = new String[np];
        for (int i = 0; i < np; i++)
          if (spsols[i] != null) {
            if (debug)
	      Settings.output.println("DDD PSIEN " + key + ": sp " + i + " key=" + spkeys[i]);
            // which[i] is the rank of the subproblem solution used, for this node's criterion.
            Solution soln = spsols[i].getSolution(criterion, which[i]);
            if (debug)
	      Settings.output.println("DDD PSIEN " + key + ": sp " + i + " soln=" + soln);
            if (soln != null) {
              Data.getCriteria().doOps(solutionCosts, soln.getCosts());
              solnkey += sep + soln.getKey();
	      if (Base.isRecording())
		subproblemSolutionStructures[i] = soln.getKey();
              if (soln instanceof PS_Solution) {
                PS_Solution f1 = (PS_Solution) soln;
                f = f || f1.doesConversion();
                isinteres = isinteres || f1.isInteresting();
              }
            } else {
              if (debug) Settings.output.println("DDD PSIEN " + key + ": sp " + i + " null");
              // A missing subproblem solution sets every cost to 1.0e+20 and puts "?" in the key
              // at that position.
              solutionCosts.assign(1.0e+20);
              solnkey += sep + "?";
	      if (Base.isRecording())
		subproblemSolutionStructures[i] = "?";
            }
            sep = " + ";
          } else {
            if (debug) Settings.output.println("DDD PSIEN " + key + ": sp " + i + " null");
            solutionCosts.assign(1.0e+20);
            solnkey += sep + "?";
	    if (Base.isRecording())
	      subproblemSolutionStructures[i] = "?";
            sep = " + ";
          }
        solnkey += "]";
      } else {
	// A node without subproblems uses the 1-based unit number under REP_LEAFNODES, and otherwise
	// the feed's terse composition or "nil".
	if (representation == REP_LEAFNODES)
	  solnkey = (unitid+1)+"";
	else if (feed != null)
	  solnkey = feed.getComposition().getTerseEncoding();
	else
	  solnkey = "nil";
        isinteres = (unitdes != null) ? unitdes.isInteresting() : false;
      }
      solutionCosts.set(Data.getCriteria().get(solutionCosts));
      // Structures that nothing marks as interesting are hidden behind "...". For a node with
      // subproblems, that means none of its PS_Solution children was interesting.
      if (!isinteres) solnkey = "...";
      if (debug) {
	Settings.output.println("PSIEN " + key + ": soln=" + solnkey);
	Settings.output.println("PSIEN " + key + ": costs=" + solutionCosts);
	Settings.output.println("PSIEN " + key + ": unitdes=" + unitid + "(" + alternative + ")");
	if (np > 0) {
          Settings.output.print("PSIEN " + key + ": which=[ ");
          for (int i = 0; i < np; i++)
            Settings.output.print(which[i] + " ");
          Settings.output.println("");
        }
      }
      ((PS_Solution)solution).setKey(solnkey);
      ((PS_Solution)solution).setCosts(solutionCosts);
      ((PS_Solution)solution).setSPKeys(spkeys);
      ((PS_Solution)solution).setIndices(which);
      ((PS_Solution)solution).setConversion(f);
      ((PS_Solution)solution).setIsInteresting(isinteres);
      ((PS_Solution)solution).setIsRecycleTarget(recycleTarget);
      ((PS_Solution)solution).setTunableValues(unitdes!=null ? unitdes.tunableValues : null);
      ((PS_Solution)solution).setUnitInfo(unitid, alternative);
      ((PS_Solution)solution).subproblemSolutionStructures =
	subproblemSolutionStructures;
      if (debug) 
	Settings.output.println("DDD PS "+key+": sol'n " + solnkey + " costs=" + solutionCosts);
    }

    /**
     * Lets the search go on when bounding is off, or when at least one criterion could still
     * improve on its current worst kept solution. A criterion whose nbest list is not yet full
     * always passes. Otherwise, with lower bound lb <= 0, a running cost of 125 and lb -10 gives
     * 115 < 120 and passes against a worst of 120. Equal values fail.
     */
    public boolean isGoodEnough() {
      boolean pass = true;
      if (costbounding) {
        pass = false;
        for (int i=0; i < Data.criteria.size() && !pass; i++) {
          Solution worstSoln = sols.getSolution(i,Solutions.nbest-1);
          if (worstSoln != null) {
            runningCosts.set(Data.getCriteria().get(runningCosts));
            double lb = Data.criteria.getLowerBound(i);
            if (lb <= 0.0)
              // Gradually approach bounding optimum for "function values" that are non-negative. e.g., PDOF, ROI >= 0
              pass = runningCosts.get(i) + lb < worstSoln.getCost(i);
            else
              // Eventually approach bounding optimum for funtion values unbounded below. e.g., NPV ranges in (-inf,+inf)
              pass = runningCosts.get(i) < worstSoln.getCost(i);
          } else
            pass = true;		      // must proceed since the current running cost is uninformative.
        }
        if (!pass) Base.stats.boundsexceeded++;
      }
      return pass;
    }

    /**
     * Adds each subproblem's best (rank 0) cost into the running total for every criterion. A
     * subproblem without a solution adds 1.0e+20 instead, which makes this node fail bounding.
     */
    public void retrieveSolutions() {
      // Obtain solutions for prior stage in recursive process
      super.retrieveSolutions();
      if (spsols != null)
        for (int i = 0; i < np; i++)
          if (spsols[i] != null)
            for (int c = 0; c < Data.criteria.size(); c++) {
              Solution soln = spsols[i].getSolution(c,0);  // take best solution
              if (soln != null)	Data.getCriteria().doOp(c, runningCosts, soln.getCost(c));
              else		Data.getCriteria().doOp(c, runningCosts, 1.0e+20);
            }
    }

    /**
     * The number of subproblems comes from the design's product count. A null design gives zero
     * subproblems, which makes the node a leaf.
     */
    protected final void setUnit(int unitid, int altern, UnitDesign u) {
      this.unitdes = u; this.unitid = unitid; this.alternative = altern;
      np = (unitdes != null) ? unitdes.np : 0;
    }

    public void updateProblem(int i) {
      // Subproblem streams are set in fillInProblem
    }

    /**
     * Does the same best-solution cost accumulation as retrieveSolutions, but only for subproblem
     * i.
     */
    public void updateSolution(int i) {
      super.updateSolution(i);
      if (spsols != null && spsols[i] != null)
        for (int c = 0; c < Data.criteria.size(); c++) {
          Solution soln = spsols[i].getSolution(c,0);  // take best solution
          if (soln != null)	Data.getCriteria().doOp(c, runningCosts, soln.getCost(c));
          else		Data.getCriteria().doOp(c, runningCosts, 1.0e+20);
        }
    }

  } //end class IENode

  /**
   * Goes through the pairs of unit and alternative for one problem and yields only those whose
   * design status is DesignOK.
   */
  protected class ImplicitEnumeration extends Problem.ImplicitEnumeration {

// Fields
    protected UnitModel u = null;
    /**
     * unitid and alternative start at -1, so the first call to hasMoreElements moves on to unit 0.
     */
    protected UnitDesign unitdes;
    protected int unitid;
    protected int alternative;
    /**
     * Set by nextElement once leaf pruning finds a designed leaf, after which hasMoreElements
     * yields nothing more.
     */
    protected boolean leafNodeFound;

// Constructors

    public ImplicitEnumeration(Problem prob, IENode node) {
      super(prob, node);
      unitid = -1; alternative = -1;
      leafNodeFound = false;
      // The depth banner and feed listing are printed only when Settings.debug is 0.
      if (Settings.debug == 0) {
        Settings.output.println("\n\t+------------------------+");
        Settings.output.println("\t| New problem, depth = " + Base.stats.currentdepth + " |");
        Settings.output.println("\t+------------------------+\n");
        if (feed != null) {
          Settings.output.println("[" + Base.stats.currentdepth+"]: " + feed.getKey() + " stream is:");
          feed.print();
        } else {
          Settings.output.println("[" + Base.stats.currentdepth+"]: no stream.");
        }
      }
    }
//  Check the properties of given flow to see if unit is appropriate
    protected boolean canUseUnit() {
      // Accepts every unit; hasMoreElements calls it before copying a unit.
      return true;
    }

    /**
     * The alternative is selected first so that both the cache lookup and the design see it. On a
     * cache miss, a UnitDesign is always built from u in the finally block, even when
     * generateDesign throws. Failed designs therefore come back, and are cached, with a status
     * that hasMoreElements rejects.
     */
    protected UnitDesign designUnit() {
      UnitDesign ud = null;
      u.selectAlternative(alternative);
      if (saveunitdesigns && cache != null) ud = cache.get(u);
      if (ud == null) {
        Base.stats.unitdesigns++;
        if (debug)
	  Settings.output.println("DDD PS_Problem: " + key + " unit design: " + u.getName() + "[" + alternative + "]");
        double cpu0 = Statistics.cputime();
        Base.stats.incrementUnitStat(unitid,2);	// unit design alternatives
        try {
          if (debug)
	    Settings.output.println("DDD Attempting design for unit " + u.getKey());
          u.generateDesign();
          if (debug)
	    Settings.output.println("DDD PS_Problem: " + key + " Design successful.");
          Base.stats.successfulunitdesigns++;
          Base.stats.incrementUnitStat(unitid,3);	// unit design success
        } catch (PSException e) {
          Debug.println(0, "PS_Problem: " + key + " Design unsuccessful.");
          Debug.println(0, "          : reason: " + e);
        } finally {
        // ud will be design that indicates unsuccessful design.
        // Observe that some design information may be retained for diagnosing unit design problems
           ud = new UnitDesign(u);
           if (debug)
	     Settings.output.println("DDD PS: " + key + " design "+ ud);
           Base.stats.incrementUnitTime(unitid, Statistics.cputime()-cpu0);
        }
        // The cache is created on first use with the sizes parsed from the udc command.
        if (saveunitdesigns) {
          if (cache == null)
            cache = new Cache(udcMaximum,udcClear);
          cache.put(u, ud);
        }
      }
      return ud;
    }

    /**
     * Moves to the next alternative of the current unit. Once those run out it scans later units
     * for one whose feed count matches: one feed accepted by setAndCheckFeed, or zero feeds when
     * the problem has no stream. Units with no alternatives are skipped. The do-while repeats
     * until a design with DesignOK is found or the units run out.
     */
    public boolean hasMoreElements() {
      boolean ret = false;
      if (! (pruneAtLeaves && leafNodeFound)) {
        do {
          if (debug) Settings.output.println("DDD PSIE.hasMoreElements: " + key + " unitid=" + unitid + " alternative=" +  alternative);
          // keep looking until we outta units or we find a U for this problem.
          ret = false;
          if ((unitid < Data.units.length)) {
            // Because of short-circuit evaluation, alternative is only incremented once a unit has
            // been chosen.
            if ((unitid >= 0) && (u != null) && (++alternative < u.nAlternatives())) { ret = true; }
            else {
              while (++unitid < Data.units.length) {
               // try the other units on the list.
                if (debug)
                  Settings.output.println("DDD PSIE.hme " + key + " checking unit " + unitid);
                if (! canUseUnit()) continue;
                // work on a copy of the unit model
                u = (UnitModel) Data.units[unitid].clone();
                u.setProblem(problem);
                Base.stats.feedchecks++;
                Base.stats.incrementUnitStat(unitid,0);	// feed check
                int numunitfeeds = u.nFeeds();
                if (debug)
		 Settings.output.println("DDD PSIE.hme " + key + " unit " + u.getName() + " needs " + numunitfeeds + " feeds.");
                boolean feedsSatisfied = false;
                // check if we can accept feeds that the problem supplies..
                if (feed != null) {
                  // problem has one feed, so unit must accept 1
                  if (numunitfeeds == 1)
                    feedsSatisfied = u.setAndCheckFeed(feed);
                } else {
                  // problem has no stream, so unit must accept 0.
                  if (numunitfeeds == 0)
                    feedsSatisfied = true;
                }
                if (debug)
		  Settings.output.println("DDD PSIE.hme " + key + " setfeed(): " + feedsSatisfied);
                if (feedsSatisfied) {
                  Base.stats.suitablefeeds++;
                  Base.stats.incrementUnitStat(unitid, 1);	// suitable feed
                  // OK, there's a unit, but does it have alternatives?
                  if (debug)
		    Settings.output.println("DDD PSIE.hme " + key + " preparing for alternatives");
                  u.prepareForAlternatives();
                  if (debug)
		    Settings.output.println("DDD PSIE.hme " + key + " unit " + u.getName() + " has " + u.nAlternatives() + " alternatives.");
                  alternative = 0;
                  if (alternative < u.nAlternatives()) {
                    ret=true;
                    break;
                  }
                }
              }
            }
          }
          if (debug) 
	    Settings.output.println("DDD PSIE.hme " + key + " ret=" + ret);

          if (ret) {
          // if we found a unit and its alternatives, look for a design ...
            unitdes = designUnit();
            if (debug)
	      Settings.output.println("DDD PSIE.hme " + key + " unit designed");
          }
        } while ( ret && ( (null == u) || (null == unitdes) || (UnitModel.Status.DesignOK != unitdes.status) ) );
      } else {
        // Every call after a leaf is found counts one more leaf prune.
        ret = false;
        Base.stats.leafprunes++;
      }
      return ret;
    }

    /**
     * The same node is reinitialized and returned each time, so a caller must finish with one
     * element before asking for the next.
     */
    public Object nextElement() {
      node.init();
      ( (IENode)node).setUnit(unitid, alternative, unitdes);
      if (debug)
        Settings.output.println("DDD PSIE.next: leafprune=" + pruneAtLeaves + " np=" + node.numberOfProblems());
      // A node with a design but no subproblems is a leaf; when pruning at leaves is on, finding
      // one ends the enumeration.
      if (pruneAtLeaves && (node.numberOfProblems() == 0) && (unitdes != null))
        leafNodeFound = true;
      return node;
    }
  } //end class ImplicitEnumeration
}
