package syridor.base;

/** An object whose methods take every kind of argument the input language converts. */
public class Probe extends EGO
{
  public double scale;

  public void setScale(double scale) { this.scale = scale; }

  public String describe(int n, boolean flag, String word) { return n+" "+flag+" "+word; }

  /**
   * The sum is scaled once at the end; an empty array gives 0 whatever the scale.
   */
  public double total(double[] v) { double s = 0; for (double x : v) s += x; return s*scale; }

  public int count(int[] v) { return v.length; }

  public String partner(EGO other) { return "partner "+other.getName(); }
}
