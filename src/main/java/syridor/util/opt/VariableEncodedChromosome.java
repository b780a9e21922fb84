/*
 * A Chromosome whose genes are an Encoding; evaluation decodes it to Variables and keeps the
 * objective function's criteria, a null array meaning infeasible or not evaluated. Copies, random
 * members and children are clones that share the objective function but hold their own encoding,
 * and each change of the encoding clears the criteria. setObjectiveFunction passes the function to
 * the encoding for its bounds only when an encoding is already set, so the encoding must be set
 * first.
 */
package syridor.util.opt;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.util.DoubleArray;

import java.io.PrintWriter;

/**
 * A chromosome holding an Encoding of MINLP Variables, evaluated
 * through an ObjectiveFunction.  Commands: encoding O,
 * objectiveFunction O (also gives the encoding its bounds).
 */
public class VariableEncodedChromosome extends EGO
  implements Chromosome
{
  private static String version = "2026-12-12 14:33:25";
  protected double[] criteria;
  protected Encoding encoding;
  protected ObjectiveFunction f;
  static { Settings.output.printf(": [%s] Chromosome of encoded MINLP variables\n", version); }

  /** Default constructor. */
  public VariableEncodedChromosome()
  {
  }

  /** A copy with its own encoding. */
  public VariableEncodedChromosome copy()
  {
    VariableEncodedChromosome c = (VariableEncodedChromosome)clone();
    c.encoding = encoding.copy();
    return c;
  }

  public Chromosome createRandom()
  {
    VariableEncodedChromosome c = copy();
    c.encoding.createRandom();
    // The copy kept the old criteria, which no longer fit the new random point.
    c.criteria = null;
    return c;
  }

  public boolean differsFrom(Chromosome c)
  {
    // A chromosome of any other kind always counts as different.
    return !(c instanceof VariableEncodedChromosome)
      || encoding.differsFrom(((VariableEncodedChromosome)c).encoding);
  }

  public void evaluate() throws Infeasibility
  {
    // Cleared first so that, when evaluate raises Infeasibility, the chromosome is left marked
    // infeasible instead of keeping the criteria of an earlier point.
    criteria = null;
    criteria = f.evaluate(getVariables());
  }

  public double[] get() throws Infeasibility
  {
    if (criteria == null)
      throw new Infeasibility("Chromosome "+getName()+" is infeasible or not evaluated");
    return criteria;
  }

  public double get(int i) throws Infeasibility
  {
    // The index is 0-based, as Population passes its criterion.
    return get()[i];
  }

  public Encoding getEncoding()
  {
    return encoding;
  }

  /** The decoded point. */
  public Variables getVariables()
  {
    return encoding.decode();
  }

  public boolean isFeasible()
  {
    return criteria != null;
  }

  public Chromosome[] mate(Chromosome c)
  {
    // The cast makes mating with another kind of Chromosome raise ClassCastException.
    Encoding[] e = encoding.mate(((VariableEncodedChromosome)c).encoding);
    VariableEncodedChromosome[] children = new VariableEncodedChromosome[e.length];
    for (int i = 0; i < e.length; i++)
      {
        // Each child shares the function with this chromosome but takes the new encoding, and it
        // is left unevaluated.
        children[i] = (VariableEncodedChromosome)clone();
        children[i].encoding = e[i];
        children[i].criteria = null;
      }
    return children;
  }

  public void mutate()
  {
    encoding.mutate();
    criteria = null;
  }

  public void print(PrintWriter pw, String m)
  {
    pw.printf("%s %s criteria %s\n", m, getVariables(),
              criteria == null ? "infeasible or not evaluated" : new DoubleArray(criteria));
  }

  public void setEncoding(Encoding e)
  {
    encoding = e;
  }

  public void setObjectiveFunction(ObjectiveFunction f)
  {
    this.f = f;
    criteria = null;
    if (encoding != null)
      encoding.setFunction(f);
  }
}
