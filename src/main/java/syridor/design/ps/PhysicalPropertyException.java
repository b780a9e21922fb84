package syridor.design.ps;

/**
 * Exception for errors in calculating physical properties
 */

public class PhysicalPropertyException extends PSException {
  /**
   * This type is thrown for failed property calculations, including wrapped convergence errors.
   */
  public PhysicalPropertyException(String message)
  {
    super(message);
  }
}
