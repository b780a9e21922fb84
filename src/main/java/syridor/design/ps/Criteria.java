package syridor.design.ps;

import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.expr.Expression;
import syridor.util.expr.Variables;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The design criteria. Units and heat exchangers give the values of the criteria
 * variables (e.g. <code>capcost</code>, <code>opercost</code>); each criterion is an
 * expression over these variables and the globals, e.g. <code>capcost/3 + opercost</code>.
 * The criteria of the parts of a design are combined by each criterion's rule:
 * <code>sum</code> (the default), <code>max</code> or <code>min</code>.
 */
public class Criteria implements Serializable {

    protected ArrayList<String> vars = new ArrayList<String>();
    protected ArrayList<String> names = new ArrayList<String>();
    protected ArrayList<Expression> expressions = new ArrayList<Expression>();
    protected ArrayList<String> ops = new ArrayList<String>();
    protected ArrayList<Double> lowerBounds = new ArrayList<Double>();

    /**
     * E.g. 1500 prints as 1.500E03.
     */
    protected static final DecimalFormat FMT = new DecimalFormat("0.000E00");

    /** Adds a variable that the criteria read. */
    public void addVar(String name) {
        vars.add(name);
    }

    /**
     * Adds a criterion.
     * @param name Name of the criterion.
     * @param expression Expression forming it from the criteria variables.
     * @param op Rule combining its values: sum, max or min.
     * @param lowerBound Lower bound of its values.
     */
    public void add(String name, String expression, String op, double lowerBound) {
        // The rule is checked and the expression built before any list grows, so the four lists
        // stay parallel, indexed by criterion.
        if (!op.matches("sum|max|min"))
            throw new IllegalArgumentException("Criterion rule must be sum, max or min, not " + op);
        Expression e = new Expression(expression);
        names.add(name);
        expressions.add(e);
        ops.add(op);
        lowerBounds.add(lowerBound);
    }

    /** Number of criteria. */
    public int size() { return names.size(); }

    /** Number of criteria variables. */
    public int nVars() { return vars.size(); }

    public String getVar(int j) { return vars.get(j); }

    public String getName(int i) { return names.get(i); }

    public double getLowerBound(int i) { return lowerBounds.get(i); }

    /** The criteria values given the values of the criteria variables, in the order of getVar. */
    public double[] evaluate(double[] vals) {
        // A copy of the globals, so the criteria variables never change them; vals must follow the
        // order of addVar.
        Variables v = Parser.getGlobalVariables().copy();
        for (int j = 0; j < vals.length; j++) v.set(vars.get(j), vals[j]);
        double[] c = new double[size()];
        // The first value of each expression is the criterion.
        for (int i = 0; i < c.length; i++) c[i] = expressions.get(i).evaluate(v).get(0);
        return c;
    }

    /** Combines the value v of criterion c into acc[c]. */
    public void doOp(int c, DoubleArray acc, double v) {
        double a = acc.get(c);
        String op = ops.get(c);
        // Anything but sum or max is min, and add admits only the three. E.g. a=2, v=3 gives 5 for
        // sum, 3 for max and 2 for min. acc should start at 0 for sum, at minus infinity for max
        // and at plus infinity for min.
        acc.get()[c] = op.equals("sum") ? a + v : op.equals("max") ? Math.max(a, v) : Math.min(a, v);
    }

    /** Combines the criteria values v into acc. */
    public void doOps(DoubleArray acc, double[] v) {
        for (int c = 0; c < v.length; c++) doOp(c, acc, v[c]);
    }

    public void doOps(DoubleArray acc, DoubleArray v) {
        doOps(acc, v.get());
    }

    /** The criteria values of a combination: its combined values, as they are. */
    public double[] get(DoubleArray acc) {
        // A copy, so changing the result leaves acc untouched.
        return acc.get().clone();
    }

    public String format(int i, double v) {
        return FMT.format(v);
    }

    public String format(DoubleArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.size(); i++)
            sb.append(i == 0 ? "" : ", ").append(getName(i)).append('=').append(format(i, a.get(i)));
        return sb.toString();
    }

    public void print(PrintWriter out, String margin) {
        out.println(margin + "Criteria variables: " + String.join(" ", vars));
        for (int i = 0; i < size(); i++)
            out.println(margin + (i + 1) + ". " + names.get(i) + " = " + expressions.get(i)
                        + " (" + ops.get(i) + ", lower bound " + lowerBounds.get(i) + ")");
    }
}
