package syridor.util.opt;

/**
 * An optimizer minimising one criterion of an ObjectiveFunction over
 * its Variables.
 */
public interface Optimizer
{
  /// Raised when an optimizer does not converge.
  class ConvergenceException extends Exception
  {
  }

  /// A copy with its own state, sharing the objective function.
  Optimizer createNew();

  /// The 0-based index of the criterion minimised.
  int getCriterion();

  /**
   * The best point of the last solve.
   */
  Variables getSolution();

  /**
   * Up to n solutions. OptimizerImplementation gives at most one whatever n is.
   */
  Variables[] getSolutions(int n);

  /// Set the starting point and initialise.
  void initialize(Variables start) throws Infeasibility;

  /// Set the criterion minimised by its number, from 1.
  void setCriterion(int criterion);

  void setInitialGuess(Variables start) throws Infeasibility;

  void setObjectiveFunction(ObjectiveFunction f);

  /**
   * Minimises the chosen criterion, starting from the initial guess.
   */
  Variables solve() throws Infeasibility, ConvergenceException;
}
