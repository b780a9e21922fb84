package syridor.util.opt;

/**
 * Raised when a point cannot be evaluated, i.e. it is infeasible.
 */
public class Infeasibility extends Exception
{
  public Infeasibility(String message)
  {
    super(message);
  }

  /**
   * Wraps any other failure, as OptimizerImplementation.initialize does.
   */
  public Infeasibility(Throwable cause)
  {
    super(cause);
  }
}
