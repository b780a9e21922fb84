package syridor.util.expr;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import syridor.ui.Parser;

/**
 * A set of equations as written, one per line; see CompiledExpression for
 * the language.
 */
public class Equations implements Serializable
{
  private ArrayList<String> lines = new ArrayList<>();

  public Equations()
  {
  }

  public Equations(String[] lines)
  {
    for (String line : lines)
      this.lines.add(line);
  }

  /// Equations from text, separated by new lines or semicolons.
  public Equations(String text)
  {
    // Empty pieces are kept; compilation skips blank lines.
    this(text.split("[;\n]"));
  }

  /// Reads the equations on the parser's following lines, up to "end".
  public void parse(Parser p)
  {
    String[] words;
    // Only a line that is exactly "end" stops reading; "end x" is kept as an equation. getLine
    // gives "end" at the end of input, so the loop always stops.
    while (!(words = p.getLine())[0].equals("end") || words.length > 1)
      lines.add(String.join(" ", words));
  }

  public CompiledExpression getCompiledExpression()
  {
    // The equations are compiled fresh on each call; a syntax error throws
    // IllegalArgumentException.
    return new CompiledExpression(lines.toArray(new String[0]));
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
