package syridor.design.units;

import syridor.base.EGO;
import syridor.ui.Parser;

import java.io.PrintWriter;

/**
 * A variable of a unit model: a specification, a parameter, a feed, a product, a heat transfer
 * requirement or a result. The flags say which (they may be combined):
 * <dl>
 * <dt>1 <dd>specification: its alternatives are enumerated, it is exported to the expressions and saved
 * <dt>2 <dd>tunable
 * <dt>4 <dd>feed
 * <dt>8 <dd>output (product)
 * <dt>16 <dd>heat transfer requirement
 * <dt>32 <dd>result only
 * <dt>64 <dd>parameter: exported to the expressions and saved
 * <dt>128 <dd>exported to the expressions
 * </dl>
 * In a unit's input, <code>new FLAGS DESCRIPTION TYPE NAME VALUES...</code> defines a variable and
 * <code>TYPE NAME VALUES...</code> updates one (see parseSingleLine of each type).
 */
public abstract class UnitVar extends EGO implements Cloneable {

  /** A value outside the range of the variable. */
  public static class OutOfBoundsException extends Exception {
    public OutOfBoundsException(String message) {
      super(message);
    }
  }

  protected String description = "";
  /**
   * A bit set of the flags in the class comment.
   */
  protected int flags = 0;
  /** The unit whose expression variables this variable is exported to. */
  protected UnitModel unit = null;

  public UnitVar() {
    super();
    type = "unitvar";
  }

  public UnitVar(String name, String description, int flags) {
    super(name);
    type = "unitvar";
    this.description = description;
    this.flags = flags;
  }

  /** True if the given flag bit is set. */
  public boolean is(int flag) {
    // With a mask of several bits, this is true if any of them is set.
    return (flags & flag) != 0;
  }

  public boolean isSpecification() {
    return is(1);
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setUnit(UnitModel unit) {
    this.unit = unit;
  }

  /** An independent copy with the same class, flags and value, of no unit. */
  public UnitVar copy() {
    UnitVar v = (UnitVar) clone();
    // Detached from the unit, so exporting the copy writes into no unit's expressions.
    v.unit = null;
    return v;
  }

  /** Reads the single line TYPE NAME VALUES... */
  public abstract void parseSingleLine(String[] words, Parser parser);

  /** The single line that parseSingleLine reads back. */
  public abstract String generateSingleLine();

  /** A variable has one alternative unless its type enumerates several. */
  public int nAlternatives() {
    // Returning 1 leaves the product in UnitVarTable.nSpecAlternatives unchanged.
    return 1;
  }

  public int getAlternativeIndex() {
    return 0;
  }

  /**
   * There are no alternatives to select, so the value is left as it is.
   */
  public void selectAlternative(int i) {
  }

  /** Takes the value of a variable of the same type. */
  public abstract void set(UnitVar other) throws OutOfBoundsException;

  /** Writes the value into the unit's expression variables; only numeric variables have one. */
  public void setExpressionVariable() {
  }

  public void print(PrintWriter out, String margin) {
    out.println(margin + getName() + " = " + this + " (" + description + ")");
  }
}
