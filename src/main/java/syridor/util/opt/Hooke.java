package syridor.util.opt;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Warning;
import syridor.design.ps.Debug;

import java.io.PrintWriter;

public class Hooke extends OptimizerImplementation {

	private static int dl = 5;
	private static String version = "2009.04.14 23:37:18";
	private static Warning  convergenceFailure;

	private double       epsilon     =   1.e-6;
	private int          itermax     = 500;
	private double       rho         = 0.5;

	// try a step along each coordinate, keep the improving ones,
	// copy them to point[ ] and return the best value found
	private double best_nearby(double delta[], double point[], 
			double prevbest, int nvars) {
		double minf, ftmp;
		int i;
		var z = new double[nvars];

		minf = prevbest;

		for (i = 0; i < nvars; i++)
			z[i] = point[i];
		for (i = 0; i < nvars; i++) {
			/* See if one step to the right is profitable */
			z[i] = point[i] + delta[i];
			ftmp = fun (z, nvars);
			if (ftmp < minf)
				minf = ftmp;
			else {
				/* See if one step to the left is profitable */
				delta[i] = 0.0 - delta[i];
				z[i] = point[i] + delta[i];
				ftmp = fun (z, nvars);
				if (ftmp < minf)
					minf = ftmp;
				else {
					/* Restore to previous value if both steps failed  */
					z[i] = point[i];
				}
			}
		}
		for (i = 0; i < nvars; i++)
			point[i] = z[i];

		return (minf);
	}

	/**
	 * Utility to convert a value to the absolute
	 * value of that value
	 * @param x input value
	 * @return absolute value of x.
	 */
	public static final double fabs(double x)
	{
		return Math.abs(x);
	}

	// Evaluates the selected criterion of the objective function at p;
	// infeasible points give 1e20
	public double fun(double p[], int n) {
		// Locking x serializes calls, because the shared Variables holder is overwritten with each
		// trial point.
		synchronized(x) {
			x.x = p;
			try {
				var value = f.evaluate(x)[getCriterion()];
				Debug.printf(dl, "f(%s) = %f\n", x, value);
				return value;
			} catch (Infeasibility i) {
			Debug.printf(dl, "f(%s) = infeasible\n", x);
			// Infeasible points get a value of 1e20 so that they never win a comparison with a
			// feasible one.
			return 1.e20;
		}}
	}
	
	private Variables x = new Variables(null, null);

	/* Constants */
	public final static int NVARS = 250;
	public final static double RHO_BEGIN = 0.5;
	public final static double EPSMIN = 1.e-6;
	public final static int IMAX = 5000;

	static {
		Settings.output.printf(": [%s] Hooke & Jeeves direct search optimiser\n", 
				version);
		convergenceFailure 
		= new Warning("Hooke & Jeeves method failed to converge.");
	}

	/*
	 * Execute a simple version of Hooke's direct search.
	 *
	 * @param nvars the number of parameters
	 * @param p the input values to be optimized
	 * @param best_point the found minimum
	 * @return number of iterations used
	 */
	public int hooke(int nvars, double[] p, double[] best_point) {		
		double[] delta = new double[nvars];
		double[] best_pt = new double[nvars];
		double[] xx = new double[nvars];

		for (int i = 0; i < nvars; i++) {
			xx[i] = best_pt[i] = p[i];
			// Initial steps are rho times each coordinate, falling back to rho for a zero
			// coordinate so no step is ever zero.
			delta[i] = fabs (p[i] * rho);
			if (delta[i] == 0.0)
				delta[i] = rho;
		}

		int steps = 0;
		double rho_test, fbefore;
		double rho_curr = rho;
		int jj = 0; // number of iterations

		double fbest = fun (xx, nvars);
		double initial = fbest;
		while (jj < itermax && rho_curr > epsilon) {
			jj++;
			steps++;
			Debug.printf(dl, "hooke: at start of iteration %d f(%s) =  %.4e\n", 
					jj, new Variables(best_pt), fbest);
			for (int i = 0; i < nvars; i++)
				xx[i] = best_pt[i];
			fbefore = fbest;

			/* Find best new point, one coord at a time */
			fbest = best_nearby (delta, xx, fbefore, nvars);

			/* Now compute sequences of "pattern" moves */
			int keep = itermax;
			boolean newbest = true;
			// keep bounds the pattern moves within one iteration to itermax, so the pattern phase
			// cannot loop forever.
			while ( keep-- > 0 && fbest < fbefore && newbest) {
				steps = 0;
				for (int i = 0; i < nvars; i++) {
					/* Speculative move in same direction opposite the last one */
					if (xx[i] <= best_pt[i]) {
						delta[i] = 0.0 - fabs (delta[i]);
					} else
						delta[i] = fabs (delta[i]);
					/* New starting pattern point */
					double tmp = best_pt[i];
					best_pt[i] = xx[i];
					// The pattern move extrapolates: new point = 2*xx - old best, e.g. old 1, new
					// 1.5 gives a trial at 2.
					xx[i] = xx[i] + xx[i] - tmp;
				}
				/* Now evaluate new trial point */
				fbefore = fbest;
				fbest = best_nearby (delta, xx, fbefore, nvars);
				if (fbest >= fbefore) break;
				
				/* Continue the pattern moves only if the point moved
				   noticeably in some coordinate. */
				newbest = false;
				for (int i = 0; i < nvars; i++) {
					// found improvement in coordinate i?
					newbest = true;
					if (fabs (xx[i] - best_pt[i]) > 
									0.5*fabs (delta[i]))
						break;
					else	newbest = false;
				}
			}
			
			// Exhausting keep means the pattern phase never settled, so a convergence warning is
			// raised and the search stops.
			if ( keep <= 0 ) {
				convergenceFailure.invoke();
				break;
			}

			rho_test = rho_curr;
			// Only when no improvement was found does the step shrink by rho, e.g. 0.5 to 0.25;
			// the loop ends once it falls to epsilon.
			if ((rho_test >= epsilon) && (fbest >= fbefore)) {
				rho_curr = rho_curr * rho;
				for (int i = 0; i < nvars; i++)
					delta[i] = rho_curr;
			}
		}

		for (int i = 0; i < nvars; i++) {
			best_point[i] = best_pt[i];
		}

		return jj;
	}

