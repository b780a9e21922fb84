package syridor.design.ps;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Warning;
import syridor.ui.Parser;
import syridor.util.RealVector;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Equations;
import syridor.util.expr.VariableException;
import syridor.util.expr.Variables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;

/** 
	A heat exchanger transfers heat between a <em>process stream</em> (stream #1) and
	<em>other stream</em> (stream #2), either another process stream (for heat integration)
	or a <em>utility stream</em> (stream #2 is provided by a {@link UtilityInterface} object).  The
	heat exchanger model specifies peripheral stream temperatures and the transfer
	coefficients for each stream; these, together with an expression to calculate the area,
	are used to define the design conditions.  The heat exchanger model is used repeatedly to
	design/evaluate alternatives during superstructure optimization.
	<p>
	The heat exchanger area is calculated by use of an LMTD expression.
	The LMTD model is specified by the following default expressions:
	<ul>
		deltain = abs(T1in-T2out)<br>
		deltaout = abs(T1out-T2in)<br>
		lmtd = deltain<br>
		if deltain != deltaout<br>
		&nbsp; lmtd = (deltain - deltaout)/log(deltain/deltaout)<br>
		endif<br>
		A = Q/U/lmtd<br>
		capcost = 3.39*9000*(A/92.1)^0.65<br>
		if P>10.2<br>
		&nbsp; capcost = (1 + 0.0147*(P-10.2)) * capcost<br>
		endif<br>
		opercost = Cu*Q*hr*hpy
	</ul>
	<p>
	You can specify a different model using the <code>model</code> directive, either
	followed by a name on the same line, or alone on a line followed by the equations.
	<p>
	@see UtilityInterface
 */
public class HeatExchanger extends EGO {
	/** Heat exchanger version information. */
	private static String version = "2014.08.22 19:20:26";

	static {
		// Runs once when the class is loaded, so the version banner is printed once per run, not
		// once per exchanger.
		Settings.output.printf(": [%s] Heat exchanger model\n", version);
	}

	// Internal flags
	
	/** Set to <code>true</code> if the exchanger has been designed. */
	protected boolean designed = false;
	/** Set to <code>true</code> if the exchanger is for heat integration. */
	protected boolean integrated = false;
	
	/** Set of equations defining the LMTD model. */
	protected Equations model;
	/** Process stream 1 pressure. */
	protected double P;
	/** Heat transfer coefficients for process stream (<code>h[0]</code>) and other stream
		(<code>h[1]</code>). */
	protected double[] h = new double[2];
	/** Heat transfer between process streams. */
	protected double Q;

	/** Stream object for process stream 1, may be <code>null</code> if not active. */
	protected Object stream1;
	/** Stream object for process stream 2, may be <code>null</code> if not active. */
	protected Object stream2;

	/** Inlet temperature for process stream 1. */
	protected double Tin1;
	/** Outlet temperature for process stream 1. */
	protected double Tout1;
	/** Inlet temperature for process stream 2. */
	protected double Tin2;
	/** Outlet temperature for process stream 2. */
	protected double Tout2;

	/** The utility associated with the normal stream. */
	protected UtilityInterface util;

	/** All the variables used in the exchanger expressions. */
	protected Variables variables;

	/** The compiled expression defining the model. */
	private transient CompiledExpression compiledModel;

	// Warnings
	
	/** This warning is invoked if there is an arithmetic error in calculating the exchanger area. */
	private static Warning arithmeticErrorWarning = new Warning(
			"Arithmetic error in heat exchanger design.");

	// Format for printing
	
	/** Format to use for areas. */
	protected static final DecimalFormat AFMT = new DecimalFormat("0.#");
	/** Format to use for costs. */
	protected static final DecimalFormat CFMT = new DecimalFormat("0.00E00");

	//
	// Methods
	// 

