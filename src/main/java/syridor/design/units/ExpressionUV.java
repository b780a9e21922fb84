package syridor.design.units;

import syridor.ui.Parser;
import syridor.util.expr.CompiledExpression;

/**
 * An expression (equations) held by a unit, e.g. a correlation that its design evaluates.
 * Input: <code>Expression NAME "EQUATIONS"</code>, the equations separated by semicolons.
 */
public class ExpressionUV extends UnitVar {

  protected CompiledExpression value = null;

  public ExpressionUV() {
    super();
  }

  public CompiledExpression get() {
    return value;
  }

  public void set(UnitVar other) {
    // The compiled expression is shared, not copied. A ClassCastException is thrown unless other
    // is an ExpressionUV.
    value = ((ExpressionUV) other).get();
  }

  public void parseSingleLine(String[] words, Parser parser) {
    if (words.length == 3) {
      name = words[1];
      try {
        value = new CompiledExpression(words[2]);
      } catch (IllegalArgumentException e) {
        // On an invalid expression, the error is reported and value keeps its previous content.
        parser.error(e.getMessage());
      }
    } else {
      parser.error("Definition of " + words[0] + " requires: name equations");
    }
  }

  public String generateSingleLine() {
    // With no value, this writes the word null inside the quotes.
    return "Expression " + getName() + " \"" + value + "\"";
  }

  public String toString() {
    return value == null ? "undefined" : value.toString();
  }
}
