package syridor.design.units;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Warning;
import syridor.design.ps.Base;
import syridor.design.ps.Component;
import syridor.design.ps.Data;
import syridor.design.ps.Debug;
import syridor.design.ps.DesignError;
import syridor.design.ps.HTR;
import syridor.design.ps.HeatExchanger;
import syridor.design.ps.PSException;
import syridor.design.ps.PStream;
import syridor.design.ps.Solution;
import syridor.design.ps.Stream;
import syridor.design.ps.Utilities;
import syridor.ui.Input;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Equations;
import syridor.util.expr.Variables;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * UnitModel is the abstract base class for all unit models.
 * 
 * @version August 22, 2014
 */

public abstract class UnitModel extends EGO {

	/**
	 * Instances of the Status class are used to indicate the current design
	 * status of a unit model. The following instances of Status are available:
	 * 
	 * <dl>
	 * <dt>UserSpecOK <dd>The user specifications are OK.
	 * <dt>InvalidUserSpec <dd>The current user specifications are not OK; a
	 * design cannot be generated.
	 * <dt>FeedOK <dd>The current feed (stream) conditions are OK, but a
	 * design has not yet been generated.
	 * <dt>FeedConditionsFailed <dd>The current feed stream is valid, but the
	 * feed conditions are not satisfied; a design cannot be generated.
	 * <dt>InvalidFeed <dd>The current feed is not OK in general; a design
	 * cannot be generated.
	 * <dt>DesignOK <dd>Design successful, including the post-design
	 * constraints and model evaluation.
	 * <dt>DesignFailed <dd>Design unsuccessful.
	 * <dt>ConstraintFailed <dd>The constraints are violated, but a design
	 * has been produced. This status implies that generateDesign was
	 * unsuccessful.
	 * <dt>ModelEvaluationFailed <dd>Design was successful, but the
	 * post-design model equations could not be evaluated successfully. This
	 * status implies that generateDesign was unsuccessful.
	 * <dt>PreconditionFailed <dd>Preconditions are not satisfied and a
	 * design cannot be attempted. This status implies that generateDesign was
	 * unsuccessful.
	 */

	public static class Status implements Serializable {
		public static final Status UserSpecOK = new Status("User specifications OK");
		public static final Status InvalidUserSpec = new Status("Invalid user specifications");
		public static final Status FeedOK = new Status("Feed OK, design not yet available");
		public static final Status FeedConditionsFailed = new Status("Feed conditions not satisfied");
		public static final Status InvalidFeed = new Status("Feed not OK");
		public static final Status DesignOK = new Status("Design successful");
		public static final Status DesignFailed = new Status("Design unsuccessful");
		public static final Status ConstraintFailed = new Status("Constraints violated post-design");
		public static final Status ModelEvaluationFailed = new Status("Model evaluation failed");
		public static final Status PreconditionFailed = new Status("Precondition failure");

		private String description;

		private Status(String desc) {
			this.description = desc;
		}

		public String toString() {
			return description;
		}
	}

	/**
	 * The currently selected specification alternative of this UnitModel.
	 */
	protected int alternative = -1;

	/**
	 * The display colour of this UnitModel.
	 */
	protected int colour = 32;

	/**
	 * Arbitrary nonlinear contstraint, must be satisfied for whole unit to be feasible
	 * (e.g. Theta <= 90).
	 * If omitted, no constraints are applied.
	 */
	protected CompiledExpression constraint = null;

	/**
	 * Short description of purpose of unit, e.g. "reactor" or "separation binary and ternary".
	 */
	protected String descvar;

	private boolean encoded;

	private static Warning feedClassInappropriateWarning
		= new Warning("Feed stream(s) not of appropriate type (class or implementation).");

	/**
	 * Feed conditions, in addition to a feed having been set, must be satisfied for a design
	 * to be attempted.
	 */
	protected CompiledExpression feedconditions = null;

	protected String feedKey = "";

	private static int instances = 0;

	private boolean interesting = false;

	private String key;

	private boolean limitFlag = false;

	/**
	 * Symbolic model for post-design evaluation. Model equations are independent of the 
	 * particular feed.
	 */
	protected transient CompiledExpression model;

	/**
	 * Equations from which the post-design model is compiled.
	 */
	protected Equations modelEquations = null;

	private int nfeeds = -1;
	private int nproducts = -1;

	protected CompiledExpression preconditions = null;

	// The problem this unit belongs to; set via setProblem.
	protected transient Base problem;

	/**
	 * Recycle target flag.
	 */
	protected boolean recycleTarget = false;

	protected transient Solution solution;

	/**
	 * The current design status of this unit.
	 */
	protected Status status;

	public static boolean debug = false;

	protected Variables variables = Parser.getGlobalVariables().copy();

	private UnitVarTable vartable = new UnitVarTable();

	/** Names of the variables defined by "new" lines of the input, which save writes as such. */
	private ArrayList<String> newvars = new ArrayList<String>();

	private static String version = "2014.08.22 19:10:36";

	static {
		Settings.output.printf(": %s Unit model base\n", version);
	}

