package syridor.design.units;

import syridor.design.ps.HTR;
import syridor.ui.Parser;

/**
 * A heat transfer requirement of a unit, e.g. a condenser duty, set by the design.
 * Input: <code>HTR NAME</code>.
 */
public class HTRUnitVar extends UnitVar {

  /**
   * Null until the design sets it.
   */
  protected HTR value = null;

  public HTRUnitVar() {
    super();
  }

  public HTRUnitVar(String name, String desc, int flags) {
    super(name, desc, flags);
  }

  public HTR get() {
    return value;
  }

  public void set(HTR h) {
    value = h;
  }

  public void set(UnitVar other) {
    set(((HTRUnitVar) other).get());
  }

  public void parseSingleLine(String[] words, Parser parser) {
    // The input gives only the name; the value comes from the design.
    if (words.length == 2) name = words[1];
    else parser.error("Definition of " + words[0] + " requires: name");
  }

  public String generateSingleLine() {
    return "HTR " + getName();
  }

  public String toString() {
    return value == null ? "undefined" : value.toString();
  }
}
