package syridor.util.opt;

import syridor.base.EGO;

/**
 * The common part of the Optimizers defined from input: the objective
 * function, its bounds, the initial guess, the criterion and the
 * solution.  Commands: objectiveFunction O, criterion N (from 1).
 */
public abstract class OptimizerImplementation extends EGO
  implements Optimizer
{
  /**
   * 0-based. setCriterion takes numbers from 1, so criterion 1 is index 0.
   */
  protected int criterion = 0;
  protected ObjectiveFunction f;
  protected Variables initialGuess;
  protected Variables lower;
  protected Variables solution;
  protected Variables upper;

  /// A clone: the objective function is shared, not copied.
  public Optimizer createNew()
  {
    return (Optimizer)clone();
  }

  public int getCriterion()
  {
    return criterion;
  }

  public Variables getSolution()
  {
    return solution;
  }

  public Variables[] getSolutions(int n)
  {
    // n is ignored: there is at most one solution.
    return solution == null ? new Variables[0] : new Variables[]{solution};
  }

  public void initialize(Variables start) throws Infeasibility
  {
    setInitialGuess(start);
    // Any failure of the EGO initialisation surfaces as Infeasibility wrapping the cause.
    if (!initialized)
      try { initialize(); }
      catch (Exception e) { throw new Infeasibility(e); }
  }

  public void setCriterion(int c)
  {
    criterion = c-1;
  }

  public void setInitialGuess(Variables v)
  {
    initialGuess = v;
  }

  public void setObjectiveFunction(ObjectiveFunction f)
  {
    this.f = f;
    // Bounds are read only here, so set the function before solving.
    lower = f.getLowerBounds();
    upper = f.getUpperBounds();
  }
}