	public void print(PrintWriter ps, String prefix) {
		super.print(ps, prefix);
		ps.printf("%s Hooke & Jeeves parameters:\n", prefix);
		ps.printf("%s   %20s = %f\n", prefix, "epsilon", epsilon);
		ps.printf("%s   %20s = %d\n", prefix, "itermax", itermax);
		ps.printf("%s   %20s = %f\n", prefix, "rho", rho);
	}
	
	public void setEpsilon(double epsilon) {
		this.epsilon = epsilon;
	}

	public void setMaximumIterations(int maxIt) {
		this.itermax = maxIt;
	}

	public void setRho(double rho) {
		this.rho = rho;
	}

	public Variables solve() {
		if ( !initialized ) {
			try {
				initialize();
			} catch ( Exception e) {
				Settings.output.println
				("Hooke.solve() initialization failed: "+e);
				throw new IllegalArgumentException("Unable to apply Hooke & Jeeves method");
			}
		}

		if ( initialGuess==null ) {
			Debug.printf(dl, "Hooke.solve(): Using lower bounds (%s) for initial guess\n", 
					f.getLowerBounds());
			initialGuess = f.getLowerBounds();
		} else
			Debug.printf(dl, "Hooke.solve(): Starting with initial guess %s\n",
					initialGuess);

		final double[] startpt = initialGuess.x;
		final int nvars = startpt.length;
		final double[] endpt = new double[nvars];
		// hooke reads the start point and writes the result into endpt, returning the outer
		// iteration count.
		int numberOfIterations = hooke(nvars, startpt, endpt);

		Debug.printf(dl, "hooke(%s) used %d iterations\n",
				initialGuess, numberOfIterations);
		return new Variables(endpt);
	}

	public String toString() {
		return "Hooke "+super.toString();
	}

	/* Test program */
	public static void main(String[] Args) {
		var startpt = new double[]{-1.2, 1.0};
		var endpt = new double[startpt.length];
		int nvars = startpt.length;

		/* The function starting point. Modify this
		   statement to match the function being minimized.    */
		startpt[0] = -1.2;
		startpt[1] = 1.0;
		ObjectiveFunction f = new test();
				Hooke opt = new Hooke();
				opt.setMaximumIterations(IMAX);
				opt.setObjectiveFunction(f);
				opt.setRho(RHO_BEGIN);
				opt.setEpsilon(EPSMIN);
				opt.setInitialGuess(new Variables(startpt));
				var x = opt.solve();
				try {
					var v = f.evaluate(x);
					Settings.output.printf("Optimum: f(%s) = %f\n",
							x, v[0]);
				} catch ( Infeasibility i ) {
					Settings.output.println("Optimum now found: " + i);
				}
	}
		
	private static class test extends EGO implements ObjectiveFunction {

		private Variables        last;

		public Object clone() {
			return super.clone();
		}

		public double[] evaluate(Variables q) throws Infeasibility {
			last = new Variables(q);
			double[] x = q.x;
			return new double[] { 100.0 * (x[1] - x[0] * x[0]) * (x[1] - x[0] * x[0])
					+ (1.0 - x[0]) * (1.0 - x[0]) };
		}

		public Variables getCurrentPoint() { 
			return last;
		}

		public Variables getLowerBounds() { 
			return new Variables(new double[]{-1.E20});
		}

		public Variables getUpperBounds() { 
			return new Variables(new double[]{1.E20});
		}
		
		public int getNF() { return 1; }
	}

}