	public UnitModel() {
		super();
		super.type = "unit";
		instances++;
		this.encoded = false;
		variables.define("status", "Status of unit in partial solutions.");
	}

	public UnitModel(String name) {
		this();
		super.name = name;
	}

	public final void addVar(UnitVar uv) {
		vartable.addVariable(uv);
		uv.setUnit(this);
	}

	private final void checkConstraint() throws PSException {
		if (constraint != null && variables != null) {
			Base.stats.constraintsevaluated++;
			// Treated as false only when the value is within 1e-8 of zero, so any non-zero result,
			// including a negative one, passes the constraint; a failure sets ConstraintFailed
			// before throwing.
			if (Math.abs(constraint.evaluate(variables).get(0)) < 0.00000001) {
				Base.stats.constraintsfailed++;
				status = Status.ConstraintFailed;
				throw new PSException("Constraints failed for unit " + getName());
			}
		}
	}

	protected final void checkPreconditions() throws PSException {
		if (preconditions != null) {
			// Rounds to the nearest integer before testing, so values below 0.5 (and down to -0.5)
			// count as false and 0.5 or above as true; a null preconditions expression always
			// passes.
			if ((int) (preconditions.evaluate(variables).get(0) + 0.5) == 0) {
				throw new PSException("Preconditions not satisfied for unit " + getName());
			}
		}
	}

	/**
	 * Check the global Syridor settings for consistency wrt this unit.
	 * This method is called from initialize(). Any necessary resets etc. must be handled by
	 * this method.
	 * 
	 * @throws PSException when the global settings conflict with this unit model.
	 */

	protected void checkSettings() throws PSException {
		return;
	}

	/**
	 * Clear values of all unit variables that take values in the solution process, e.g. HTR variables.
	 * Run-time variables take on specific values during the solution process. This method is used to reset
	 * their values, typically at the start of the generateDesign process.
	 */
	public void clearUnitVariables() {
		Enumeration v = vartable.getVariables();
		while (v.hasMoreElements()) {
			UnitVar uv = (UnitVar) v.nextElement();
			// Flag 16 marks HTR variables, matching getVariables(16).
			if (uv.is(16)) { // HTR variable
				((HTRUnitVar) uv).set((HTR) null);
			}
		}
	}

	public Object clone() {
		// Expressions, variables and the variable table are copied so the clone can be designed
		// independently; the copied table is re-pointed at the clone.
		UnitModel u = (UnitModel) super.clone();
		
		try {
			if (this.variables != null) {
				u.variables = this.variables.copy();
			}
			if (this.vartable != null) {
				u.vartable = (UnitVarTable) this.vartable.clone();
				u.vartable.setUnit(u);
			}
			if (this.constraint != null) {
				u.constraint = this.constraint.copy();
			}
			if (this.model != null) {
				u.model = this.model.copy();
			}
			if (this.feedconditions != null) {
				u.feedconditions = this.feedconditions.copy();
			}
			if (this.preconditions != null) {
				u.preconditions = this.preconditions.copy();
			}

		} catch (CloneNotSupportedException e) {
			throw new Error("Unit (" + getName() + ") not cloneable -- should never happen");
		}
		// Clones count as instances for printStatistics.
		instances++;
		return u;
	}

	private UnitVar createUnitVar(String desc, int attr, String[] tokens, Parser parser) {
		UnitVar newUnitVar = null;
		Object obj;

		Debug.println(5, "Trying to create unit variable of type " + tokens[0]);
		// Type lookup tries the short names first, then the fully qualified names in this package,
		// with both the "UnitVar" and "UV" suffixes; returns null if none yields a UnitVar.
		if ((obj = parser.createEGO(tokens[0] + "UnitVar")) == null || !(obj instanceof UnitVar)) obj = parser.createEGO(tokens[0] + "UV");
		if (obj == null || !(obj instanceof UnitVar)) obj = parser.createEGO("syridor.design.units." + tokens[0] + "UnitVar");
		if (obj == null || !(obj instanceof UnitVar)) obj = parser.createEGO("syridor.design.units." + tokens[0] + "UV");
		if (obj != null && obj instanceof UnitVar) {
			newUnitVar = (UnitVar) obj;
			newUnitVar.setFlags(attr);
			newUnitVar.setDescription(desc);
			newUnitVar.parseSingleLine(tokens, parser);
			newUnitVar.setUnit(this);
		}
		return newUnitVar;
	}

	public final String description() {
		return descvar;
	}

	/**
	 * Produce a design for this unit. This is the concrete subclass-specific design method.
	 * This should not be invoked directly: it is called from generateDesign between preconditions
	 * and constraint checking. 
	 * 
	 * @exception PSException when unit design fails -- any remanant designs should be deleted.
	 */

	protected abstract void design() throws PSException;

	public double[] evaluate() {
		return Data.criteria.evaluate(getCriteriaValues());
	}

	/**
	 * Evaluate the post-design model equations for the unit, if any are defined.
	 * Concrete subclasses may override this method.
	 */

	protected void evaluateModelEquations() {
		if (model != null) {
			model.evaluate(variables);
			if (Settings.debug > 1) {
				Settings.output.println("DDD Model evaluated:");
				model.print(Settings.output, "DDD m: ");
				variables.print(Settings.output, "DDD v: ", false);
			}
		}
		return;
	}
	
