package syridor.util;

import java.io.PrintWriter;

import syridor.ui.Parser;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Equations;
import syridor.util.expr.Variables;

/**
 * A model given as equations of the expression language.
 */
public class ExpressionModel extends Model
{
  private Equations equations = new Equations();
  /**
   * compiled is transient, so it is null after loading and is rebuilt on the first evaluate.
   */
  private transient CompiledExpression compiled = null;

  public ExpressionModel()
  {
  }

  /// Reads the equations from the lines that follow, up to "end".
  public ExpressionModel(Parser p)
  {
    define(p);
  }

  public void define(Parser p)
  {
    // New lines are added to the existing equations; compiled is cleared so that the next evaluate
    // compiles again.
    equations.parse(p);
    compiled = null;
  }

  public void initialize()
  {
    // A syntax error throws IllegalArgumentException here.
    compiled = equations.getCompiledExpression();
  }

  public RealVector evaluate(Variables v)
  {
    if (compiled == null)
      initialize();
    return compiled.evaluate(v);
  }

  public void print(PrintWriter out, String margin)
  {
    equations.print(out, margin);
  }

  public String toString()
  {
    return equations.toString();
  }
}
