package syridor.util.opt;

import syridor.base.Settings;
import syridor.base.Warning;
import syridor.design.ps.Debug;
import syridor.util.Misc;

import java.io.PrintWriter;
import java.util.LinkedList;

/**
 * Hybrid optimizer, applying a sequence of optimizers in turn.
 */
public class Hybrid extends OptimizerImplementation {

	/**
	 * Debug flag. If true, the optimizer will give intermediate result strings.
	 * Set to false for normal operation.
	 */
	public static boolean debug = false;

	private static int dl = 5;

	private static String version = "2009.04.21 16:03:29";
	private static Warning  convergenceWarning;

	private int        maximumIterations = 10;

	private LinkedList<Optimizer>    optimizers   = new LinkedList<Optimizer>();

	static {
		Settings.output.printf(": [%s] Hybrid Optimization framework\n", 
				version);
		convergenceWarning 
			= new Warning("Hybrid optimiser failed to converge.");
	}
	
	/**
	 * Add an optimizer to those (sequentially) applied.
	 * @param opt an {@link Optimizer} to be applied to the objective function 
	 * of the entire set of optimizers 
	 */
	public void add(Optimizer opt) {
		this.optimizers.add(opt);
		if ( f != null ) opt.setObjectiveFunction ( f );
	}

	/**
	 * Implementation of clone for the base class.
	 * @return clone
	 */
	public Optimizer createNew() {
		// The copy gets its own list of newly created optimizers, so the clones never share
		// sub-optimizer state with the original.
		final Hybrid h = (Hybrid) super.createNew();
		h.optimizers = new LinkedList<Optimizer>();
		for ( Optimizer o : optimizers )
			h.optimizers.add(o.createNew());
		return h;
	}

	/**
	 * Check validity of problem formulation; when no initial guess is set,
	 * take the lower bounds as the initial guess.
	 */
	public void initialize() throws Exception {
		super.initialize();
		// initialize the first x to the lower bounds if not already done
		if ( initialGuess == null && lower != null ) {
			initialGuess = new Variables(lower);
			if ( debug ) Settings.output.printf("DDD Hybrid: Initializing with lower bounds = %s\n",
					initialGuess);
		}
		
	}

	public void print ( PrintWriter ps, String prefix ) {
		super.print(ps, prefix);
		ps.println(prefix + "Optimizers used:");
		for ( Optimizer o : optimizers )
			ps.println(prefix + " " + o);
	}

	/**
	 * Set maximum number of cycles in optimization
	 * @param maxCycles maximum number of cycles
	 */
	public void setMaximumIterations( int maxCycles ) {
		this.maximumIterations = maxCycles;		
	}

	/**
	 * Overrides default {@link #setObjectiveFunction(ObjectiveFunction)};
	 * @param f ObjectiveFunction to use
	 */
	public void setObjectiveFunction ( ObjectiveFunction f ) {
		super.setObjectiveFunction ( f );
		// assign the same objective function
		// to the optimizers to be applied
		for ( Optimizer o : optimizers )
			o.setObjectiveFunction ( f );
	}

	/**
	 * Optimize by sequential application of a set of optimizers.
	 * @return the solution.
	 */
	public Variables solve()
	throws Infeasibility, Optimizer.ConvergenceException {

		Debug.println(dl, "Hybrid.solve(): start");
		if ( !initialized ) 
		try { initialize(); }
		catch ( Exception e ) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		if ( initialGuess == null ) {
			Debug.printf(dl, "Using lower bounds (%s) for initial guess\n",
					f.getLowerBounds());
			initialGuess = f.getLowerBounds();
		} else
			Debug.printf(dl, "Starting with initial guess %s\n",
					initialGuess);
		Debug.printf(dl, "Hybrid.solve(): initialized, initialguess = %s\n", initialGuess);

		Variables x = new Variables(initialGuess);

		double fBest, fprevious;
		try {
			fBest = f.evaluate(x)[getCriterion()];
		} catch ( Infeasibility i ) { fBest = 1.E20; }

		int cycle = 0;
		do {
			Variables previous = x;

			fprevious = fBest;
			if ( debug ) 
						Settings.output.printf(
					"DDD Hybrid: Iteration %d starting with f(%s) = %e\n",
					cycle+1, previous, fBest); 

			// apply each optimizer in turn
			for ( Optimizer opt : optimizers ) {
				if ( debug ) 
					Settings.output.printf("DDD Hybrid: Applying %s to %s\n", opt, x);

				// Each optimizer starts from the best point so far, so improvements feed forward
				// through the chain within a cycle.
				opt.initialize(x);
				try {
					Variables solution = opt.solve();
					double fTry = f.evaluate(solution)[getCriterion()];

						if ( debug )
										Settings.output.printf("DDD Hybrid: ... gives f(%s) = %e\n",
										solution, fTry); 

					// set x to the best so far
					if ( fTry < fBest  ) {
						fBest = fTry;
						x = solution;
					}
				} catch ( Infeasibility i ) {
					if ( debug ) 
						Settings.output.printf
						("DDD Hybrid: ... optimizer or objective function was infeasible.\n");
				} catch ( Exception e ) {
					if ( debug ) Settings.output.printf(
							"DDD Hybrid: Optimizer %s threw exception %s\n", opt, e);
				}
				// above, falling out for unacceptable results,
				// maintain best found through all the iterations.
				if ( debug ) 
				    	    Settings.output.printf
				    ("DDD Hybrid: ... current best is f(%s) = %e\n", x, fBest);

			} 

					if ( debug ) {
						Settings.output.printf
						("DDD Hybrid: Iteration %d end with f(%s) = %e\n",
						cycle+1, x, fBest); 
					}
		} while ( Misc.relativeDifference(fprevious, fBest) > 1e-8
				&& cycle++ < maximumIterations );

		if ( cycle >= maximumIterations ) 
			convergenceWarning.invoke();

		// The result is a copy, so callers cannot alter the stored solution through x.
		this.solution = new Variables(x);
		if ( debug ) {
						Settings.output.printf("DDD Hybrid: returning solution=%s\n", solution);
		}
		return solution;
	}

	protected void usage() {
		super.usage();
		Settings.output.println ("\nSpecific to the util.opt.Optimizer class:");
		Settings.output.println (" add optimizer -- Add an optimizer to list of those to apply");
	}

	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append ( "Hybrid(" );
		String s = "";
		for ( Optimizer o : optimizers ) {
			b.append(s + o);
			s = ", ";
		}
		b.append(")");
		return b.toString();
	}
}
