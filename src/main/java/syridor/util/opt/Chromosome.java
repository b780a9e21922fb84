package syridor.util.opt;

import java.io.PrintWriter;

/**
 * A member of a Population evolved by the GA.
 */
public interface Chromosome
{
  Chromosome copy();

  /// A new random chromosome of the same kind.
  Chromosome createRandom();

  /**
   * Population mutates a child that does not differ from its parent.
   */
  boolean differsFrom(Chromosome c);

  void evaluate() throws Infeasibility;

  /// The criteria; throws Infeasibility if infeasible or not evaluated.
  double[] get() throws Infeasibility;

  /**
   * Takes a 0-based index, as Population passes it.
   */
  double get(int criterion) throws Infeasibility;

  boolean isFeasible();

  /// Two offspring of this chromosome and c.
  Chromosome[] mate(Chromosome c);

  void mutate();

  void print(PrintWriter out, String margin);
}
