package syridor.util.opt;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Statistic;
import syridor.design.ps.Debug;
import syridor.util.DoubleArray;
import syridor.util.Misc;
import syridor.util.Viewer;

import java.io.PrintWriter;

/**
 * Generic Simulated Annealing framework.
 *
 * Can be used to solve general combinatorial problems, 
 * given a problem definition conforming to the {@link Solution}
 * interface.
 */
public class GenericSA extends EGO {
	
	/**
	 * Debugging level for GenericSA class
	 */
	private static int dl = 5;

	private static String version 
	= "2010.03.03 14:19:28";
	private Solution best;
	/** cooling factor */
	private double     coolingFactor   = 0.98;
	private int        criterion;
	/** current fitness */
	private double []  currentValue;
	private double     initialTemperature;
	/** max # of accepted reconfigurations per temperature */
	private int        maxAccepts      = 10;
	/** max # of reconfigurations evaluations */
	private int        maxFunctionEvaluations = 10000;
	/** max # of reconfigurations per iteration */
	private int        maxIterations   = 100;
	private int        outputLevel     = 0;
	private Solution   solution        = null;
	private double     temperature;
	private Viewer     viewer;

	static {
		Settings.output.printf(": [%s] GenericSA simulated annealing framework\n", 
				version);
		Settings.output.println("HEN new Simulated Annealing procedure");
	}

	/**
	 * Metropolis rule: a worsening of diff is accepted with probability exp(-diff/T), e.g. diff=1
	 * at T=2 gives about 0.61, while at T=0.5 it gives about 0.14, so uphill moves grow rarer as
	 * the temperature falls.
	 */
	private boolean acceptUphill(double diff) {
		double r = Math.random();
		Debug.printf(dl, "SA.acceptUphill: diff=%g exp(-diff/T)=%g r=%g\n",
				diff, Math.exp(-diff/temperature), r);
		return r < Math.exp(-diff/temperature);
	}

	/**
	 * Initialize the optimizer.  
	 * @throws Exception when not fully defined. 
	 */
	public void initialize() throws Exception {
		super.initialize();
		// A temperature below 1e-8, including the unset default of zero, is rejected because every
		// uphill move would then have an acceptance probability of essentially zero.
		if ( initialTemperature < 1e-8 )
			throw new IllegalArgumentException
			("Initial temperature not defined.");
	}

	public void print(PrintWriter ps, String prefix) {
		super.print(ps, prefix);
		ps.println(prefix + "Simulated annealing procedure parameters:");
		ps.printf("%s %20s=%10.3f (%s)\n", prefix,
				"coolingFactor", coolingFactor, "cooling factor");
		ps.printf("%s %20s=%10d (%s)\n", prefix,
				"criterion", criterion, "Which objective to minimize");
		ps.printf("%s %20s=%10.3e (%s)\n", prefix,
				"initialTemperature", initialTemperature,
				"Initial temperature for cooling schedule");
		ps.printf("%s %20s=%10d (%s)\n", prefix,
				"maximumAccepts", maxAccepts, 
				"Number of solutions accepted at one temperature");
		ps.printf("%s %20s=%10d (%s)\n", prefix,
				"maximumEvaluations", maxFunctionEvaluations,
				"Maximum total number of evaluations");
		ps.printf("%s %20s=%10d (%s)\n", prefix,
				"maximumIterations", maxIterations, 
				"Iterations at one temperature");
		ps.printf("%s %20s=%10d (%s)\n", prefix,
				"outputLevel", outputLevel, 
				"Desired level of output (0-2)");
		if ( best != null )
			ps.println(prefix + "Optimum value " 
					+ new DoubleArray(best.getCriteria()));
		ps.println(prefix + "at " + best);
		if ( best != null ) best.print(ps, prefix + ": ");
	}