	/** Initialize a heat exchanger unit. The design attributes are not set at this stage. */
	public HeatExchanger() {
		// The superclass is set up first, then the type tag, then the default model.
		super();
		type = "hex";
		// The default model must exist before initialize() runs, because initialize() compiles
		// whatever model is current.
		init();
		try {
			// initialize() also gives this exchanger its own copy of the global variables, so
			// every later set() call depends on it having succeeded.
			initialize();
		} catch (Exception e) {
			Settings.output.println("Error initializing heat exchanger object during constructor.\n"
				+ "This should never happen. Error message is \n" + e);
			// Any failure is turned into an unchecked exception, so the constructor need not
			// declare Exception.
			throw new IllegalArgumentException("Initialization problems for HeatExchanger");
		}
	}

	@Override
	public Object clone() {
		// The h array and the variables are given to the clone as separate copies, so designing
		// the clone does not overwrite this exchanger's coefficients or results. Fields not reset
		// here keep whatever super.clone() gives them.
		HeatExchanger obj = (HeatExchanger) super.clone();
		obj.h = new double[2];
		obj.h[0] = h[0];
		obj.h[1] = h[1];
		obj.variables = variables != null ? variables.copy() : null;
		// The utility is cleared, so a clone must be given its other stream again before design().
		obj.util = null;
		return obj;
	}

	/** Design the heat exchanger. Calculates the exchange area using the current properties,
		use {@link #evaluate()} to return the objectives and constraints. */
	public void design() {
		// Evaluate heat transfer coefficients
		variables.set("htc", h);
		// Combines the two film coefficients as resistances in series. For example, h = {1, 0.5}
		// gives U = 1/(1 + 2) = 0.333 kW/m^2/K.
		variables.set("U", 1/(1/h[0] + 1/h[1]));
		// The equations cannot read a boolean, so the flag is passed as 1.0 or 0.0.
		variables.set("integrated", integrated ? 1.0 : 0.0);
		if (util != null) {
			variables.set("Cu", util.getCost());
			// The utility may add its own variables. This must happen before the model is
			// evaluated so the equations can read them.
			util.evaluate(variables);
		} else
			variables.set("Cu", 0.0);

		// Evaluate LMTD model
		try {
			// The model writes its results (A, lmtd, capcost, opercost and so on) back into
			// variables. designed is set only if evaluation finishes.
			compiledModel.evaluate(variables);
			designed = true;
		} catch (ArithmeticException e) {
			// The warning is raised and the exception is thrown again. In that case designed is
			// not set by this call.
			arithmeticErrorWarning.invoke();
			throw e;
		}
	}

	/** Returns the objectives and constraints for an exchanger. An area variable should exist
		in the <code>variables</code> member. The {@link #design()} method should have been
		called just before this one is. */
	public double[] evaluate() {
		assert designed : "Heat exchanger not designed so cannot evaluate.";
		// There is one slot per criteria variable. A variable this exchanger never defined stays
		// 0.0 in vals.
		double[] vals = new double[Data.criteria.nVars()];
		for (int j=0; j<vals.length; j++) {
			String varName = Data.criteria.getVar(j);
			// Only the first element of each variable's vector is used.
			if (variables.isDefined(varName))
				vals[j] = variables.get(varName).get(0);
		}
		return Data.criteria.evaluate(vals);
	}

	/** Returns the process stream design duty [kW] for the exchanger. */
	public final double getDuty() { return Q; }

	/** Returns the object associated with the first process stream. */
	public final Object getStream1() { return stream1; }
	/** Returns the object associated with the second process stream. */
	public final Object getStream2() { return stream2; }

	/** Returns the incoming temperature for the first stream [K]. */
	public final double getTin1() { return Tin1; }
	/** Returns the outgoing temperature for the first stream [K]. */
	public final double getTout1() { return Tout1; }
	/** Returns the incoming temperature for the second stream [K]. */
	public final double getTin2() { return Tin2; }
	/** Returns the outgoing temperature for the second stream [K]. */
	public final double getTout2() { return Tout2; }

	/** Returns the utility assigned to the exchanger. The method will return
		<code>null</code> if there is no such utility defined. */
	public UtilityInterface getUtility() { return util; }

