/*
 * Wraps a double array whose length is fixed at construction; the array constructors copy their
 * input, and single elements can be read or set by index.
 */
package syridor.util;

import java.io.Serializable;

/**
 * A vector of reals; a scalar is a vector of one element.
 */
public class RealVector implements Serializable
{
  private double[] v;

  public RealVector(int n)
  {
    v = new double[n];
  }

  public RealVector(double[] values)
  {
    v = values.clone();
  }

  public RealVector(RealVector other)
  {
    this(other.v);
  }

  public double[] get()
  {
    return v;
  }

  public double get(int i)
  {
    return v[i];
  }

  public void set(double value, int i)
  {
    v[i] = value;
  }

  public int size()
  {
    return v.length;
  }

  public String toString()
  {
    // A one-element vector prints as a bare number, e.g. 2.5 rather than [2.5].
    if (v.length == 1)
      return ""+v[0];
    StringBuilder sb = new StringBuilder("[");
    for (int i=0; i<v.length; i++)
      sb.append(i == 0 ? "" : ", ").append(v[i]);
    return sb.append("]").toString();
  }
}
