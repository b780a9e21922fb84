package syridor.design.units;

/**
 * A unit variable with a numeric value, which is exported to the unit's expression variables under
 * the variable's name.
 */
public abstract class ExpressionVariableUnitVar extends UnitVar {

  public ExpressionVariableUnitVar() {
    super();
  }

  public ExpressionVariableUnitVar(String name, String description, int flags) {
    super(name, description, flags);
  }

  /** The value as a number. */
  protected abstract double getRealValue();

  /** Writes the value into the unit's expression variables, if the variable has a unit yet. */
  public void setExpressionVariable() {
    // A variable without a unit exports nothing and must be exported again once its unit is set.
    if (unit != null) unit.getExpressionVariables().set(getName(), getRealValue());
  }
}