	public final HTR[] findHTRS() {
		return getHTRS();
	}

	public final Stream[] findProducts() {
		return getProducts();
	}

	/**
	 * Design a feed. If successful at the end of the design process, the unit has a 'complete' design.
	 * This design meets the feed conditions AND the constraints; preconditions are checked prior to
	 * the start of the design process.
	 * <p>
	 * The design process evolves as follows:
	 * <ol>
	 * <li>Current status set.
	 * <li>Run-time variables cleared/nullified.
	 * <li>Variables set up, based on unit variables and feed(s).
	 * <li>Preconditions checked; exception thrown if fail.
	 * <li>Call to design method; exception thrown if fails.
	 * <li>Post-design constraints checked; exception thrown if fail.
	 * <li>Post-design model evaluation; exception thrown if fail.
	 * </ol>
	 * 
	 * @exception PSException when the unit cannot be designed, e.g. for the existing
	 * feed streams. PSExceptions are 'normal', in the sense that they indicate
	 * unsuccessful design attempts with no or little distress.
	 */

	public final void generateDesign() throws PSException {
		// Each status is set before the step that may throw, so after a PSException the status
		// names the stage that failed; only a full run reaches DesignOK.
		status = Status.FeedOK;
		// Run-time HTR values from an earlier design are cleared first so that a failed design
		// cannot leave a stale HTR visible to getHTRS or getHTRCosts.
		clearUnitVariables();
		Debug.println(0, this + ".generateDesign: setting expression variables");
		// Expression variables must be loaded before the preconditions are evaluated, since the
		// preconditions are evaluated against them.
		setVariables();
		Debug.println(0, this + ".generateDesign: checking preconditions");
		status = Status.PreconditionFailed;
		checkPreconditions(); // will throw an exception if fail
		Debug.println(0, this + ".generateDesign: calling design method");
		status = Status.DesignFailed;
		design();
		status = Status.ConstraintFailed;
		Debug.println(0, this + ".generateDesign: checking post-design constraints");
		checkConstraint(); // will throw exception if fail
		status = Status.ModelEvaluationFailed;
		Debug.println(0, this + ".generateDesign: evaluating post-design model");
		evaluateModelEquations(); // if fail, should throw exception
		// If we get here, all is well and we're done.
		status = Status.DesignOK;
	}

	private void generateKey() {
		// Combines the unit name, the feed key and the variable table key, e.g. "R1:" + "A+B" +
		// the table key.
		key = name() + ":" + feedKey + vartable.getKey();
		encoded = true;
	}

	protected void generateSaveOutput(PrintWriter w) {
		Enumeration ve = vartable.getVariables();
		UnitVar uv;
		while (ve.hasMoreElements()) {
			uv = (UnitVar) ve.nextElement();
			// Variables from "new" lines are written as such; of the others, flags 1 (specifications)
			// and 64 are written to the save output.
			if (newvars.contains(uv.getName()))
				w.println("  new " + uv.flags + " \"" + uv.getDescription() + "\" " + uv.generateSingleLine());
			else if (uv.is(1) || uv.is(64)) w.println("  " + uv.generateSingleLine());
		}
		// The unit's own settings, in the form parseLine reads them.
		if (descvar != null) w.println("  description \"" + descvar + "\"");
		if (interesting) w.println("  interesting");
		if (limitFlag) w.println("  limit");
		if (recycleTarget) w.println("  recycletarget");
		if (constraint != null) w.println("  constraint \"" + constraint + "\"");
		if (feedconditions != null) w.println("  feedconditions \"" + feedconditions + "\"");
		if (preconditions != null) w.println("  preconditions \"" + preconditions + "\"");
		if (modelEquations != null) {
			w.println("  model");
			modelEquations.print(w, "    ");
			w.println("  end");
		}
	}

	/**
	 * Return the display colour of this UnitModel.
	 * 
	 * @return the desired display colour for this unit in a stream/unit model layout
	 */
	public final int getColour() {
		return colour;
	}
	
	public double[] getCriteriaValues() {
		int nc = Data.criteria.nVars();
		double[] c = new double[nc];
		String s;
		for (int i = 0; i < nc; i++) {
			s = Data.criteria.getVar(i);
			if (variables.isDefined(s)) { 
				c[i] = variables.get(s).get(0);
			}
		}
		// This second pass overrides the values read from the expression variables with the values
		// of real unit variables of the same name, if any.
		for (int i = 0; i < nc; i++) {
			try {
				if (vartable.getVar(Data.criteria.getVar(i)) instanceof RealUnitVar) c[i] = getRealVar(Data.criteria.getVar(i));
			} catch (java.lang.IllegalArgumentException e) {
				;
			}
		}
		return c;
	}

	/**
	 * Return a short description of this UnitModel.
	 * 
	 * @return the description of this unit, e.g. "reactor",
	 * "reactor, XYZ process", "binary separator" etc.
	 */
	public final String getDescription() {
		return descvar;
	}

