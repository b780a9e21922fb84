package syridor.design.units;

import syridor.ui.Parser;

import java.io.PrintWriter;

/**
* Implements unit variable taking on boolean values.
* Is an ExpressionVariableUnitVar that will take values 0 or 1 for the expression variable, but a boolean value for its own internal values.
*/

public class BooleanUnitVar extends ExpressionVariableUnitVar implements Cloneable {
  /**
   * Leaves currentvalue false, the field's default.
   */
  public BooleanUnitVar() {
    super();
  }
  public BooleanUnitVar(String name, String desc, int flag) {
    this(name,desc,flag,false);
  }
  public BooleanUnitVar(String name, String desc, int flag, boolean value) {
    super(name,desc,flag);
    // Assigns the field directly, so the expression variable is not updated here, unlike set().
    currentvalue = value;
  }
  public String generateSingleLine() {
    return "Boolean "+getName()+" "+get();
  }
  public boolean get() {
    return currentvalue;
  }
  /**
   * There is only one alternative, so the index is always 0 and selectAlternative() does nothing.
   */
  public int getAlternativeIndex() {
    return 0;
  }
  public int nAlternatives() {
    return 1;
  }
  protected boolean parseLine(String[] words, Parser parser) {
    boolean processed = false;
    switch (words.length) {
    case 2:
      String key = words[0], value = words[1];
      if (key.equals("value")) {
        processed = true;
        // Any other word reports an error and leaves currentvalue unchanged. This path does not
        // call setExpressionVariable().
        if (value.equals("true") || value.equals("T")) {
          currentvalue = true;
        } else if (value.equals("false") || value.equals("F")) {
          currentvalue = false;
        } else {
          parser.error("Value must be either 'true' or 'false'");
        }
      }
    }
    // A "value" line returns false without reaching the superclass. Every other line goes to
    // ExpressionVariableUnitVar.parseLine().
    return processed ? false : super.parseLine(words, parser);
  }
  public void parseSingleLine(String[] word, Parser parser) {
    if (word.length == 3) {
      // Only the exact word "true" sets true. Anything else, including "T", sets false.
      name = word[1];
      set(word[2].equals("true"));
    } else {
      parser.error("Definition of "+this+" requires 2 arguments: name min max n");
    }
  }
  public void print(PrintWriter output, String tab) {
    output.println(getDescription()+": "+getName()+" = "+currentvalue);
  }
  public void selectAlternative(int alternativeindex) {
  }
  public void set(boolean value) {
    currentvalue = value;
    // Keeps the expression variable in step; getRealValue() maps true to 1 and false to 0.
    setExpressionVariable();
  }
  /** Takes the value of another BooleanUnitVar, e.g. of a composite unit's connected variable. */
  public void set(UnitVar unitvar) {
    set(((BooleanUnitVar)unitvar).get());
  }
  public String toString() {
    return currentvalue ? "true" : "false";
  }
  /** Stores the unit variable's internal value. */
  protected boolean currentvalue;
  /**
  * Returns the internal value represented as a number.
  * Used from {@link #setExpressionVariable()} to map the value to the expression variable.
  * @return 1 if <code>currentvalue</code> is true, 0 if <code>currentvalue</code> is false.
  */
  @Override
  protected double getRealValue() {
    return currentvalue ? 1 : 0;
  }
}
