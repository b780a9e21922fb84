package syridor.util.expr;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import syridor.base.Settings;
import syridor.util.RealVector;

/**
 * A table of named real values and vectors, each with a description,
 * for the evaluation of expressions and equations.
 */
public class Variables implements Serializable
{
  private LinkedHashMap<String,RealVector> values = new LinkedHashMap<>();
  private LinkedHashMap<String,String> descriptions = new LinkedHashMap<>();

  /// Declares a variable, with value 0 unless it already has one.
  public void define(String name, String description)
  {
    // A name starts with a letter or '_', then letters, digits, '_' or '.'. For example, "p.x1" is
    // valid and "1x" is not.
    if (!name.matches("[A-Za-z_][A-Za-z0-9_.]*"))
      throw new VariableException("Invalid variable name: "+name);
    // Redefining keeps the current value and only replaces the description.
    values.putIfAbsent(name, new RealVector(1));
    // Every key of values also has a description, which print relies on.
    descriptions.put(name, description);
  }

  public boolean isDefined(String name)
  {
    return values.containsKey(name);
  }

  public RealVector get(String name)
  {
    RealVector v = values.get(name);
    if (v == null)
      throw new VariableException("Undefined variable: "+name);
    return v;
  }

  /// Sets a variable, defining it first if need be.
  public void set(String name, RealVector v)
  {
    // Defining first checks the name and keeps both maps in step, with an empty description.
    if (!isDefined(name))
      define(name, "");
    // Stores the vector given, not a copy.
    values.put(name, v);
  }

  public void set(String name, double v)
  {
    set(name, new RealVector(new double[]{v}));
  }

  public void set(String name, double[] v)
  {
    set(name, new RealVector(v));
  }

  /// Deep copy.
  public Variables copy()
  {
    Variables c = new Variables();
    for (Map.Entry<String,RealVector> e : values.entrySet())
      c.values.put(e.getKey(), new RealVector(e.getValue()));
    // Descriptions are strings, so sharing them is enough.
    c.descriptions.putAll(descriptions);
    return c;
  }

  public void print()
  {
    print(Settings.output, "", true);
  }

  /// Lists the variables and their values, with their descriptions when
  /// verbose.
  public void print(PrintWriter out, String margin, boolean verbose)
  {
    // In order of first definition.
    for (Map.Entry<String,RealVector> e : values.entrySet())
      {
        String d = descriptions.get(e.getKey());
        out.println(margin+e.getKey()+" = "+e.getValue()
                    +(verbose && !d.isEmpty() ? "\t# "+d : ""));
      }
  }
}
