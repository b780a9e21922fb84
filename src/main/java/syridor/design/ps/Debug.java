package syridor.design.ps;

import syridor.base.Settings;

/**
 * Debugging output: a message at a given level appears only when the
 * debugging level (Settings.debug) is above that level.
 */
public class Debug
{
  public static void print(int level, String msg)
  {
    // The level must exceed the message level: a level-0 message shows only when debug is 1 or
    // more.
    if (Settings.debug > level)
      Settings.output.print(msg);
  }

  public static void println(int level, String msg)
  {
    if (Settings.debug > level)
      Settings.output.println(msg);
  }

  public static void printf(int level, String format, Object... args)
  {
    if (Settings.debug > level)
      Settings.output.printf(format, args);
  }

  public static String arrayToString(double[] a)
  {
    return java.util.Arrays.toString(a);
  }
}
