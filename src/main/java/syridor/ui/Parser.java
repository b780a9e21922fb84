package syridor.ui;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.util.RealVector;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Expression;
import syridor.util.expr.Variables;

/**
 * Reader of the Syridor input language.  An input is a sequence of
 * <ul>
 * <li>object blocks: a line <code>fully.qualified.Class name</code>, the
 *     object's command lines, then <code>end</code>; the object is created,
 *     named, handed the lines through its <code>parse</code> method and
 *     registered under its name;</li>
 * <li>global assignments <code>name = expression</code>.</li>
 * </ul>
 * Words are separated by blanks; a string in double quotes is one word;
 * <code>#</code> starts a comment.  Numbers are expressions over the
 * global variables.
 */
public class Parser
{
  /// The global variables, shared by all inputs.
  private static Variables globals = new Variables();
  /// The objects defined so far, by name.
  private static Hashtable<String,Object> objects = new Hashtable<>();

  /**
   * Pi is defined before any input runs. globals is static, so it is shared by every parser.
   */
  static
  {
    globals.define("Pi", "The ratio of a circle's circumference to its diameter");
    globals.set("Pi", Math.PI);
  }

  /// The objects this input defined, in order.
  private ArrayList<EGO> defined = new ArrayList<>();

  private BufferedReader in;
  private String filename;
  /**
   * Every physical line is counted, blank and comment lines too, so error messages name the real
   * line.
   */
  private int lineNumber = 0;

  public Parser(Reader reader, String filename)
  {
    in = new BufferedReader(reader);
    this.filename = filename;
  }

  public Parser(String filename) throws IOException
  {
    this(new FileReader(filename), filename);
  }

  public static Variables getGlobalVariables()
  {
    return globals;
  }

  /// Reads the whole input.
  public void run()
  {
    String[] words;
    while ((words = readWords()) != null)
      {
        // Words are joined again with single blanks; quotes and comments are already gone.
        String line = String.join(" ", words);
        // A line with "=" anywhere in it goes to the expression compiler, so an object name cannot
        // contain "=". Semicolons split the line into several statements, all run on globals.
        if (line.contains("="))
          {
            try
              {
                new CompiledExpression(line).evaluate(globals);
              }
            catch (RuntimeException e)
              {
                error(e.getMessage());
              }
          }
        else if (words.length >= 2)
          {
            // The name is the rest of the line, so it may hold blanks: "my.pkg.Pump feed pump"
            // names the object "feed pump".
            String name = line.substring(words[0].length()+1);
            EGO obj = null;
            try
              {
                obj = make(words[0]);
              }
            catch (Throwable e)
              {
                error("Unable to create object "+name+" of class "+words[0]+": "+e);
                // The object's lines, up to a lone "end", are skipped so that they are not read as
                // top-level lines.
                while ((words = readWords()) != null && !(words.length == 1 && words[0].equals("end")))
                  ;
              }
            if (obj != null)
              {
                obj.setName(name);
                // The object reads its own lines from this parser, through getLine.
                obj.parse(this);
                // The object is registered only after parsing, so its own name is not yet bound
                // while it parses. A later object of the same name replaces it here, but both stay
                // in defined.
                objects.put(name, obj);
                defined.add(obj);
              }
          }
        else
          error("Unrecognized line: "+line);
      }
  }

  /// The next line of input as words, skipping blank lines and comments.
  /// At the end of the input, which should not come inside an object
  /// block, an error is reported and "end" is returned.
  public String[] getLine()
  {
    // getLine never returns null. At the end of input it gives "end", so loops waiting for "end"
    // stop.
    String[] words = readWords();
    if (words == null)
      {
        error("End of input inside an object definition: end assumed");
        words = new String[]{"end"};
      }
    return words;
  }

  /// The next non-empty line as words, or null at the end of the input.
  private String[] readWords()
  {
    try
      {
        String line;
        while ((line = in.readLine()) != null)
          {
            lineNumber++;
            String[] words = split(line);
            if (words.length > 0)
              return words;
          }
      }
    catch (IOException e)
      {
        // A read failure is reported and treated as the end of the input.
        error("Unable to read input: "+e.getMessage());
      }
    return null;
  }

  /// Splits a line into words, dropping the comment.
  static String[] split(String line)
  {
    ArrayList<String> words = new ArrayList<>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : line.toCharArray())
      {
        // Quotes switch quoting and are not kept. For example, a "b c"d gives [a, b cd], and ""
        // alone gives one empty word. Inside quotes, # and blanks are kept.
        if (c == '"')
          {
            quoted = !quoted;
            if (word == null)
              word = new StringBuilder();
          }
        else if (!quoted && c == '#')
          break;
        else if (!quoted && Character.isWhitespace(c))
          {
            if (word != null)
              words.add(word.toString());
            word = null;
          }
        else
          (word == null ? word = new StringBuilder() : word).append(c);
      }
    if (word != null)
      words.add(word.toString());
    return words.toArray(new String[0]);
  }

  /// Reports an error in the input; the run goes on.
  public void error(String msg)
  {
    // Reporting does not stop the run.
    Settings.output.printf("** Error in %s, line %d: %s\n", filename, lineNumber, msg);
  }

  /// The value of an expression over the global variables (NaN, after an
  /// error is reported, when it has none).
  public double evaluate(String expr)
  {
    try
      {
        // Only the first element is used. An empty result throws inside the try, so it gives NaN.
        return new Expression(expr).evaluate(globals).get(0);
      }
    catch (RuntimeException e)
      {
        error("Unable to evaluate "+expr+": "+e.getMessage());
        return Double.NaN;
      }
  }

  /// The vector value of an expression, e.g. <code>[1,2,x]</code>.
  public RealVector vectorEvaluate(String expr)
  {
    try
      {
        return new Expression(expr).evaluate(globals);
      }
    catch (RuntimeException e)
      {
        error("Unable to evaluate "+expr+": "+e.getMessage());
        // On error the result is an empty vector.
        return new RealVector(0);
      }
  }

  public int[] integerVectorEvaluate(String expr)
  {
    double[] v = vectorEvaluate(expr).get();
    int[] r = new int[v.length];
    for (int i=0; i<v.length; i++)
      r[i] = (int)v[i];
    return r;
  }

  /// The objects this input defined, in order.
  public ArrayList<EGO> getObjects()
  {
    // This is the live list, not a copy.
    return defined;
  }

  /// The object defined under this name, or null.
  public Object getIdentifier(String name)
  {
    return objects.get(name);
  }

  /// The object defined under this name if it is of the given type, or null.
  public Object get(String name, String type)
  {
    Object obj = objects.get(name);
    // An object that is not an EGO, or has another type, gives null.
    return obj instanceof EGO && ((EGO)obj).getType().equals(type) ? obj : null;
  }

  /// A new object of the named class, or null if none can be made.
  public Object createEGO(String className)
  {
    try
      {
        return make(className);
      }
    catch (Throwable e)
      {
        // Any failure gives null, and nothing is reported.
        return null;
      }
  }

  private EGO make(String className) throws ReflectiveOperationException
  {
    // The class needs a no-argument constructor this code can reach.
    return (EGO)Class.forName(className).getDeclaredConstructor().newInstance();
  }
}
