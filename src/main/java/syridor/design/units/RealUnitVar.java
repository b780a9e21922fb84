/*
 * Holds a real unit variable whose range is split into n alternatives that enumeration steps
 * through by index. The alternative and fraction methods map an index to a value and back;
 * LogRealUnitVar overrides only these two to get log spacing. Every path that changes the value
 * also exports it to the unit's expression variables.
 */
package syridor.design.units;

import syridor.ui.Parser;

import java.io.PrintWriter;

/**
 * A real unit variable with a range [min,max] holding n discrete values, its alternatives:
 * min, min+(max-min)/(n-1), ..., max. With n = 1 the value may lie anywhere in the range.
 * Input: <code>Real NAME MIN MAX N [VALUE]</code>; the value is MIN unless given.
 */
public class RealUnitVar extends ExpressionVariableUnitVar {

  protected double min = 0.0, max = 0.0, value = 0.0;
  protected int n = 1;

  public RealUnitVar() {
    super();
  }

  public RealUnitVar(String name, String desc, int flags) {
    super(name, desc, flags);
  }

  public RealUnitVar(String name, String desc, int flags, double min, double max, int n) {
    // When no value is given, the value starts at min.
    this(name, desc, flags, min, max, n, min);
  }

  public RealUnitVar(String name, String desc, int flags, double min, double max, int n, double value) {
    super(name, desc, flags);
    this.min = min;
    this.max = max;
    this.n = n;
    this.value = value;
  }

  public double get() {
    return value;
  }

  public double getMinimum() {
    return min;
  }

  public void set(double v) throws OutOfBoundsException {
    // The check comes before the assignment, so a rejected value leaves both the field and the
    // exported expression variable unchanged.
    if (v < min || v > max)
      throw new OutOfBoundsException("Value " + v + " of " + getName() + " outside its range [" + min + ", " + max + "]");
    value = v;
    setExpressionVariable();
  }

  public void set(UnitVar other) throws OutOfBoundsException {
    set(((RealUnitVar) other).get());
  }

  public void setRange(double low, double up) {
    // Only the bounds change: value and n stay as they were, so the current value may lie outside
    // the new range.
    min = low;
    max = up;
  }

  /** Number of discrete values (alternatives) in the range. */
  public void setNValues(int n) {
    this.n = n;
  }

  public int nAlternatives() {
    return n;
  }

  /** Alternative i of n, 0 <= fraction <= 1 across the range. */
  protected double alternative(double fraction) {
    // With min 1, max 5 and n 3, index 1 gives fraction 0.5 and the value 3.
    return min + fraction * (max - min);
  }

  protected double fraction(double v) {
    return (v - min) / (max - min);
  }

  public int getAlternativeIndex() {
    // The value is rounded to the nearest alternative: with min 1, max 5 and n 3, a value of 3.4
    // gives fraction 0.6, then 0.6 * 2 = 1.2, which rounds to index 1. With n of 1 or less the
    // index is always 0.
    return n > 1 ? (int) Math.round(fraction(value) * (n - 1)) : 0;
  }

  public void selectAlternative(int i) {
    // For n of 1 or less the value is left as it is, but it is still exported. The cast to double
    // keeps the division from truncating to 0.
    if (n > 1) value = alternative((double) i / (n - 1));
    setExpressionVariable();
  }

  protected double getRealValue() {
    return value;
  }

  public void parseSingleLine(String[] words, Parser parser) {
    // Unlike set, this path does no range check, so an input VALUE outside [MIN, MAX] is kept.
    if (words.length == 5 || words.length == 6) {
      name = words[1];
      min = parser.evaluate(words[2]);
      max = parser.evaluate(words[3]);
      n = (int) parser.evaluate(words[4]);
      value = words.length == 6 ? parser.evaluate(words[5]) : min;
      setExpressionVariable();
    } else {
      parser.error("Definition of " + words[0] + " requires: name min max n [value]");
    }
  }

  public String generateSingleLine() {
    return "Real " + getName() + " " + min + " " + max + " " + n + " " + value;
  }

  public void print(PrintWriter out, String margin) {
    out.println(margin + description + ": " + getName() + " = " + value + " from [" + min + ", " + max + "] ("
                + n + " values)");
  }

  public String toString() {
    return String.valueOf(value);
  }
}
