/*
 * Compiles the text once, in the constructor, into a tree of Node objects by recursive descent,
 * one parse method per precedence level from parseOr down to parsePrimary; evaluate then walks
 * that tree against a Variables table, each node returning an array of doubles. All parse methods
 * share the trimmed text and the cursor pos, which next and skipBlanks advance; pos is transient
 * and serves only while constructing. Syntax errors raise IllegalArgumentException with a 1-based
 * position, while evaluation raises ArithmeticException or whatever Variables.get raises for a
 * name.
 */
package syridor.util.expr;

import java.io.Serializable;
import java.util.ArrayList;

import syridor.util.RealVector;

/**
 * An arithmetic expression over named variables.  Values are vectors: a
 * scalar is a vector of one element, and a vector literal is written
 * [a, b, ...].  Operators, by increasing precedence: || and &&;
 * comparisons (&lt; &lt;= &gt; &gt;= == !=, giving 1 or 0); + and -;
 * * and /; unary - and !; ^ (right associative).  Operations are element
 * by element, a scalar going with every element of a vector.  Functions:
 * abs, sqrt, exp, log (natural), log10, and sum, min and max over all the
 * elements of their arguments.  An operation that gives no finite number,
 * such as a division by zero, raises ArithmeticException.
 */
public class Expression implements Serializable
{
  /**
   * The trimmed source, returned by toString and quoted in syntax errors.
   */
  private String text;
  private Node root;

  /// Compiles the expression; a syntax error raises IllegalArgumentException.
  public Expression(String text)
  {
    // Trimmed so that pos, and hence the reported position, counts from the first non-blank
    // character.
    this.text = text.trim();
    pos = 0;
    root = parseOr();
    // Characters left after a full parse mean the input was not one expression: for "1 2" the
    // parse stops after "1", pos reaches 2 past the blank, and the error reports position 3.
    skipBlanks();
    if (pos < this.text.length())
      throw syntaxError();
  }

  public RealVector evaluate(Variables v)
  {
    return new RealVector(root.eval(v));
  }

  public String toString()
  {
    return text;
  }

  // ------------------------------------------------------------------
  // Evaluation tree

  private static abstract class Node implements Serializable
  {
    abstract double[] eval(Variables v);
  }

  /**
   * Turns a NaN or infinite result into ArithmeticException naming the operation; for example 0^-1
   * gives Infinity from Math.pow and raises here.
   */
  private static double check(double r, String what)
  {
    if (Double.isNaN(r) || Double.isInfinite(r))
      throw new ArithmeticException("No finite value for "+what);
    return r;
  }

  private static class Operation extends Node
  {
    String op;
    Node a, b;
    Operation(String op, Node a, Node b) { this.op = op; this.a = a; this.b = b; }
    /**
     * For && and || only the first element of the left value decides the short cut, and the right
     * side is then not evaluated at all.
     */
    double[] eval(Variables v)
    {
      double[] x = a.eval(v);
      if (op.equals("&&") && !isTrue(x)) return new double[]{0};
      if (op.equals("||") && isTrue(x)) return new double[]{1};
      double[] y = b.eval(v);
      // Sizes must match unless one side has one element, which is then paired with every element
      // of the other: [1,2,3]+10 gives [11,12,13], while [1,2]+[1,2,3] raises.
      if (x.length != y.length && x.length != 1 && y.length != 1)
        throw new ArithmeticException("Vectors of different sizes for "+op);
      double[] r = new double[Math.max(x.length, y.length)];
      for (int i=0; i<r.length; i++)
        r[i] = check(apply(x[x.length == 1 ? 0 : i], y[y.length == 1 ? 0 : i]), op);
      return r;
    }
    double apply(double p, double q)
    {
      switch (op)
        {
        case "+": return p+q;
        case "-": return p-q;
        case "*": return p*q;
        case "/":
          // Tested here to give its own message; check would otherwise report the infinite or NaN
          // quotient.
          if (q == 0) throw new ArithmeticException("Division by zero");
          return p/q;
        case "^": return Math.pow(p, q);
        case "<": return p < q ? 1 : 0;
        case "<=": return p <= q ? 1 : 0;
        case ">": return p > q ? 1 : 0;
        case ">=": return p >= q ? 1 : 0;
        case "==": return p == q ? 1 : 0;
        case "!=": return p != q ? 1 : 0;
        // Only && and || reach the default, since the parser builds operations with no other
        // symbols; when no short cut applies, both sides combine element by element, so [1,0] &&
        // [1,1] gives [1,0].
        default: return (op.equals("&&") ? p != 0 && q != 0 : p != 0 || q != 0) ? 1 : 0;
        }
    }
  }