	/**
	 * Return the feed(s) to this UnitModel.
	 * 
	 * @return an array of Streams containing the feeds; <b>null</b>
	 * if no feed variables have been specified for this unit.
	 */
	protected final Stream[] getFeeds() {
		Stream[] streams = null;
		UnitVar[] stream_uv = vartable.getFeedVariables();

		if (stream_uv != null) {
			int n = stream_uv.length;
			streams = new Stream[n];
			for (int i = 0; i < n; i++) {
				streams[i] = ((StreamUnitVar) stream_uv[i]).get();
			}
		}
		return streams;
	}

	/**
	 * Calculate the costs of all HTRs in this UnitModel. This calculation
	 * must take place after the design has been generated. The cost of each HTR
	 * is found by satisfying the HTR with heat exchangers.
	 * 
	 * @return the summed costs of all HTRs in the UnitModel
	 */
	public final DoubleArray getHTRCosts(Utilities utilities) throws DesignError {
		// Costs start as a zero array sized to the criteria and each heat exchanger evaluation is
		// added to it.
		DoubleArray costs = new DoubleArray(Data.criteria.size());
		HTR[] htr = getHTRS();
		if (htr != null) {
			int n = htr.length;
			for (int i = 0; i < n; i++) {
				if (htr[i] != null) {
					// The utilities argument is not used; Data.utilities is used instead.
					HeatExchanger[] hx = htr[i].satisfy(Data.utilities);
					if (hx != null) for (int j = 0; j < hx.length; j++)
						costs.add(hx[j].evaluate());
				}
			}
		}
		Debug.println(0, "UnitModel.getHTRCosts: Costs are " + costs);
		return costs;
	}

	/**
	 * Return the HTRs within this UnitModel.
	 * 
	 * @return an array of HTRs for this UnitModel;
	 * null if no HTRs have been specified for this unit.
	 */
	public final HTR[] getHTRS() {
		HTR[] htrs = null;
		UnitVar[] htr_uv = vartable.getHTRVariables();
		if (htr_uv != null) {
			int n = htr_uv.length;
			htrs = new HTR[n];
			for (int i = 0; i < n; i++) {
				HTRUnitVar huv = (HTRUnitVar) htr_uv[i];
				if (huv != null) {
					htrs[i] = huv.get();
					// The HTR is renamed "unit.variable" each time it is fetched.
					if (htrs[i] != null) htrs[i].setName(getName() + "." + htr_uv[i].getName());
				}
			}
		}
		return htrs;
	}

	/**
	 * Return the current selector key for this UnitModel.
	 * 
	 * @return the current selector key for this unit
	 * @see getColour
	 * @see getDescription
	 * @see getName
	 */
	public final String getKey() {
		// The key is rebuilt lazily; every change to name, feed or alternative must clear encoded
		// or a stale key is returned.
		if (!encoded) generateKey();
		return key;
	}

	/**
	 * Return the name of this UnitModel. This is an optional string for use in
	 * selection menus; if multiple instances of a unit type are to be included in
	 * a display, it is better to name each instance differently rather than
	 * relying on the EGO key alone.
	 * 
	 * @return the name of this unit
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Return the products from this UnitModel, collected from its stream and
	 * stream array output variables.
	 * 
	 * @return the product streams for this UnitModel; null if the unit has no output variables
	 */
	public final Stream[] getProducts() {
		// Collect the products, then fill array.

		Stream[] streams = null;
		UnitVar[] stream_uv = vartable.getOutputVariables();

		if (stream_uv != null) {
			Vector svec = new Vector();
			int n = stream_uv.length;
			for (int i = 0; i < n; i++) {
				// Single streams and stream arrays are flattened in variable order; a null stream
				// array contributes nothing, but a null single stream is kept as a null entry.
				if (stream_uv[i] instanceof StreamUnitVar) 
					svec.addElement(((StreamUnitVar) stream_uv[i]).get());
				else if (stream_uv[i] instanceof StreamArrayUnitVar) {
					Stream[] sarr = ((StreamArrayUnitVar) stream_uv[i]).getArray();
					if (sarr != null) {
						for (int j = 0; j < sarr.length; j++) svec.addElement(sarr[j]);
					}
				}

			}

			// Productcount up to total found, so create array of correct size now
			// and populate it.
			int npr = svec.size();
			streams = new Stream[npr];
			for (int i = 0; i < npr; i++) {
				streams[i] = (Stream) svec.elementAt(i);
			}
		}
		return streams;
	}
	
	/**
	 * Return the current design status of the unit model.
	 * 
	 * @return the current design status
	 * @see UnitModel.Status
	 */
	public final Status getDesignStatus() {
		return status;
	}

	public final double getStatusValue() {
		return variables.get("status").get(0);
	}

	/**
	 * Return tunable variables of this unit.
	 * Tunable variables are UnitVars with the tunable flag (2) set.
	 */
	public final UnitVar[] getTunableVariables() {
		ArrayList<UnitVar> tunables = new ArrayList<UnitVar>();
	
		for (Enumeration evar=getVariables(); evar.hasMoreElements(); ) {
			UnitVar v = (UnitVar) evar.nextElement();
			if (v.is(2)) tunables.add(v);
		}
		// Flag 2 marks tunable variables.
		return tunables.toArray(new UnitVar[0]);
	}

