package syridor.base;

/**
 * Counters of events in the Syridor system.
 */
public enum Statistic
{
  /// Objects constructed.
  OBJECTS,
  /// Objective function evaluations.
  NFUNCTEVALS;

  /**
   * One counter per constant, for the whole system; toString gives e.g. OBJECTS=42.
   */
  private long count = 0;

  /// Counts one more event.
  public void count()
  {
    count++;
  }

  public String toString()
  {
    return name()+"="+count;
  }
}
