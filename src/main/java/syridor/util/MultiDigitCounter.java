package syridor.util;

import java.io.Serializable;

/**
 * A counter of several digits, each with its own radix, e.g. the
 * alternatives of a unit's tunable variables.  The last digit counts
 * fastest.  The counter stops at its ends: incrementing the largest
 * value or decrementing zero leaves it as it is.
 */
public class MultiDigitCounter implements Serializable
{
  private int[] radices;
  private int[] digits;

  public MultiDigitCounter(int[] radices, int[] initialDigits)
  {
    // Both arrays are copied, so the caller's arrays can change freely.
    this.radices = radices.clone();
    digits = initialDigits.clone();
  }

  public int[] getDigits()
  {
    // A copy is returned, so callers cannot move the counter.
    return digits.clone();
  }

  /// Count up by one; false if the counter is at its largest value.
  public boolean increment()
  {
    return step(1);
  }

  /// Count down by one; false if the counter is at zero.
  public boolean decrement()
  {
    return step(-1);
  }

  private boolean step(int d)
  {
    // The step works on a copy, so a step that fails leaves digits unchanged.
    int[] n = digits.clone();
    for (int i = n.length-1; i >= 0; i--)
      {
        n[i] += d;
        if (n[i] >= 0 && n[i] < radices[i])
          {
            digits = n;
            return true;
          }
        // The digit wraps and the carry moves left. For example, with radices [2,3], [0,2]
        // increments to [1,0], and [1,2] does not move.
        n[i] = d > 0 ? 0 : radices[i]-1;
      }
    return false;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < digits.length; i++)
      sb.append(i == 0 ? "" : " ").append(digits[i]+1).append("/").append(radices[i]);
    return sb.append("]").toString();
  }
}
