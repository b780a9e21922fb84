package syridor.base;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The global configuration of the Syridor system: the main output, the
 * debugging level, the org-mode heading depth and the number formats.
 */
public class Settings
{
  /// The main output, on standard output, flushed at every line.
  public static PrintWriter output = new PrintWriter(System.out, true);

  /// Debugging level: -1 spinner status only, 0 banners, >0 more tracing.
  public static int debug = 0;

  /// The current org-mode heading prefix.
  public static String orgLevel = "*";

  /// When true, output includes org-mode blocks (e.g. gnuplot for GA evolution).
  public static boolean useOrgMode = false;

  /// Formats for temperatures [K], duties [kW] and pressures [atm].
  public static NumberFormat Tformat = new DecimalFormat("0.0");
  public static NumberFormat Qformat = new DecimalFormat("0.0");
  /**
   * Pressures get two decimals, e.g. 1.5 prints as 1.50.
   */
  public static NumberFormat Pformat = new DecimalFormat("0.00");

  /// The object browser in use, i.e. the repository of stored objects.
  public static syridor.ui.Browser browser = null;

  /**
   * Null until a browser is assigned to the field, so callers must allow for that.
   */
  public static syridor.ui.Browser getBrowser()
  {
    return browser;
  }

  /// Deepens the org heading by one level and returns the previous prefix,
  /// so that the caller can restore it.
  public static String orgIncreaseDepth()
  {
    // Each call adds one star, e.g. "**" becomes "***" and "**" is returned; callers restore
    // orgLevel with the result when done.
    String previous = orgLevel;
    orgLevel = orgLevel+"*";
    return previous;
  }
}
