package syridor.util;

import syridor.base.ISODate;

/**
 * Miscellaneous utility functions.
 */
public class Misc
{
  /// The current date and time, yyyyMMddHHmmss.
  public static String ISODate()
  {
    return new ISODate().toString();
  }

  /// A random integer uniformly distributed in [0, n).
  public static int randomInt(int n)
  {
    // n must be positive; the result runs from 0 to n-1.
    return (int)(Math.random()*n);
  }

  /// The difference between a and b relative to the larger of their
  /// magnitudes (absolute when both are below 1).
  public static double relativeDifference(double a, double b)
  {
    // For example, a=1000 and b=1001 give 0.001, while a=0.1 and b=0.2 give 0.1.
    return Math.abs(a-b)/Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
  }
}