	/**
	 * Return the current values of tunable variables of this unit.
	 * Non-real variables are put in at 0.
	 */
	public final double[] getTunableVariableValues() {
		UnitVar[] u = getTunableVariables();
		double[] d = new double[u.length];
		for (int i = 0; i < u.length; i++) {
			if (u[i] instanceof RealUnitVar) {
				d[i] = ((RealUnitVar) u[i]).get();
			} else {
				d[i] = 0.;
			}
		}
		return d;
	}

	/**
	 * Return a particular unit variable.
	 * 
	 * @param s the name of the unit variable
	 * @return the unit variable, or null if the variable does not exist.
	 */
	public final UnitVar getVar(String s) {
		return vartable.getVar(s);
	}

	/**
	 * Return all of the units variables as an enumeration.
	 * 
	 * @return an enumeration of all UnitVars
	 */
	public final Enumeration getVariables() {
		return vartable.getVariables();
	}

	public final UnitVar[] getVariables(int type) {
		UnitVar[] uv = null;
		switch (type) {
			case 1: // specifications
				uv = vartable.getSpecifications();
				break;
			case 16: // HTR variables
				uv = vartable.getHTRVariables();
				break;
			case 4: // feed variables
				uv = vartable.getFeedVariables();
				break;
			case 8: // output variables
				uv = vartable.getOutputVariables();
				break;
			default:
				throw new IllegalArgumentException("Retrieval of unit variables of type " + type + " not implemented.");
		}
		return uv;
	}

	/**
	 * Return the value of a BooleanUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable
	 */
	public final boolean getBooleanVar(String s) {
		BooleanUnitVar uv = (BooleanUnitVar) vartable.getVar(s);
		return uv.get();
	}

	/**
	 * Return the value of a ComponentUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable
	 */
	public final Component getComponentVar(String s) {
		ComponentUnitVar uv = (ComponentUnitVar) vartable.getVar(s);
		return uv.get();
	}

	public final CompiledExpression getExpressionVar(String s) {
		ExpressionUV uv = (ExpressionUV) vartable.getVar(s);
		return uv.get();
	}

	public final Variables getExpressionVariables() {
		return variables;
	}
	
	/**
	 * Return the value of an HTRUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable
	 */
	public final HTR getHTRVar(String s) {
		HTRUnitVar uv = (HTRUnitVar) vartable.getVar(s);
		return uv.get();
	}

	/**
	 * Return the value of an IntUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable
	 */
	public final int getIntVar(String s) {
		IntUnitVar uv = (IntUnitVar) vartable.getVar(s);
		return uv.get();
	}

	/**
	 * Return the value of a RealUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable, or 0 if it is not a real unit variable
	 */
	public final double getRealVar(String s) {
		UnitVar uv = vartable.getVar(s);
		if (uv != null && uv instanceof RealUnitVar) return ((RealUnitVar) uv).get();
		
		return 0.;
	}

	/**
	 * Return the value of a StreamUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable
	 */
	public final Stream getStreamVar(String s) {
		StreamUnitVar uv = (StreamUnitVar) vartable.getVar(s);
		return uv.get();
	}

	/**
	 * Return the value of a StringUnitVar.
	 * 
	 * @param s the name of the variable
	 * @return the value of the variable
	 */
	public final String getStringVar(String s) {
		StringUnitVar uv = (StringUnitVar) vartable.getVar(s);
		return uv.get();
	}

	public void initialize() throws Exception {
		// Repeated calls do nothing once the unit is initialised.
		if (!initialized) {
			super.initialize();
			vartable.setUnit(this);
			vartable.setExpressionVariables();
			checkSettings(); // throws PSException on conflicting settings
			
			// An already compiled model is kept; it is only rebuilt from the equations when
			// missing, as it is transient.
			if (modelEquations != null && model == null) {
				model = modelEquations.getCompiledExpression();
			}
		}
	}

	/**
	 * Return whether this unit has been flagged as interesting.
	 */
	public final boolean isInteresting() {
		return interesting;
	}

	/**
	 * True if a limit unit has been identified.
	 * 
	 * @return true if this unit has been marked as a limit.
	 */
	public final boolean isLimited() {
		return limitFlag;
	}

	/**
	 * Was a priori set to recycle stream in user data set.
	 * 
	 * @return true if the unit has been flagged as a prospective
	 * recycle target.
	 */
	public final boolean isRecycleTarget() {
		return recycleTarget;
	}

	public final int nAlternatives() {
		return vartable.nSpecAlternatives();
	}

	/**
	 * Return the name.
	 * 
	 * @return the name of the UnitModel
	 * @see EGO.getName
	 */
	public final String name() {
		return name;
	}

	/**
	 * Return the number of feed streams.
	 * 
	 * @return the total number of feeds
	 */
	public final int nFeeds() {
		// Cached on first call from the feed variables; later changes to the variable table are
		// not reflected.
		if (nfeeds < 0) {
			nfeeds = 0;
			UnitVar[] stream_uv = vartable.getFeedVariables();
			if (stream_uv != null) {
				nfeeds = stream_uv.length;
			}
		}
		return nfeeds;
	}