	/** Returns the {@link RealVector} value of the named variable. This retrieves the value of a
		variable used in the exchanger models. */
	public RealVector getVariable(String varName) {
		// An unknown name is an error, not a default value, so callers cannot mistake a missing
		// result for zero.
		if (variables.isDefined(varName))
			return variables.get(varName);
		throw new IllegalArgumentException("Attempting to retrieve unknown variable "
			+ varName + " in HeatExchanger model " + this);
	}

	/** Intialize default model and variables if need be. */
	protected void init() {
		// This is the default LMTD model. For example, deltain = 40 and deltaout = 20 give lmtd =
		// 20/ln 2 ≈ 28.85. Then Q = 577 and U = 0.5 give A ≈ 40 m^2. Equal differences give their
		// limit, lmtd = deltain.
		setName("LMTD");
		model = new Equations(new String[] {
			"deltain = abs(T1in-T2out)",
			"deltaout = abs(T1out-T2in)",
			"lmtd = deltain",
			"if deltain != deltaout",
			"  lmtd = (deltain - deltaout)/log(deltain/deltaout)",
			"endif",
			"A = Q/U/lmtd",
			"capcost = 3.39*9000*(A/92.1)^0.65",
			"if P>10.2",
			"  capcost = (1 + 0.0147*(P-10.2)) * capcost",
			"endif",
			"opercost = Cu*Q*hr*hpy"});
	}


	/** Initialize transient variables in an expression evaluator. */
	@Override
	public void initialize() throws Exception {
		// compiledModel is rebuilt here and when parseLine() replaces the model.
		compiledModel = model.getCompiledExpression();
		// The globals are copied once, so the values set for one exchanger do not leak into the
		// globals or into other exchangers, and a later call keeps the design values.
		if (variables == null) variables = Parser.getGlobalVariables().copy();
		// Defaults of the globals the default model reads, when the input sets none: seconds per
		// hour and operating hours per year.
		if (!variables.isDefined("hr")) variables.set("hr", 3600.0);
		if (!variables.isDefined("hpy")) variables.set("hpy", 8000.0);
		try {
			// These names are defined on the fresh copy so the setters and the model can refer to
			// them.
			variables.define("A", "Area of exchanger [m^2]");
			variables.define("Cu", "Cost of utility [$/kJ]");
			variables.define("htc", "Individual stream heat transfer coefficients [kW/m^2/K]");
			variables.define("integrated", "Set to 1 if exchanger is for process integration, 0 otherwise");
			variables.define("P", "Pressure of stream 1 [atm]");
			variables.define("Q", "Amount of heating/cooling [kW]");
			variables.define("T1in", "Inlet temperature for stream 1");
			variables.define("T1out", "Outlet temperature for stream 1");
			variables.define("T2in", "Inlet temperature for stream 2");
			variables.define("T2out", "Outlet temperature for stream 2");
			variables.define("U", "Overall heat transfer coefficient [kW/m^2/K]");
		} catch (VariableException e) {
			// The error is reported here and then thrown again, so the caller still sees it.
			Settings.output.println("** Error initializing heat exchanger expression variables:\n" + e);
			throw e;
		}
	}

	/** Evaluates a single line of input. Tries to interpret the line as a
		<code>model</code> directive, or a default directive.
		@param token List of tokens on this line.
		@param p The parser to use for parsing the equation file.
	 * @return	<code>true</code> to stop parsing, <code>false</code> otherwise (normally).
	 */
	@Override
	protected boolean parseLine(String[] token, Parser p) {
		boolean parsed = true;
		switch(token.length) {

			// Process "model"
			case 1:
				// A bare "model" means the equations follow on the next lines, and they are read
				// from the same parser.
				if (token[0].equals("model")) {
					model = new Equations();
					model.parse(p);
				} else
					parsed = false;
				break;

			// Process "model name"
			case 2:
				// The form "model name" builds the equations from the given name instead.
				String key = token[0], value = token[1];
				if (key.equals("model")) {
					model = new Equations(value);
				} else
					parsed = false;
				break;

			// No idea
			default:
				// Every other line length is left to the superclass.
				parsed = false;
				break;
		}

		// A new model is compiled at once, so that a design later in the same block uses it.
		if (parsed)
			try {
				compiledModel = model.getCompiledExpression();
			} catch (IllegalArgumentException e) {
				p.error(e.getMessage());
			}

		// Try superclass
		return parsed ? false : super.parseLine(token, p);
	}