	/**
	 * Set the cooling factor.
	 * @param coolingFactor (0 < x < 1)
	 */
	public void setCoolingFactor ( double coolingFactor ) {
		this.coolingFactor = coolingFactor;
	}

	/**
	 * Set the criterion to minimize, defaults to 1.
	 * @param objective number of the objective to minimize
	 */
	public void setCriterion ( int objective ) {
		// The setter takes a 1-based objective number and stores a 0-based index, so
		// setCriterion(1) selects getCriteria()[0]; criterion is zero until this is called.
		this.criterion = objective-1;
	}

	/**
	 * Set the initial Temperature.
	 * @param initialT Initial temperature.
	 */
	public void setInitialTemperature ( double initialT ) {
		this.initialTemperature = initialT;
	}

	/**
	 * Set the maximum number of reconfigurations to be accepted. 
	 * @param maxAcc Number of reconfigurations that should be accepted
	 * before the temperature is lowered (default = 10)
	 */
	public void setMaximumAccepts ( int maxAcc ) {
		this.maxAccepts = maxAcc;
	}

	/**
	 * Sets the maximum number of function evaluations.
	 * @param n maximum number of function evaluations
	 */
	public void setMaximumEvaluations ( int n ) {
		this.maxFunctionEvaluations = n;
	}

	/**
	 * Reconfigurations that should be tried before the temperature is lowered.
	 * @param maxReconf maximum iterations
	 */
	public void setMaximumIterations ( int maxReconf ) {
		this.maxIterations = maxReconf;
	}
	
	/**
	 * Set output level, from quiet (0) to debugging (2) 
	 * @param ol output level
	 */
	public void setOutputLevel(int ol) {
		this.outputLevel = ol;
	}


	/**
	 * Set the initial guess. 
	 */
	public void setSolution(Solution init) {
		this.solution = init;
	}

