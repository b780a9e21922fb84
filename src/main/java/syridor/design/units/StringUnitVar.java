/*
 * Holds a text unit variable. Because it overrides no export method, its value never reaches the
 * unit's expression variables.
 */
package syridor.design.units;

import syridor.ui.Parser;

/** A text unit variable. Input: <code>String NAME VALUE</code> (quote a value with spaces). */
public class StringUnitVar extends UnitVar {

  protected String value = null;

  public StringUnitVar() {
    super();
  }

  public String get() {
    return value;
  }

  public void set(String s) {
    value = s;
  }

  public void set(UnitVar other) {
    set(((StringUnitVar) other).get());
  }

  public void parseSingleLine(String[] words, Parser parser) {
    // Exactly three words are needed, so the value must arrive as one word.
    if (words.length == 3) {
      name = words[1];
      set(words[2]);
    } else {
      parser.error("Definition of " + words[0] + " requires: name value");
    }
  }

  public String generateSingleLine() {
    // The quotes around the value let a value containing spaces be read back as one word.
    return "String " + getName() + " \"" + value + "\"";
  }

  public String toString() {
    return value == null ? "undefined" : value;
  }
}