	/** Print information neatly on an output stream.
	 * @param wr Print writer to receive output.
	 * @param pfx Prefix to indent by.
		 */
	@Override
	public void print(PrintWriter wr, String pfx) {
		// The utility block is printed only when a utility is assigned.
		if (util != null) {
			wr.println(pfx + "* Utility");
			util.print(wr, pfx);
		}
		wr.println(pfx + "* Streams");
		wr.println("Process stream 1: T from "
			+ Settings.Tformat.format(Tin1) + " to " + Settings.Tformat.format(Tout1));
		wr.println("Process stream 2: T from "
			+ Settings.Tformat.format(Tin2) + " to " + Settings.Tformat.format(Tout2));
		wr.println("Duty " + Settings.Qformat.format(Q) + " kW and pressure "
			+ Settings.Pformat.format(P) + " atm.");
		wr.println("Heat transfer coefficients: " + h[0] + " & " + h[1] + " kW/m^2/K");
		wr.println(pfx + "* Model");
		model.print(wr, pfx + "*");
		variables.print(wr, pfx + "*", false);
	}

	/** Reads an object from persistent store. We read the object fields then reinitialize
		the transient expression evaluators.
		@param in The stream to read from.
		@exception IOException Low-level file input error, or the model cannot be rebuilt.
		@exception ClassNotFoundException Only here because of higher superclass.*/
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {

		// Defaults
		in.defaultReadObject();

		// Rebuild transients
		try {
			// The transient compiledModel is null after deserialization, so it is rebuilt here.
			// The variable values read from the stream are kept.
			initialize();
		} catch(Exception e) {
			System.err.println("Exception when reading object from persistent store.\n"
				+ "This should never happen. Error message is:\n"
				+ e + "Contact the Syridor support person.");
			throw new IOException(e);
		}
	}

	/** Resets this exchanger to its pre-design state. This removes any streams assigned to it
		and unflags it as having been designed. */
	public void reset() {
		// reset() leaves the temperatures, the coefficients, P and the variables unchanged.
		// Earlier design results stay in variables until the next design().
		designed = false;
		integrated = false;
		Q = 0;
		stream1 = null;
		stream2 = null;
		util = null;
	}

	/** Don't use this one, capital cost is calculated by an equation file now. */
	public void setCapitalCost(double value) {
		throw new IllegalArgumentException("Ooops, setCapitalCost method no longer makes sense.");
	}

	/** Identifiy the utility used by stream 2. This causes the LMTD exchanger model to be
		used.
		@param u The utility object.*/
	public void setOtherStream(UtilityInterface u) {
		// Stream 2's temperatures and film coefficient come from the utility. stream2 itself is
		// not changed.
		Tin2 = u.getTin();
		Tout2 = u.getTout();
		variables.set("T2in", Tin2);
		variables.set("T2out", Tout2);
		util = u;
		h[1] = u.getTransferCoefficient();
		// A utility exchanger is not heat integration, which also affects the "integrated" value
		// passed to the model.
		integrated = false;
	}

	/** Identifies the external conditions for stream 2. This causes the LMTD exchange
		model to be used. This is for when stream 2 is another process stream
		(i.e., we are doing process integration).
		@param tin Inlet temperature [K].
		@param tout Outlet temperature [K].
		@param h2 Downstream film coefficient [kW/m²/K].*/
	public void setOtherStream(double tin, double tout, double h2) {
		// This overload leaves util as it is. Only the integrated flag marks this as
		// process-to-process exchange.
		Tin2 = tin;
		Tout2 = tout;
		variables.set("T2in", Tin2);
		variables.set("T2out", Tout2);
		h[1] = h2;
		integrated = true;
	}

