package syridor.util.opt;

import syridor.base.Settings;
import syridor.util.Misc;

import java.io.PrintWriter;

/**
 * Simulated annealing over the Variables of an ObjectiveFunction, by
 * the GenericSA framework.  A neighbour changes one variable within its
 * bounds, mostly by a small step.  The objective function is used as
 * is, never cloned, and is left evaluated at the solution.
 */
public class SA extends OptimizerImplementation
{
  private static String version = "2026-12-12 14:33:25";
  private GenericSA annealer = new GenericSA();
  private double bestValue;
  static { Settings.output.printf(": [%s] Simulated annealing MINLP optimiser\n", version); }

  /**
   * @param f objective function
   * @param initialTemperature initial temperature
   * @param coolingFactor temperature factor per level (0 &lt; c &lt; 1)
   * @param maxAccepts accepted moves per temperature
   * @param maxIterations moves tried per temperature
   * @param maxEvaluations total number of evaluations
   */
  public SA(ObjectiveFunction f, double initialTemperature, double coolingFactor,
            int maxAccepts, int maxIterations, int maxEvaluations)
  {
    setObjectiveFunction(f);
    annealer.setInitialTemperature(initialTemperature);
    annealer.setCoolingFactor(coolingFactor);
    annealer.setMaximumAccepts(maxAccepts);
    annealer.setMaximumIterations(maxIterations);
    annealer.setMaximumEvaluations(maxEvaluations);
  }

  /** Anneal from the initial guess and return the best point found. */
  public Variables solve() throws Infeasibility
  {
    // Turned back to numbering from 1, as these setters take it.
    annealer.setCriterion(criterion+1);
    // A copy, so the caller's initial guess is never altered.
    annealer.setSolution(new Point(initialGuess.copy()));
    // Reset so the first evaluated point becomes the best.
    solution = null;
    annealer.solve();
    // Evaluated again at the best point so f is left there.
    f.evaluate(solution);
    return solution;
  }

  public String toString()
  {
    return "SA "+super.toString();
  }

  /** A point as a GenericSA solution; evaluating it keeps the best. */
  private class Point implements GenericSA.Solution
  {
    private double[] criteria;
    private final Variables v;

    Point(Variables v)
    {
      this.v = v;
    }

    public GenericSA.Solution copy()
    {
      // v and the criteria are shared. Neither is altered in place: getNeighbour works on a copy,
      // and evaluate replaces the array.
      Point p = new Point(v);
      p.criteria = criteria;
      return p;
    }

    public void evaluate() throws Infeasibility
    {
      // Cloned so the kept values do not change if f reuses its array.
      criteria = f.evaluate(v).clone();
      // Strictly lower only, so ties keep the earlier point. solution can hold v itself because a
      // Point never changes its v.
      if (solution == null || criteria[criterion] < bestValue)
        {
          solution = v;
          bestValue = criteria[criterion];
        }
    }

    public double[] getCriteria()
    {
      return criteria;
    }

    /** Change one variable: a step towards one bound, of r^3 times
        the distance to it (at least 1 for an integer). */
    public GenericSA.Solution getNeighbour()
    {
      Variables n = v.copy();
      // Indexes past x.length address y.
      int i = Misc.randomInt(n.size());
      double r = Math.random();
      // Cubing favours small steps. Since r^3 < 0.125 exactly when r < 0.5, half of all steps are
      // under an eighth of the distance.
      r = r*r*r;
      boolean coin = Misc.randomInt(2) == 1;
      if (n.x != null && i < n.x.length)
        {
          // At or below the lower bound it always steps up. With r < 1 the new value stays between
          // the old one and the bound.
          if (coin || n.x[i] <= lower.x[i])
            n.x[i] += r*(upper.x[i]-n.x[i]);
          else
            n.x[i] -= r*(n.x[i]-lower.x[i]);
        }
      else
        {
          if (n.x != null)
            i -= n.x.length;
          // Steps up from the lower bound, or on heads while there is room above; otherwise down.
          boolean up = n.y[i] <= lower.y[i] || (coin && n.y[i] < upper.y[i]);
          int room = up ? upper.y[i]-n.y[i] : n.y[i]-lower.y[i];
          // At least 1, never past the bound. Room 10 and r 0.2 give 1+2 = 3. Room 0 gives 0.
          int step = Math.min(room, 1+(int)(r*room));
          n.y[i] += up ? step : -step;
        }
      return new Point(n);
    }

    public void print(PrintWriter ps, String prefix)
    {
      ps.println(prefix+v);
    }

    public String toString()
    {
      return ""+v;
    }
  }
}
