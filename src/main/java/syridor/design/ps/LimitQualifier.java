package syridor.design.ps;

/**
   A qualifier for a limit on a named unit.
*/

public class LimitQualifier extends Qualifier {
    protected String unitName;

    public LimitQualifier(String s) {
        // The name is stored as given and returned unchanged by getName.
        unitName = s;
    }

    public String getName() { return unitName; }
    public String toString() { return "Limit " + unitName; }
}