  private static class Function extends Node
  {
    String name;
    ArrayList<Node> args;
    Function(String name, ArrayList<Node> args) { this.name = name; this.args = args; }
    double[] eval(Variables v)
    {
      ArrayList<double[]> values = new ArrayList<>();
      for (Node n : args)
        values.add(n.eval(v));
      if (name.equals("sum") || name.equals("min") || name.equals("max"))
        {
          // Start values make sum() give 0 and min() give Double.MAX_VALUE when there are no
          // elements; max([1,5],3) scans 1, 5, 3 and gives 5.
          double r = name.equals("sum") ? 0 : name.equals("min") ? Double.MAX_VALUE : -Double.MAX_VALUE;
          for (double[] x : values)
            for (double e : x)
              r = name.equals("sum") ? r+e : name.equals("min") ? Math.min(r, e) : Math.max(r, e);
          return new double[]{r};
        }
      // The parser accepts any number of arguments, so the count for single-argument functions is
      // checked only here, at evaluation.
      if (values.size() != 1)
        throw new ArithmeticException(name+" takes one argument");
      double[] x = values.get(0), r = new double[x.length];
      for (int i=0; i<x.length; i++)
        {
          switch (name)
            {
            case "abs": r[i] = Math.abs(x[i]); break;
            case "sqrt": r[i] = Math.sqrt(x[i]); break;
            case "exp": r[i] = Math.exp(x[i]); break;
            case "log": r[i] = Math.log(x[i]); break;
            // Only log10 reaches the default, as parsePrimary admits no other names.
            default: r[i] = Math.log10(x[i]); break;
            }
          // For example sqrt(-1) gives NaN and log(0) gives -Infinity, both raising with the
          // function and argument in the message.
          check(r[i], name+"("+x[i]+")");
        }
      return r;
    }
  }

  /**
   * Only the first element counts; an empty vector is false.
   */
  private static boolean isTrue(double[] x)
  {
    return x.length > 0 && x[0] != 0;
  }

  // ------------------------------------------------------------------
  // Recursive descent parser

  private transient int pos;

  private IllegalArgumentException syntaxError()
  {
    return new IllegalArgumentException("Syntax error in expression \""+text+"\" at position "+(pos+1));
  }

  private void skipBlanks()
  {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
  }

  /// Consumes the first of the operators that comes next, or returns null.
  private String next(String... ops)
  {
    skipBlanks();
    // Each operator is tried in the given order, so callers list two-character operators first; a
    // one-character operator starting with <, >, = or ! is refused when "=" follows, so "!" in
    // "!=" or "<" in "<=" is never taken alone.
    for (String op : ops)
      if (text.startsWith(op, pos)
          && !(op.length() == 1 && "<>=!".indexOf(op.charAt(0)) >= 0 && text.startsWith("=", pos+1)))
        {
          pos += op.length();
          return op;
        }
    return null;
  }

  private Node parseOr()
  {
    Node n = parseAnd();
    // The loop builds a left-leaning tree, so a||b||c is (a||b)||c.
    while (next("||") != null)
      n = new Operation("||", n, parseAnd());
    return n;
  }

  private Node parseAnd()
  {
    Node n = parseComparison();
    while (next("&&") != null)
      n = new Operation("&&", n, parseComparison());
    return n;
  }

  private Node parseComparison()
  {
    Node n = parseSum();
    // Not a loop: in a<b<c the second "<" is left over and ends in a syntax error.
    String op = next("<=", ">=", "==", "!=", "<", ">");
    return op == null ? n : new Operation(op, n, parseSum());
  }

  private Node parseSum()
  {
    Node n = parseProduct();
    String op;
    // Left associative: 8-2-1 becomes (8-2)-1 = 5.
    while ((op = next("+", "-")) != null)
      n = new Operation(op, n, parseProduct());
    return n;
  }