	/**
	 * Return the number of products.
	 * 
	 * @return the total number of products from the unit
	 */
	public final int nProducts() {
		// Cached on first call; a stream array output's length at that moment fixes the count.
		if (nproducts < 0) {
			nproducts = 0;
			Stream[] s = getProducts();
			if (s != null) nproducts = s.length;
		}
		return nproducts;
	}

	/**
	 * Return the number of unit variables.
	 * 
	 * @return the number of variables
	 */

	public final int nVars() {
		return vartable.nVars();
	}

	/**
	 * Unit models recognise the following properties in addition to those of EGO:
	 * <dl>
	 * <dt>limit <dd>Designates this unit as a limit.
	 * <dt>interesting <dd>Flags this unit as being of interest.
	 * <dt>feedconditions <dd>An expression, which has numerical value 'true' if the feed conditions
	 * are satisfied and the design process can go ahead.
	 * <dt>constraint <dd>An expression, which has numerical value 'true' if constraints satisfied
	 * and the final (whole-unit) design is feasible.
	 * <dt>precondition <dd>An expression, which has numerical value 'true' if preconditions
	 * are satisfied and the design process can go ahead.
	 * <dt>model <dd>Post-design model equations.
	 * <dt>recycletarget <dd>Flags this unit as a recycle target.
	 * <dt>stats <dd>Prints unit model statistics.
	 * <dt>new <dd>Creates a new unit variable.
	 * </dl>
	 * Other lines are tried as updates of existing unit variables.
	 */

	protected boolean parseLine(String[] tokens, Parser p) {
		boolean done, r = false;
		String token1, token2;
		UnitVar var;
		int nTok = tokens.length;

		done = false;
		switch (nTok) {
			case 1 : // single keyword
				token1 = tokens[0];
				if (token1.equals("feedconditions")) {
					done = true;
					syridor.util.expr.Equations comp = new syridor.util.expr.Equations();
					comp.parse(p);
					feedconditions = comp.getCompiledExpression();
				} else if (token1.equals("interesting")) {
					this.interesting = true;
					done = true;
				} else if (token1.equals("limit")) {
					done = true;
					setLimit();
				} else if (token1.equals("model")) {
					this.modelEquations = new Equations();
					modelEquations.parse(p);
					model = modelEquations.getCompiledExpression();
					done = true;
				} else if (token1.equals("recycletarget") || token1.equals("rt")) {
					this.recycleTarget = true;
					done = true;
				} else if (token1.equals("stats")) {
					done = true;
					printStatistics();
				}
				break;
			case 2 : // keyword with an expression
				token1 = tokens[0];
				token2 = tokens[1];
				if (token1.equals("constraint") || token1.equals("constraints")) {
					done = true;
					this.constraint = new syridor.util.expr.CompiledExpression(token2);
				} else if (token1.equals("feedconditions")) {
					done = true;
					this.feedconditions = new syridor.util.expr.CompiledExpression(token2);
				} else if (token1.equals("model")) {
					done = true;
					this.modelEquations = new syridor.util.expr.Equations(token2);
					this.model = modelEquations.getCompiledExpression();
				} else if (token1.equals("preconditions") || token1.equals("precondition") || token1.equals("pre")) {
					done = true;
					this.preconditions = new syridor.util.expr.CompiledExpression(token2);
				}
				break;
			default : // unit variables or something else
				if (tokens[0].equals("new")) {
					// A "new" line reads type flags, then a description, then the variable's own
					// tokens from the fourth token on.
					int vtype = (int) p.evaluate(tokens[1]);
					String vdesc = tokens[2];
					int ntoks = tokens.length;
					String[] vtokens = new String[ntoks - 3];
					for (int i = 0; i < ntoks - 3; i++) vtokens[i] = tokens[i + 3];
					var = createUnitVar(vdesc, vtype, vtokens, p);
					if (var != null) {
						vartable.addVariable(var);
						newvars.add(var.getName());
					} else {
						p.error("Unable to create new unit variable of desired type.");
					}
					done = true;
				}
				break;
		}

		if (!done) {
			// if token is a unit variable, update
			var = createUnitVar("", 0, tokens, p);
			if (var != null) {
				done = vartable.replaceVariable(var);
				if (!done) p.error("Unit variable not known; use NEW to create new unit variables.");
			}
		}

		// Only lines not handled here are passed on to EGO.
		if (!done) r = super.parseLine(tokens, p);
		return r;
	}

	/**
	 * Hook for units that implement multiple alternatives; does nothing by default.
	 */
	public void prepareForAlternatives() {}

	public void print(PrintWriter w, String prefix) {
		w.printf("%s Unit %s (%s)\n", prefix, name, descvar);
		super.print(w, prefix);
		prefix += "*";

		w.printf("%s General Syridor specific settings\n", prefix);
		w.println("             class: " + getClass().getName());
		w.println("       interesting: " + interesting);
		w.println("             limit: " + limitFlag);
		w.println("    recycle target: " + recycleTarget);
		w.println("            status: " + status);
		printEquations(w, prefix, "constraint", constraint);
		printEquations(w, prefix, "feedconditions", feedconditions);
		printEquations(w, prefix, "preconditions", preconditions);
		printEquations(w, prefix, "post-design model", model);

		vartable.print(w, prefix);
		variables.print(w, prefix, false);
	}

