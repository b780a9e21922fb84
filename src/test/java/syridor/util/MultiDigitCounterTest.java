/*
 * Checks a counter of digits: each digit runs from 0 to one below its limit, and the last digit
 * changes fastest.
 */
package syridor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiDigitCounterTest
{
  @Test
  public void carriesAndStopsAtItsEnds()
  {
    // Limits {2,3}, start {0,2}: one increment carries to {1,0}, two more reach {1,2}, the top,
    // where increment returns false and changes nothing.
    MultiDigitCounter c = new MultiDigitCounter(new int[] {2, 3}, new int[] {0, 2});
    assertTrue(c.increment());
    assertArrayEquals(new int[] {1, 0}, c.getDigits());
    assertTrue(c.increment() && c.increment());
    assertFalse(c.increment());
    assertArrayEquals(new int[] {1, 2}, c.getDigits());
    assertEquals("[2/2 3/3]", c.toString());
    assertTrue(c.decrement());
    assertArrayEquals(new int[] {1, 1}, c.getDigits());
    c = new MultiDigitCounter(new int[] {2, 3}, new int[] {0, 0});
    assertFalse(c.decrement());
    assertArrayEquals(new int[] {0, 0}, c.getDigits());
  }
}
