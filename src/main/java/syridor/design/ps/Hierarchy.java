package syridor.design.ps;

import syridor.base.EGO;
import syridor.ui.Parser;

/** A <code>Hierarchy</code> represents the hierarchical relationships defining when to use more expensive
	approximation models instead of less expensive ones. The class also defines the status values represented
	by various kinds of breakdowns in the sequential screening process. */
public class Hierarchy extends EGO {

	/** So far so good. */
	public final static int PRODUCT = 0;
	/** All stream, but one of them, must be analyzed. */
	public final static int ALLBUTONE = 1;
	/** At least one stream must be analyzed. */
	public final static int ATLEASTONE = 2;
	/** No suitable utilities. */
	public final static int NOUTIL = 3;
	/** No suitable technologies. */
	public final static int NOTECH = 4;
	/** No solution found. */
	public final static int NOSOLUTION = 5;
	/** Unit not used. */
	public final static int UNITNOTUSED = 6;
	/** Not feasible because of a specific constraint. */
	public final static int CONSTRAINT = 7;

	/** The number of different status levels. */
	private final static int NSTATUSLEVELS = 8;

	/** Values associated with each status level. */
	private int[] statusvalues = new int[NSTATUSLEVELS];

	//
	// Methods
	//

	/** Initialize defaults. */
	public Hierarchy() {
		// The values set here are not the same as the constant indices. CONSTRAINT (index 7) gets
		// 4, and NOTECH, NOSOLUTION and UNITNOTUSED each move up one place, so callers must
		// compare through getStatusValue().
		setStatusValue(PRODUCT, 0);
		setStatusValue(ALLBUTONE, 1);
		setStatusValue(ATLEASTONE, 2);
		setStatusValue(NOUTIL, 3);
		setStatusValue(CONSTRAINT, 4);
		setStatusValue(NOTECH, 5);
		setStatusValue(NOSOLUTION, 6);
		setStatusValue(UNITNOTUSED, 7);
	}

	/** Gets the hierarchical value associated with a particular status level.
		@param which Level to get, one of e.g. {@link #NOTECH}.
		@return The hierarchy level. */
	public int getStatusValue(int which) { return statusvalues[which]; }

	/** Evaluates a single line of input. Tries to interpret the line as a hierarchy
		directive. The allowed directives are:
		<ul class="code">
		notech value
		noutil value
		product value
		unitnotused value
		constraint value
		</ul>
		@param token List of tokens on this line.
		@param p The parser used to evaluate the values.
		@return	<code>true</code> to stop parsing, <code>false</code> otherwise (normally).
	 */
	@Override
	protected boolean parseLine(String[] token, Parser p) {
		// Only five levels can be changed from input. ALLBUTONE, ATLEASTONE and NOSOLUTION always
		// keep their constructor values.
		boolean parsed = true;
		switch(token.length) {

			// Process "directive value"
			case 2:
				String key = token[0], value = token[1];
				// The value is evaluated as an expression and then cast to int, which truncates
				// it: 2.7 becomes 2.
				if (key.equals("constraint"))
					setStatusValue(CONSTRAINT, (int) p.evaluate(value));
				else if (key.equals("notech"))
					setStatusValue(NOTECH, (int) p.evaluate(value));
				else if (key.equals("noutil"))
					setStatusValue(NOUTIL, (int) p.evaluate(value));
				else if (key.equals("product"))
					setStatusValue(PRODUCT, (int) p.evaluate(value));
				else if (key.equals("unitnotused"))
					setStatusValue(UNITNOTUSED, (int) p.evaluate(value));
				else
					parsed = false;
				break;
	
			// No idea
			default:
				// Lines that are not of the form "directive value" are left to the superclass.
				parsed = false;
				break;
		}

		// Try superclass
		return parsed ? false : super.parseLine(token, p);
	}

	/** Sets the hierarchical value associated with a particular status level.
		@param which Level to set, one of e.g. {@link #NOTECH}.
		@param level The hierarchy level. */
	public void setStatusValue(int which, int level) { statusvalues[which] = level; }

	@Override
	public String toString() {
		// Only the five configurable levels are shown. With the defaults this gives "P:0 C:4 NU:3
		// NT:5 UNU:7".
		StringBuilder s = new StringBuilder("P:");
		s.append(statusvalues[PRODUCT]);
		s.append(" C:");
		s.append(statusvalues[CONSTRAINT]);
		s.append(" NU:");
		s.append(statusvalues[NOUTIL]);
		s.append(" NT:");
		s.append(statusvalues[NOTECH]);
		s.append(" UNU:");
		s.append(statusvalues[UNITNOTUSED]);
		return s.toString();
	}
}