	protected void printEquations(PrintWriter w, String prefix, String ttl, CompiledExpression exp) {
		int lt = ttl.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lt; i++) sb.append(" ");
		w.print(prefix + " " + ttl);
		if (exp != null) {
			w.println();
			exp.print(w, sb + ": ");
		} else {
			w.println(": not defined.");
		}
	}

	public void printStatistics() {
		Settings.output.println("Total of " + instances + " instances of unit models.");
	}

	/**
	 * Select an (externally generated) alternative for this unit. Specs and feed data must be set to define the alternative
	 * completely.
	 */

	public final void selectAlternative(int a) {
		alternative = a;
		Debug.println(-1, this + " alternative = " + a);
		vartable.selectSpecAlternative(a);
		// The selected alternative changes the specifications, so the key must be regenerated.
		encoded = false;
	}

	/**
	 * Set the current UnitModel feed and check that it meets feedconditions. You should set the
	 * unit's specs before calling this method.
	 * 
	 * @param f Stream object containing the feed to assign to the unit.
	 * @return true if the feed is acceptable (assigned, and meets any conditions), false otherwise
	 */

	public final boolean setAndCheckFeed(Stream f) {
		if (UnitModel.debug) Settings.output.println("DDD " + getName() + ".setAndCheckFeed(" + f + ")");
		boolean r = false;
		try {
			r = setFeed(f);
			if (r) {
				if (UnitModel.debug) Settings.output.println("DDD : stream object valid");
				if (feedconditions != null) {
					// Same rounding rule as the preconditions: the feed conditions fail only when
					// the first value rounds to 0, e.g. 0.4 fails and 0.6 passes.
					int bval = (int) (feedconditions.evaluate(this.variables).get(0) + 0.5);
					if (UnitModel.debug) Settings.output.println("DDD : feed conditions evaluates to " + bval);
					if (bval == 0) {
						if (Settings.debug > 1) variables.print();
						r = false;
					}
				}
			}
		} catch (java.lang.ClassCastException e) {
			// A feed of the wrong class issues a warning and yields false rather than throwing.
			feedClassInappropriateWarning.invoke();
		}
		if (r) status = Status.FeedOK;
		return r;
	}

	/**
	 * Set the current UnitModel feed(s) and check that they meet feedconditions. You should set the
	 * unit's specs before calling this method.
	 * <p>
	 * Stream arrays must be in the right order!
	 * 
	 * @param f array of Stream object(s) containing the feed(s) to assign to the unit.
	 * @return true if the feed is acceptable (assigned, and meets any conditions), false otherwise
	 */

	public final boolean setAndCheckFeeds(Stream[] f) {
		if (Settings.debug > 0) {
			Settings.output.print("DDD " + getName() + ".setAndCheckFeeds(");
			String sep = " ";
			for (int i = 0; i < f.length; i++) {
				Settings.output.print(sep + f[i]);
				sep = ", ";
			}
			Settings.output.println(" )");
		}
		boolean r = setFeeds(f);
		if (r && feedconditions != null) {
			int bval = (int) (feedconditions.evaluate(variables).get(0) + 0.5);
			if (bval == 0) {
				if (Settings.debug > 1) variables.print();
				r = false;
			}
		}
		if (r) status = Status.FeedOK;
		return r;
	}

	/**
	 * Set the description.
	 * 
	 * @param description a short description of this UnitModel, e.g. "reactor" or
	 * "XYZ reactor".
	 */
	public final void setDescription(String description) {
		this.descvar = description;
	}

	/**
	 * Set the UnitModel feed. The feed conditions are not checked here; use
	 * setAndCheckFeed for that.
	 * 
	 * @param s Stream object containing the feed to assign to the unit.
	 * @return true if the feed is acceptable (assigned), false otherwise
	 */
	public boolean setFeed(Stream s) {
		boolean r = false;
		// Status stays InvalidFeed here even on success; setAndCheckFeed(s) moves it to FeedOK once
		// the feed conditions hold too, and a later generateDesign moves it on.
		status = Status.InvalidFeed;
		if (s != null) {
			UnitVar[] stream_uv = vartable.getFeedVariables();
			// Only the first feed variable is set; this throws if the unit has no feed variables,
			// and the ClassCastException case is caught by setAndCheckFeed.
			StreamUnitVar suv = (StreamUnitVar) stream_uv[0];
			suv.set(s);
			r = true;
			// The cached selector key depends on the feed key, so it is marked for regeneration.
			feedKey = s.getKey();
			encoded = false;
		}
		return r;
	}

	/**
	 * Store the array of feeds in the feed variables.
	 * Stream arrays must be in the right order!
	 * 
	 * @param feedstreams Stream array with feed streams
	 * @return true if the feeds were assigned, false otherwise
	 */
	public boolean setFeeds(Stream[] feedstreams) {
		boolean r = false;

		// No feed variables and no streams is OK
		UnitVar[] stream_uv = vartable.getFeedVariables();
		// A unit with no feed variables accepts only a null or empty array; any non-empty array
		// falls through and returns false.
		if (stream_uv == null && (feedstreams == null || feedstreams.length == 0)) {
			r = true;

		} else if (stream_uv != null) {
			// Otherwise standard
			int n = stream_uv.length, i;
			// Streams beyond the feed variables (secondary feeds) are mixed into the last feed.
			if (feedstreams.length > n) feedstreams = mixSecondaryFeeds(feedstreams, n);
			// A length mismatch leaves r false and changes nothing; a null array with feed
			// variables present throws NullPointerException here.
			if (feedstreams.length == n) {

				if (n == 1) {
					r = setFeed(feedstreams[0]);

				} else {

					StringBuffer kb = new StringBuffer(n * 20);
					i = 0;

					for (int j = 0; j < n; j++) {
						// Each feed key is joined by "+", with "?" for a null stream; for three
						// feeds A, B, null the key is "A+B+?".
						if (feedstreams[i] != null) {
							kb.append(feedstreams[i].getKey());
						} else {
							kb.append("?");
						}
						((StreamUnitVar) stream_uv[j]).set(feedstreams[i++]);
						// i has already been incremented, so no separator follows the last feed.
						if (i < n) kb.append("+");
					}
					feedKey = kb.toString();
					r = true;
				}
				encoded = false;
			}
		}
		return r;
	}

	/**
	 * The first n streams, the last of them with the streams after it added as phases (as
	 * flowsheet recycles are mixed), or the streams unchanged when they are not PStreams.
	 */
	private static Stream[] mixSecondaryFeeds(Stream[] f, int n) {
		if (!(f[n - 1] instanceof PStream)) return f;
		PStream s = ((PStream) f[n - 1]).copy();
		for (int j = n; j < f.length; j++) {
			if (!(f[j] instanceof PStream)) return f;
			s.add(((PStream) f[j]).coallesce());
		}
		Stream[] g = java.util.Arrays.copyOf(f, n);
		g[n - 1] = s;
		return g;
	}

	/**
	 * Mark the UnitModel as a limiting process.
	 */
	public final void setLimit() {
		limitFlag = true;
	}

	/**
	 * Set the name of the UnitModel. This is an optional string, for use in
	 * selection menus; if multiple instances of a unit type are to be included
	 * in a flowsheet, it is better to name each instance differently rather
	 * than relying on the EGO key alone.
	 * 
	 * @param name the name to assign to the unit, if names are a part of the
	 * design.
	 */
	public final void setName(String name) {
		this.name = name;
		encoded = false;
	}

	public final void setProblem(Base p) {
		problem = p;
	}

	public final void setSolution(Solution s) {
		solution = s;
	}

	/**
	 * Set expression variables
	 */

	private void setVariables() {
		Enumeration v = vartable.getVariables();
		while (v.hasMoreElements()) {
			UnitVar uv = (UnitVar) v.nextElement();
			// Flags 1, 64 and 128 mark the variables copied into the expression variables before a
			// design.
			if (uv.is(1) || uv.is(64) || uv.is(128))
				uv.setExpressionVariable();
		}
	}

	public final void setBooleanVar(String vname, boolean val) {
		BooleanUnitVar uv = (BooleanUnitVar) vartable.getVar(vname);
		uv.set(val);
	}

	public final void setHTRVar(String vname, HTR val) {
		HTRUnitVar uv = (HTRUnitVar) vartable.getVar(vname);
		uv.set(val);
	}

	public final void setIntegerVar(String vname, int val) {
		IntUnitVar uv = (IntUnitVar) vartable.getVar(vname);
		uv.set(val);
		// The expression variable is updated directly here; setRealVar uses setExpressionVariable
		// instead.
		variables.set(vname, val);
	}

	public final void setRealVar(String vname, double val) throws UnitVar.OutOfBoundsException {
		RealUnitVar uv = (RealUnitVar) vartable.getVar(vname);
		uv.set(val);
		uv.setExpressionVariable();
	}

	public final void setRealVar(String vname, double low, double up, int n) {
		RealUnitVar uv = (RealUnitVar) vartable.getVar(vname);
		uv.setRange(low, up);
		uv.setNValues(n);
		try {
			// Setting the value to the lower bound of the range just set should not go out of
			// bounds; if it does, the program quits.
			uv.set(low);
		} catch (UnitVar.OutOfBoundsException exc) {
			Settings.output.println("** This should never happen here: " + exc);
			exc.printStackTrace(Settings.output);
			Input.quit();
		}
		variables.set(vname, low);
	}

	public final void setStreamVar(String vname, Stream val) {
		StreamUnitVar uv = (StreamUnitVar) vartable.getVar(vname);
		uv.set(val);
	}

	public final void setStringVar(String vname, String val) {
		StringUnitVar uv = (StringUnitVar) vartable.getVar(vname);
		uv.set(val);
	}

	public String toString() {
		return name;
	}
}
