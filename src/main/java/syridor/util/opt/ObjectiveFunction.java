package syridor.util.opt;

/**
 * A function of MINLP Variables giving one or more criteria, with
 * bounds on the variables, as minimised by an Optimizer.
 */
public interface ObjectiveFunction
{
  /// The criteria values at v; throws Infeasibility if v cannot be evaluated.
  double[] evaluate(Variables v) throws Infeasibility;

  /// The last point evaluated, or null.
  Variables getCurrentPoint();

  /**
   * SA keeps its steps between these bounds and the upper ones.
   */
  Variables getLowerBounds();

  Variables getUpperBounds();

  /// The number of criteria.
  int getNF();

  /**
   * Public, so a holder of the interface can copy the function.
   */
  Object clone();
}
