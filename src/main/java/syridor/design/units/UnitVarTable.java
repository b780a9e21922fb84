package syridor.design.units;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/** The variables of a unit model, by name, in the order they were added. */
public class UnitVarTable implements Cloneable, Serializable {

  /**
   * Insertion order decides the order of the key and which specification varies fastest.
   */
  private LinkedHashMap<String, UnitVar> vars = new LinkedHashMap<String, UnitVar>();

  public void addVariable(UnitVar v) {
    // A name already present is replaced but keeps its original position.
    vars.put(v.getName(), v);
  }

  /**
   * Replaces the variable of the same name, which keeps its flags, description and unit.
   * @return false if there is no variable of that name.
   */
  public boolean replaceVariable(UnitVar v) {
    UnitVar old = vars.get(v.getName());
    if (old == null) return false;
    // The new variable takes over the old one's role; only its type and value come from the input.
    v.flags = old.flags;
    v.description = old.description;
    v.unit = old.unit;
    vars.put(v.getName(), v);
    return true;
  }

  /** The variable of that name, or null. */
  public UnitVar getVar(String name) {
    return vars.get(name);
  }

  public Enumeration<UnitVar> getVariables() {
    return Collections.enumeration(vars.values());
  }

  /** The variables with the flag, in order; null if there are none. */
  private UnitVar[] getVariables(int flag) {
    ArrayList<UnitVar> l = new ArrayList<UnitVar>();
    for (UnitVar v : vars.values()) if (v.is(flag)) l.add(v);
    // Returns null rather than an empty array when no variable has the flag.
    return l.isEmpty() ? null : l.toArray(new UnitVar[l.size()]);
  }

  public UnitVar[] getSpecifications() {
    return getVariables(1);
  }

  public UnitVar[] getFeedVariables() {
    return getVariables(4);
  }

  public UnitVar[] getOutputVariables() {
    return getVariables(8);
  }

  public UnitVar[] getHTRVariables() {
    return getVariables(16);
  }

  /** The number of combinations of the alternatives of the specifications. */
  public int nSpecAlternatives() {
    int n = 1;
    // For example, specifications with 3 and 4 alternatives give 12 combinations.
    for (UnitVar v : vars.values()) if (v.is(1)) n *= v.nAlternatives();
    return n;
  }

  /** Selects combination a: the first specification varies fastest. */
  public void selectSpecAlternative(int a) {
    for (UnitVar v : vars.values()) {
      // The > 0 test avoids dividing by zero for a variable without alternatives.
      if (v.is(1) && v.nAlternatives() > 0) {
        // Decodes a as mixed radix. With 3 and 4 alternatives, a = 7 selects 7 % 3 = 1 for the
        // first and 7 / 3 = 2 for the second.
        v.selectAlternative(a % v.nAlternatives());
        a /= v.nAlternatives();
      }
    }
  }

  /** The values of the specifications, e.g. <code>(key=C2,P=1.0)</code>. */
  public String getKey() {
    StringBuilder sb = new StringBuilder("(");
    for (UnitVar v : vars.values())
      if (v.is(1)) sb.append(sb.length() > 1 ? "," : "").append(v.getName()).append('=').append(v);
    return sb.append(')').toString();
  }

  public void setUnit(UnitModel u) {
    for (UnitVar v : vars.values()) v.setUnit(u);
  }

  /** Exports the specifications, parameters and exported variables to the expressions. */
  public void setExpressionVariables() {
    // Only variables with flag 1, 64 or 128 are exported; the others are left alone.
    for (UnitVar v : vars.values()) if (v.is(1) || v.is(64) || v.is(128)) v.setExpressionVariable();
  }

  public int nVars() {
    return vars.size();
  }

  public void print(PrintWriter out, String prefix) {
    out.println(prefix + " Unit variables");
    for (UnitVar v : vars.values()) v.print(out, "    ");
  }

  /** A copy with copies of the variables. */
  public Object clone() {
    UnitVarTable t = new UnitVarTable();
    // Uses clone, not copy, so the unit field is not cleared here.
    for (UnitVar v : vars.values()) t.vars.put(v.getName(), (UnitVar) v.clone());
    return t;
  }
}