	/**
	 * Assigned viewer to visualize solution process
	 * @param viewer viewer for visualization of a solution
	 */
	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	/** 
	 * Apply the specialized simulated annealing algorithm.
	 * On completion the solution is set to the best solution found
	 * by simulated annealing.
	 */
	public void solve() {
		if ( !initialized ) {
			try {
				initialize();
			} catch (Exception e) {
				Settings.output.println("    SA optimizer not fully defined: "
						+ e.getMessage());
				throw new IllegalArgumentException(e);
			}
		}
		// The initial guess is copied and only the copy is evaluated, so an infeasible start is
		// reported before any neighbour is tried.
		best = solution.copy();
		// This is necessarily a feasible evaluation
		try {
			best.evaluate();
		} catch ( Exception e ) {
			throw new IllegalArgumentException
			("Initial guess for GenericSA is infeasible: " + e.getMessage());
		}
		double currentNeighbourValue, 
		currentValue, // value of current solution
		bestValue; // value of best solution so far

		int iterations = 0, // number of iterations 
		accepts;       


		// Only the selected criterion drives acceptance; any other criteria values are carried
		// along but never compared.
		currentValue = best.getCriteria()[criterion];
		bestValue    = currentValue;

		this.temperature     = this.initialTemperature;

		if (outputLevel >= 2) 
			Settings.output.println("SA " + iterations + " " 
					+ currentValue + " " + bestValue + " 0 " 
					+ temperature + " " + best);

		if (viewer != null) viewer.view(best);

		// keep track of the total objective function evaluations
		Statistic.NFUNCTEVALS.count();

		boolean done = false;
		try {
			while (!done) {
				accepts = 0;
				// Each temperature level ends after maxIterations trials or maxAccepts
				// acceptances, whichever comes first; with the defaults that is at most 100 trials
				// or 10 acceptances.
				for (int i=0; i< maxIterations && accepts<maxAccepts; i++) {
					// Neighbours are drawn from the current solution, not the best, so after an
					// uphill acceptance the search continues from the worse point.
					Solution neighbour = solution.getNeighbour();
					try {
						neighbour.evaluate();
						currentNeighbourValue = neighbour.getCriteria()[criterion];

						if (outputLevel>2) 
							Settings.output.println("   Neighbour " 
									+ neighbour + " => " 
									+ currentNeighbourValue);
						// The short-circuit means acceptUphill draws a random number only for
						// non-improving moves; an equal value goes through the probabilistic test
						// with exp(0)=1, so it is always accepted.
						if (    (currentNeighbourValue < currentValue)
								|| (acceptUphill
										(currentNeighbourValue - currentValue)) ) {
							if (outputLevel>2) {
								Settings.output.println
								("   .. accepted as new current solution");
								if (viewer != null) viewer.view(neighbour);
							}
							solution = neighbour;
							currentValue = currentNeighbourValue;
							accepts++;
						} 
						// This runs even when the neighbour was rejected, but a value below
						// bestValue is also below currentValue or accepted, so solution is the
						// neighbour here.
						if (currentNeighbourValue < bestValue)    {
							best = solution;
							bestValue = currentNeighbourValue;
						} 
					} catch (Exception e) {
						// An infeasible neighbour is skipped without changing the current
						// solution, but it still counts as an evaluation and an iteration below.
						if (outputLevel>2) 
							Settings.output.println
							("   Neighbour " + neighbour + " => infeasible");
					}
					// keep track of the total objective function evaluations
					Statistic.NFUNCTEVALS.count();

					iterations++; 
					Thread.yield();


				}
				switch (outputLevel) {
				case 0: break;
				// Carriage return keeps this progress line overwriting itself on the terminal.
				case 1: 
					System.err.print(iterations + " " 
							+ currentValue + "/" + bestValue 
							+ "                 \r");
					break;
				case 2: 
				default:
					Settings.output.println
					("SA " + iterations + " " 
							+ currentValue + " " + bestValue + " " 
							+ accepts + " " + temperature + " " + solution);
				}
				if (viewer != null) viewer.view(solution);


				// The search stops when a whole temperature level accepted nothing or the
				// evaluation budget is exceeded; otherwise the temperature is multiplied by
				// coolingFactor, e.g. 0.98 gives about 0.13 of the start after 100 levels.
				if ( (accepts==0) || iterations>maxFunctionEvaluations )
					done = true;
				else
					temperature *= coolingFactor;
			}
		} 

		catch (NeighbourNotFoundException e){
			if (outputLevel > 2) {
				Settings.output.println
				("SA " + solution + " has no neighbours that could be found.");
			}
		}

		// The optimizer's solution is replaced by the best one, so a second solve starts from the
		// previous optimum.
		solution = best;
		currentValue = solution.getCriteria()[criterion];
		Settings.output.println("SA " + (iterations+1) + " " + 
				currentValue + " " + bestValue
				+ " " + temperature + " " + solution);
		if (viewer != null) viewer.view(solution);
		Settings.output.println
		("SA final solution, all criteria values: " + new DoubleArray(best.getCriteria()));
	}

	protected void usage() {
		super.usage();
		Settings.output.println("\nSpecific to the util.opt.SA class:");
		Settings.output.println(" coolingFactor C         - cooling rate (0<C<1) ");
		Settings.output.println(" criterion C             - which criterion to minimize");
		Settings.output.println(" initialTemperature T    - Initial temperature");
		Settings.output.println(" maximumAccepts N        - maximum number of solutions to accept at fixed temperature");
		Settings.output.println(" maximumEvaluations N    - number of SA steps (N>0)");
		Settings.output.println(" maximumIteratios N      - number of local steps at fixed temperature (N>0)");
		Settings.output.println(" objective O             - object which defines the SA objective function");
		Settings.output.println(" outputLevel N           - output level (N=0,1,2)");
	}


	public static class NeighbourNotFoundException extends Exception {}

	public interface Solution {

