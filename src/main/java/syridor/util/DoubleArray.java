/*
 * Holds a fixed-length array of doubles, built empty, filled with one value or copied from another
 * array, and changed in place by element-wise addition and assignment.
 */
package syridor.util;

import java.io.Serializable;

/**
 * An array of doubles with element-wise operations.
 */
public class DoubleArray implements Serializable
{
  private double[] a;

  public DoubleArray(int n)
  {
    a = new double[n];
  }

  public DoubleArray(int n, double init)
  {
    this(n);
    assign(init);
  }

  public DoubleArray(double[] values)
  {
    a = values.clone();
  }

  public DoubleArray(DoubleArray other)
  {
    this(other.a);
  }

  /// Element-wise sum.
  public void add(double[] v)
  {
    // Runs over this array's length, so v must have at least as many elements; extra ones are
    // ignored.
    for (int i=0; i<a.length; i++)
      a[i] += v[i];
  }

  public void add(DoubleArray other)
  {
    add(other.a);
  }

  public void assign(double value)
  {
    java.util.Arrays.fill(a, value);
  }

  public void assign(double[] values)
  {
    System.arraycopy(values, 0, a, 0, a.length);
  }

  public void assign(DoubleArray other)
  {
    assign(other.a);
  }

  public void set(double[] values)
  {
    assign(values);
  }

  public double[] get()
  {
    // Returns the backing array itself, so writes through it change this object.
    return a;
  }

  public double get(int i)
  {
    return a[i];
  }

  public int size()
  {
    return a.length;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("[");
    for (int i=0; i<a.length; i++)
      sb.append(i == 0 ? " " : ", ").append(String.format("%g", a[i]));
    return sb.append(" ]").toString();
  }
}
