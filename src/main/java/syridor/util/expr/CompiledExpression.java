package syridor.util.expr;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syridor.util.RealVector;

/**
 * A compiled list of equations: assignments <code>name = expression</code>,
 * which define the name when it is new, bare expressions, and blocks
 * <code>if condition</code> ... <code>endif</code>, which may nest.
 * Statements are separated by new lines or semicolons.  Evaluation runs
 * the statements in order and returns the value of the last one run.
 */
public class CompiledExpression implements Serializable, Cloneable
{
  /**
   * A name starts with a letter or underscore and may hold digits, underscores and dots, as in
   * "x.y = 2". (?!=) keeps "a == b" a comparison, not an assignment.
   */
  private static final Pattern ASSIGNMENT = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*=(?!=)(.*)");
  /**
   * \b keeps a name such as "iffy" from being read as an if.
   */
  private static final Pattern IF = Pattern.compile("\\s*if\\b(.*)");

  private String[] lines;
  private ArrayList<Statement> statements = new ArrayList<>();

  /// Compiles the given text; a syntax error raises IllegalArgumentException.
  public CompiledExpression(String text)
  {
    // Splitting on ";" means a semicolon can never be part of an expression.
    this(text.split("[;\n]"));
  }

  public CompiledExpression(String[] lines)
  {
    this.lines = lines;
    // next is a one-element array so that nested compile calls move one shared position forward.
    int[] next = {0};
    compile(statements, next, false);
  }

  private void compile(ArrayList<Statement> list, int[] next, boolean inIf)
  {
    while (next[0] < lines.length)
      {
        String line = lines[next[0]++].trim();
        Matcher m;
        if (line.isEmpty())
          continue;
        if (line.equals("endif"))
          {
            if (!inIf)
              throw new IllegalArgumentException("endif without if");
            // Control returns to the enclosing if, with next already past the endif.
            return;
          }
        if ((m = IF.matcher(line)).matches())
          {
            // The condition is evaluated on every run, and its body is compiled as a nested list.
            Statement s = new Statement(null, new Expression(m.group(1)));
            s.body = new ArrayList<>();
            compile(s.body, next, true);
            list.add(s);
          }
        else if ((m = ASSIGNMENT.matcher(line)).matches())
          list.add(new Statement(m.group(1), new Expression(m.group(2))));
        else
          list.add(new Statement(null, new Expression(line)));
      }
    // Reaching the last line inside an if fails.
    if (inIf)
      throw new IllegalArgumentException("if without endif");
  }

  private static class Statement implements Serializable
  {
    String name;
    Expression expression;
    ArrayList<Statement> body = null;
    Statement(String name, Expression expression) { this.name = name; this.expression = expression; }
  }

  /// Runs the equations, writing the values assigned into v.
  public RealVector evaluate(Variables v)
  {
    // Evaluation starts from an empty vector, so equations with no statements give an empty
    // result.
    return run(statements, v, new RealVector(0));
  }

  private RealVector run(ArrayList<Statement> list, Variables v, RealVector last)
  {
    for (Statement s : list)
      {
        last = s.expression.evaluate(v);
        if (s.body != null)
          {
            // The body runs when the first element is nonzero, NaN included. An empty or zero
            // condition skips it and leaves the condition as the value.
            if (last.size() > 0 && last.get(0) != 0)
              last = run(s.body, v, last);
          }
        else if (s.name != null)
          v.set(s.name, new RealVector(last));
      }
    return last;
  }

  public CompiledExpression copy() throws CloneNotSupportedException
  {
    // clone is shallow: the copy shares lines and statements.
    return (CompiledExpression)clone();
  }

  public void print(PrintWriter out, String margin)
  {
    for (String line : lines)
      out.println(margin+line);
  }

  public String toString()
  {
    return String.join("; ", lines);
  }
}