		Solution copy();
		/** return array of criteria values for the solution */
		double[] getCriteria();
		Solution getNeighbour() throws NeighbourNotFoundException;
		/** will throw an exception when the solution is infeasible */
		void evaluate() throws Exception;
		void print(PrintWriter ps, String prefix);
	}

	/**
	 * Sample problem with two variables in [-2,2] minimizing (x-1)^2+(y+0.5)^2-3, whose minimum is
	 * -3 at (1,-0.5).
	 */
	public static class Test implements Solution {

		private Variables  variables;
		private Variables  upper = new Variables(new double[] {2,2});
		private Variables  lower = new Variables(new double[] {-2,-2});
		private double     criteria[] = new double[1];

		public Solution copy() {
			Test s = new Test();
			s.variables = variables.copy();
			// A copy gets a fresh criteria array of length one, so values are not shared between
			// solutions until evaluated.
			s.criteria  = new double[1];
			return s;
		}

		public void evaluate() {
			evaluate(variables.x);
		}

		private void evaluate(double[] q) {
			double x = q[0];
			double y = q[1];
			criteria[0] = (x-1)*(x-1) + (y+0.5)*(y+0.5) - 3;
		}

		public double[] getCriteria() {
			return criteria;
		}

		public Solution getNeighbour() throws NeighbourNotFoundException {
			Test s = (Test) copy();
			s.variables = getNeighbour(variables);
			return s;
		}	

		private Variables getNeighbour(Variables variable) {
			Variables neighbour = new Variables(variable);
			int i = Misc.randomInt(neighbour.size());
			// determine the step taken
			var r = Math.random();
			// Raising the uniform draw to the tenth power makes most steps tiny, e.g. r=0.8 gives
			// about 0.107, while still allowing occasional large jumps.
			r = r * r * r * r * r;
			var disturbance = r * r;
			// determine the direction of the step
			int  direction = Misc.randomInt(2);
			if ( neighbour.x != null && i < neighbour.x.length ) {
				// first decide whether to make the step up or downwards
				if ( neighbour.x[i] <= lower.x[i] + 1.e-8 ||
						direction == 1 ) {
					// increase neighbour
					neighbour.x[i] += disturbance * (upper.x[i] - neighbour.x[i]);
				} else {
					// decrease neighbour
					neighbour.x[i] -= disturbance * (neighbour.x[i] - lower.x[i]);
				}
			} else {
				// Indices past the real variables address the integer variables, which step by at
				// least one unit.
				if (neighbour.x != null) i -= neighbour.x.length;
				if ( (direction == 1 && neighbour.y[i] < upper.y[i]) ||
						neighbour.y[i] <= lower.y[i] ) {
					// increase neighbour
					int increment = (int) (disturbance 
							* (upper.y[i] - neighbour.y[i]));
					if ( increment <= 0 ) increment = 1;
					neighbour.y[i] += increment;
				} else {
					// decrease neighbour
					int increment = (int) (disturbance 
							* (neighbour.y[i] - lower.y[i]));
					if ( increment <= 0 ) increment = 1;
					neighbour.y[i] -= increment;
				}
			}
			return neighbour;
		}	
		public static void main( String[] argv ) {
			Test s = new Test();
			s.variables = new Variables(new double[] {0,0});
			s.evaluate();
			double v = Math.abs(2 * s.getCriteria()[0]);
			GenericSA opt = new GenericSA();
			opt.setSolution(s);
			opt.setCoolingFactor(0.95);
			// The starting temperature is twice the magnitude of the initial objective value.
			opt.setInitialTemperature(v);
			opt.setMaximumAccepts(10);
			opt.setMaximumIterations(100);
			opt.setMaximumEvaluations(1000);
			opt.setOutputLevel(2);
			opt.solve();
			opt.setOutputLevel(1);
			opt.solve();
			opt.print();
		}

		public void print(PrintWriter ps, String prefix) {
			ps.println("Problem " + this);
		}

		public String toString() {
			return "" + variables;
		}
	}
}
