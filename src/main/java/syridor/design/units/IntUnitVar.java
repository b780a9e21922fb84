/*
 * Holds an integer unit variable, such as a count, and writes it into the unit's expression
 * variables each time it is set, whether from input, from another variable or directly. It keeps
 * the single alternative of UnitVar, so enumerating specifications never changes it.
 */
package syridor.design.units;

import syridor.ui.Parser;

/** An integer unit variable, e.g. a number of stages. Input: <code>Int NAME VALUE</code>. */
public class IntUnitVar extends ExpressionVariableUnitVar {

  protected int value = 0;

  public IntUnitVar() {
    super();
  }

  public IntUnitVar(String name, String desc, int flags) {
    super(name, desc, flags);
  }

  public int get() {
    return value;
  }

  public void set(int v) {
    value = v;
    // Exporting here keeps the unit's expressions in step with the new value; before setUnit is
    // called nothing is written.
    setExpressionVariable();
  }

  public void set(UnitVar other) {
    set(((IntUnitVar) other).get());
  }

  protected double getRealValue() {
    return value;
  }

  public void parseSingleLine(String[] words, Parser parser) {
    if (words.length == 3) {
      name = words[1];
      set((int) parser.evaluate(words[2]));
    } else {
      parser.error("Definition of " + words[0] + " requires: name value");
    }
  }

  public String generateSingleLine() {
    return "Int " + getName() + " " + value;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
