package syridor.util.opt;

/**
 * The genetic representation of a point, as held by a
 * VariableEncodedChromosome.
 */
public interface Encoding
{
  Encoding copy();

  /// Replace the point by a random one within the bounds.
  void createRandom();

  /**
   * VariableEncodedChromosome decodes anew on every getVariables call.
   */
  Variables decode();

  /**
   * Used to find a child identical to a parent.
   */
  boolean differsFrom(Encoding e);

  void encode(Variables v);

  /// Two children, crossing this encoding with e.
  Encoding[] mate(Encoding e);

  void mutate();

  /// Take the bounds from the objective function.
  void setFunction(ObjectiveFunction f);
}
