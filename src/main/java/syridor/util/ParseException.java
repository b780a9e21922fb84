package syridor.util;

/**
 * Raised when a model or expression cannot be evaluated.
 */
public class ParseException extends Exception
{
  public ParseException(String message)
  {
    // The message is the only detail carried.
    super(message);
  }
}
