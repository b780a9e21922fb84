package syridor.util;

import java.io.PrintWriter;
import java.io.Serializable;

import syridor.ui.Parser;
import syridor.util.expr.Variables;
import syridor.util.opt.Infeasibility;

/**
 * A model of an object, written in a modelling language and evaluated
 * with the object's variables.
 */
public abstract class Model implements Serializable
{
  /// Returns a new model for the named language, or null if the language
  /// is not known.
  public static Model getInstance(String language)
  {
    // Both names give an ExpressionModel; any other name gives null.
    if (language.equals("equations") || language.equals("expression"))
      return new ExpressionModel();
    return null;
  }

  /// Reads the model definition from the parser's following lines.
  public abstract void define(Parser p);

  public abstract void initialize() throws Exception;

  /**
   * The values are computed with the given variables.
   */
  public abstract RealVector evaluate(Variables v) throws Infeasibility;

  public abstract void print(PrintWriter out, String margin);
}