  private Node parseProduct()
  {
    Node n = parseUnary();
    String op;
    while ((op = next("*", "/")) != null)
      n = new Operation(op, n, parseUnary());
    return n;
  }

  private Node parseUnary()
  {
    // Signs bind looser than ^, because parsePower is reached below them: -2^2 parses as 0-(2^2) =
    // -4.
    String op = next("-", "+", "!");
    if (op == null)
      return parsePower();
    Node n = parseUnary();
    if (op.equals("-"))
      return new Operation("-", new Constant(0), n);
    // ! is expressed as n == 0, giving 1 where an element is zero and 0 elsewhere; unary + leaves
    // the operand as it is.
    return op.equals("!") ? new Operation("==", n, new Constant(0)) : n;
  }

  private Node parsePower()
  {
    Node n = parsePrimary();
    // The exponent is parsed by parseUnary, which comes back here, making ^ right associative and
    // allowing a signed exponent: 2^3^2 = 2^9 = 512, and 2^-1 = 0.5.
    return next("^") == null ? n : new Operation("^", n, parseUnary());
  }

  private Node parsePrimary()
  {
    // Blanks are skipped so that start below marks the first character of a number or name.
    skipBlanks();
    if (next("(") != null)
      {
        Node n = parseOr();
        if (next(")") == null)
          throw syntaxError();
        return n;
      }
    // Elements are concatenated by List, so [1,[2,3]] gives [1,2,3] and [] gives an empty vector.
    if (next("[") != null)
      return new List(parseArguments("]"));
    int start = pos;
    if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
      {
        // Accepts "1.", ".5" and "2e-3"; a lone "." fails lookingAt and is a syntax error.
        java.util.regex.Matcher m = java.util.regex.Pattern
          .compile("(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(text).region(pos, text.length());
        if (!m.lookingAt())
          throw syntaxError();
        pos = m.end();
        return new Constant(Double.parseDouble(m.group()));
      }
    // Dots are part of a name, so "a.b" is a single variable, matching the names Variables.define
    // allows.
    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.".indexOf(text.charAt(pos)) >= 0))
      pos++;
    // Rejects an empty name, at the end of the text or at a character such as ")", and one
    // starting with anything but a letter or underscore.
    if (start == pos || !Character.isLetter(text.charAt(start)) && text.charAt(start) != '_')
      throw syntaxError();
    String name = text.substring(start, pos);
    // A name followed by "(", blanks allowed between, is a function call; otherwise it is a
    // variable, looked up at each evaluation.
    if (next("(") == null)
      return new Name(name);
    if (!name.matches("abs|sqrt|exp|log|log10|sum|min|max"))
      throw new IllegalArgumentException("Unknown function "+name+" in expression \""+text+"\"");
    return new Function(name, parseArguments(")"));
  }

  private ArrayList<Node> parseArguments(String close)
  {
    ArrayList<Node> args = new ArrayList<>();
    // An immediate closing sign gives no arguments, as in "sum()" or "[]"; a trailing comma, as in
    // "[1,]", fails in parsePrimary.
    if (next(close) != null)
      return args;
    do
      args.add(parseOr());
    while (next(",") != null);
    if (next(close) == null)
      throw syntaxError();
    return args;
  }

  private static class Constant extends Node
  {
    double value;
    Constant(double value) { this.value = value; }
    double[] eval(Variables v) { return new double[]{value}; }
  }

  private static class Name extends Node
  {
    String name;
    Name(String name) { this.name = name; }
    /**
     * Read at each call, so changing the table between evaluations changes the result; an
     * undefined name raises VariableException.
     */
    double[] eval(Variables v) { return v.get(name).get(); }
  }

  private static class List extends Node
  {
    ArrayList<Node> elements;
    List(ArrayList<Node> elements) { this.elements = elements; }
    double[] eval(Variables v)
    {
      ArrayList<Double> r = new ArrayList<>();
      for (Node n : elements)
        for (double x : n.eval(v))
          r.add(x);
      return r.stream().mapToDouble(Double::doubleValue).toArray();
    }
  }
}