	/** Identifies the external conditions for stream 2. This causes the LMTD exchange
		model to be used. This is for when stream 2 is another process stream
		(i.e., we are doing process integration).
		@param s2 The stream object for stream 2.
		@param tin Inlet temperature [K].
		@param tout Outlet temperature [K].
		@param h2 Downstream film coefficient [kW/m²/K].*/
	public void setOtherStream(Object s2, double tin, double tout, double h2) {
		// The stream object is recorded first, then the conditions are set through the shared
		// overload.
		stream2 = s2;
		setOtherStream(tin, tout, h2);
	}

	/** Identifies the internal conditions for process stream 1. Also identifies the pressure
		which is important in capital cost calculations.
		@param tin Inlet temperature [K].
		@param tout Outlet temperature [K].
		@param h1 Upstream film coefficient [kW/m²/K].
		@param pressure Pressure [atm].
		@param duty Amount of heating/cooling [kW].*/
	public void setProcessStream(double tin, double tout, double h1, double pressure, double duty) {
		// The fields are updated before the variables. If a set() call fails, the fields already
		// hold the new values.
		Tin1 = tin;
		Tout1 = tout;
		h[0] = h1;
		P = pressure;
		Q = duty;
		try {
			variables.set("T1in", tin);
			variables.set("T1out", tout);
			variables.set("P", pressure);
			variables.set("Q", duty);
		} catch(VariableException e) {
			Settings.output.println("Error setting process stream variables:\n" + e);
			variables.print(Settings.output, "", true);
			throw e;
		}
		// The type tag changes only when every variable was set, because a failed set() throws
		// before this line.
		type = "exchanger";
	}

	/** Identifies the internal conditions for process stream 1. Also identifies the pressure
		which is important in capital cost calculations.
		@param s1 The stream object for stream 1.
		@param tin Inlet temperature [K].
		@param tout Outlet temperature [K].
		@param h1 Upstream film coefficient [kW/m²/K].
		@param pressure Pressure [atm].
		@param duty Amount of heating/cooling [kW].*/
	public void setProcessStream(Object s1, double tin, double tout, double h1, double pressure, double duty) {
		stream1 = s1;
		setProcessStream(tin, tout, h1, pressure, duty);
	}

	/** Sets a particular variable in the design variables collection.
		@param name Name of the variable to set.
		@param value Scalar value of the variable. */
	public void setVariable(String name, double value) { variables.set(name, value); }

	/** Show information about the exchanger on an output stream. We print the
		name and model of the exchanger.
		@param wr Print writer to receive output.
		@param pfx Prefix string identifying any current stream tree depth. */
	@Override
	public void show(PrintWriter wr, String pfx) {
		wr.println("Model equations for " + getName() + " are:");
		model.print(wr, pfx + "| ");
	}

	/** Return a printable string that includes the inlet and outlet temperature data. */
	@Override
	public String toString() {
		StringBuilder msg = new StringBuilder(getName());
		// A result that has not been evaluated yet counts as 0.
		double A = variables.isDefined("A") ? variables.get("A").get(0) : 0;
		double capcost = variables.isDefined("capcost") ? variables.get("capcost").get(0) : 0;
		double opercost = variables.isDefined("opercost") ? variables.get("opercost").get(0) : 0;
		// Details are added only once a positive area exists, so an undesigned exchanger shows
		// just its name.
		if (A > 0)
			msg.append(' ').append(AFMT.format(A)).append(" m^2, ").append(Settings.Qformat.format(Q))
				.append(" kW, ")
				.append(Settings.Tformat.format(Tin1)).append("->")
				.append(Settings.Tformat.format(Tout1)).append(" & ")
				.append(Settings.Tformat.format(Tin2)).append("->")
				.append(Settings.Tformat.format(Tout2)).append(": cc=")
				.append(CFMT.format(capcost)).append(" oc=").append(CFMT.format(opercost));
		return msg.toString();
	}
}
