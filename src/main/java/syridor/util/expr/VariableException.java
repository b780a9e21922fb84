package syridor.util.expr;

/**
 * Raised for a variable that is not defined or cannot be defined.
 */
public class VariableException extends RuntimeException
{
  /**
   * Unchecked, so evaluation can raise it without declaring it.
   */
  public VariableException(String message)
  {
    super(message);
  }
}
