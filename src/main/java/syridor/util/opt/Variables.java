package syridor.util.opt;

/**
 * A point of an MINLP problem: the real variables x and the integer
 * variables y.  Either part may be null.  An index past the end of x
 * addresses y.
 */
public class Variables
{
  public double[] x;
  public int[] y;

  public Variables(double[] x)
  {
    // Keeps the array given, so changes to it show in the point.
    this.x = x;
  }

  public Variables(int[] y)
  {
    this.y = y;
  }

  public Variables(double[] x, int[] y)
  {
    this.x = x;
    this.y = y;
  }

  /// Deep copy.
  public Variables(Variables v)
  {
    // Arrays are cloned. A null part stays null.
    x = v.x == null ? null : v.x.clone();
    y = v.y == null ? null : v.y.clone();
  }

  /// Deep copy.
  public Variables copy()
  {
    return new Variables(this);
  }

  /// The number of variables, real and integer.
  public int size()
  {
    // 0 when both parts are null.
    return (x == null ? 0 : x.length) + (y == null ? 0 : y.length);
  }

  /// The reals then the integers, e.g. "[1.00000, -0.500000, 3]".
  public String toString()
  {
    StringBuffer b = new StringBuffer("[");
    String s = "";
    if (x != null)
      for (double d : x)
        {
          // %g gives six significant digits, e.g. 1.0 as "1.00000".
          b.append(s+String.format("%g", d));
          s = ", ";
        }
    if (y != null)
      for (int i : y)
        {
          b.append(s+i);
          s = ", ";
        }
    return b.append("]").toString();
  }
}
