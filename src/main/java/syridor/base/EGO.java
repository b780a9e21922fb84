package syridor.base;

import syridor.design.ps.Debug;
import syridor.ui.Parser;
import syridor.util.ExpressionModel;
import syridor.util.Misc;
import syridor.util.Model;
import syridor.util.RealVector;
import syridor.util.Sort;
import syridor.util.expr.Variables;
import syridor.util.opt.Infeasibility;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The <b>EGO class: The Generic Object</b>
 *
 * Any object which is to be maintained as part of the Syridor system
 * should be a descendent of this class.  This class implements certain
 * low level and common functionality which allows for the creation of
 * user interfaces, project maintenance and control, etc.
 */


public class EGO implements Serializable,
						    Cloneable,
						    Sort.Sortable
{
  /// DEBUGGING
  public static boolean debug = false;
  private static final int debuglevel = 9;

  /// VERSION INFORMATION
  private static String version = "2022-01-12 15:57:36";
  /**
   * Runs once, when the class is first loaded, not once per object.
   */
  static
  {
    Settings.output.printf(": <%s> EGO, the Syridor system generic object\n",version);
  }

  /// Default prompt.
  public static final String DEFAULT_OUTPUT_PROMPT = "    ";

  /// Flag indicating whether input text should be flushed.
  protected boolean flush = false;

  /// Flag indicating whether we are currently printing the object contents or not.
  protected boolean inReport = false;

  /// The model for this object.
  protected Model model = null;

  /// The name of the object.
  protected String name = "noname";

  /// Generic exception that can be thrown, overridden throughout this inheritance tree.
  public static final Error NOT_IMPLEMENTED_EXCEPTION =
    new Error("Method or class not yet fully implemented. Sorry.");

  /// The type of the object, i.e., its class name with some special cases.
  protected String type = "ego";

  /// The variables used when evaluating the model.
  public Variables variables = null;

  /// Default constructor.
  public EGO()
  {
    // Every constructed object is counted. Objects made by clone() skip constructors, so copies
    // are not counted.
    Statistic.OBJECTS.count();
  }

  /// Constructor for an object with the given name.
  public EGO(String name)
  {
  	this.name = name;
    Statistic.OBJECTS.count();
  }

  /// Shallow copy of this object.
  public Object clone()
  {
    // EGO implements Cloneable, so Object.clone does not throw here. The catch is only reached if
    // that interface is removed. The copy shares model and variables with the original.
    try
      {
				return super.clone();
      }
    catch(CloneNotSupportedException e)
      {
				System.err.println( e );
				System.err.println( "ERROR: System can not operate without cloning" );
				throw new InternalError( e.toString() );
      }
  }

  /// Method to help in the creation of arrays of the Method class.
  protected final Method[] combineMethods(Method[] m1, Method[] m2)
  {
    // Result is m1 followed by m2, keeping each array's order. Neither array may be null.
    Method[] m = new Method[m1.length+m2.length];
    System.arraycopy(m1,0,m,0,m1.length);
    System.arraycopy(m2,0,m,m1.length,m2.length);
    return m;
  }


  /// From Sort.Sortable interface implementation.
  /// This method allows the ordering of classes extending this
  /// class on the basis of a cast object instance.
  ///
  /// NOTE: The casting to an EGO object is potentially unnecessary
  /// as this is already guaranteed by the purposes for which this
  /// method was created.  However, if you are getting an error here,
  /// it is very possible that you are trying to sort an object which
  /// is a subclass of EGO but does not re-implement this method.
  ///
  public int compareTo(Sort.Sortable obj)
  {
    // Orders by name only. A non-EGO argument throws ClassCastException, and a null name on this
    // object throws NullPointerException.
    return this.getName().compareTo(((EGO)obj).getName());
  }

  /// Function that creates an argument of the correct type.  Used for
  /// the parse function, in which all arguments given are strings.
  /// They need to be transformed into arguments that match the actual
  /// method.  This function converts the strings into the appropriate
  /// classes, using introspection.  Note that this function is still
  /// experimental as not all classes are handled.
  ///
  /// It is assumed that this method is called with a valid parser as
  /// the string arguments may represent object instances known to
  /// that parser and need to be converted accordingly.
  private Object[] createArgument(Class[] ptypes, String []args, Parser parser)
  {
    Object []margs = new Object[args.length];

    // The loop stops as soon as margs becomes null, so one argument that cannot be converted
    // abandons the whole call. ptypes must be at least as long as args.
    for (int i=0; i<args.length && margs != null; i++)
      {
	if (debug)
	  Settings.output.println("DDD EGO.createArgument: arg "+i+" is "+args[i]+" and should be of type "+ptypes[i].getName());
	// Only the exact lowercase words "true", "t", "yes" and "y" give true. Anything else,
	// including "True", gives false.
	if (ptypes[i].getName().equals("boolean"))
	  margs[i] = new Boolean(args[i].equals("true")||args[i].equals("t") || args[i].equals("yes") || args[i].equals("y"));
	else if (ptypes[i].getName().equals("double"))
	  {
	    Debug.println(debuglevel,"Argument is a double");
	    // The text is evaluated by the parser, so an expression is accepted as well as a literal.
	    margs[i] = new Double(parser.evaluate(args[i]));
	  }
	else if (ptypes[i].getName().equals("int"))
	  {
	    Debug.println(debuglevel,"Argument is an integer");
	    // The double result is cast, truncating toward zero: 3.9 becomes 3 and -3.9 becomes -3.
	    margs[i] = new Integer((int)parser.evaluate(args[i]));
	  }
	else if (ptypes[i].getName().equals("String") || ptypes[i].getName().equals("java.lang.String"))
	  {
	    Debug.println(debuglevel,"Argument is a string");
	    margs[i] = args[i];
	  }
	else if (ptypes[i].getName().equals("[D"))
	  {
	    Debug.println(debuglevel,"Argument is an array of doubles?");
	    /// Assume symbolic representation of an array.
	    margs[i] = parser.vectorEvaluate(args[i]).get();
	  }
	else if (ptypes[i].getName().equals("[I"))
	  {
	    if (debug)
	      Settings.output.printf("DDD Argument is an array of integers\n");
	    margs[i] = parser.integerVectorEvaluate(args[i]);
	  }
	else
	  {
	    /// Let's see if the argument corresponds to a known object
	    /// for the parser, in which case we can use it.
	    Object obj = parser.getIdentifier(args[i]);
	    if (obj != null)
	      {
		Debug.println(debuglevel, " Found argument as an EGO object known to the parser so using it as argument");
		margs[i] = obj;
	      }
	    else
	      /// We don't know what type of argument we're dealing with.
	      /// Set margs to null so that calling methods know that no
	      /// arguments could be created.
	      margs = null;
	  }
      }
    // Either null, or an array the same length as args.
    return margs;
  }


  /// Evaluates the model of this object, if any, initializing the
  /// object first when needed.
  public RealVector evaluateModel() throws Infeasibility
  {
    // Initialization is lazy. Any failure is printed and rethrown as IllegalArgumentException, not
    // as Infeasibility.
    if (!initialized)
      try
	{
	  initialize();
	}
      catch (Exception e)
	{
	  e.printStackTrace(Settings.output);
	  throw new IllegalArgumentException("Unable to initialize "+getName());
	}

    if (debug)
      Settings.output.printf("DDD EGO object %s (%s) model evaluation, model=%s\n",getName(),getClass(),model);

    // Returns null when no model is defined, so callers must allow for that.
    if (null != model)
      {
	RealVector f = model.evaluate(variables);
	if (debug)
	  Settings.output.printf("DDD EGO.evaluateModel() : returns %s\n",f);
	return f;
      }
    return null;
  }


  /// Flag indicating if the object has been initialized or not.
  protected boolean initialized = false;

  protected void generateSaveOutput(PrintWriter outf)
  {
  }

  /// Access the date of definition for this object.
  public String getDate()
  {
    // An object that was never dated is stamped at the time of the first query.
    if (date == null)
      setDate();
    return ""+date;
  }

  protected ISODate date = null;


  /// Access the parent of this object, i.e. the object used to generate
  /// this object.
  public String getParent()
  {
    return parent;
  }
  protected String parent = null;


  /// Returns sub-objects.  Used for object histories.  By default,
  /// return an empty vector as the general objects does not use sub
  /// objects.
  public Vector getReferencedObjects()
  {
    // A new empty Vector is returned on each call.
    return new Vector();
  }


	public String getType()
	{
		return type;
	}


  /// Returns the methods available through this class.
  public Method[] getMethods()
  {
    // Both entries take no arguments, return nothing and are marked as not modifying the object.
    // Subclasses can append their own entries with combineMethods.
    return new Method[]{
      new Method("print",0,0,false),
      new Method("printHTML",0,0,false)};
  }


  /// Access the name of the object.
  public String getName()
  {
    return name;
  }



  public void initialize() throws Exception
  {
    // The flag is set before model.initialize(), so evaluateModel will not call initialize again
    // even if this call throws.
    initialized = true;
    if (model != null)
      model.initialize();
    // Variables are taken from the globals only once, and only when a model exists. Values already
    // set are kept on re-initialization.
    if (variables == null && model != null)
      variables = Parser.getGlobalVariables().copy();
  }


  /// Generic parse function for an EGO-derived object.  This
  /// recognizes a set of commands that are the same for all objects
  /// while leaving user-defined parsing routines for sub-classes.
  public void parse(Parser parser)
  {
    boolean finished = false;
    // Null or empty lines are ignored. While flush is set, every line is skipped until "end",
    // which both clears flush and finishes the object.
    while (!finished)
      {
	String[] words = parser.getLine();

	if (words != null && words.length > 0)
	  {
	    if (flush)
	      {
		if (words[0].equals("end"))
		  {
		    finished = true;
		    flush = false;
		  }
	      }
	    else
	      try
		{
		  finished = parseLine(words,parser);
		}
	      catch (RuntimeException e)
		{
		  // A command that throws is reported like any bad line; the block goes on, or ends
		  // at its end line.
		  parser.error(e.getMessage());
		  finished = words[0].equals("end");
		}
	  }
      }

    try
      {
	// Always runs after input for the object ends. Failures go to parser.error and are not thrown
	// to the caller.
	initialize();
      }
    catch (Exception e)
      {
	parser.error("Problem in object initialization: "+e.getMessage());
      }
  }


  /// Function to parse a set of words on an input line.  Returns a
  /// boolean indicating if the object being filled in should be
  /// considered to be finished.  This is set to true if the word "end"
  /// is encountered alone on the line.
  protected boolean parseLine(String[] words, Parser parser)
  {
    boolean finished = false;
    String word;
    String[] opts;

    boolean success = true;

    // Dispatch is by word count: one word, exactly two words, or three and more.
    switch (words.length)
      {
      case 1:
	word = words[0];
	if (word.equals("end"))
	  {
	    finished = true;
	  }
	else if (word.equals("model"))
	  {
	    // Reads the model definition from the following parser input. Clearing initialized makes
	    // the next evaluateModel initialize again.
	    model = new ExpressionModel(parser);
	    success = true;
	    initialized = false;
	  }
	else if (word.equals("print"))
	  {
	    String previousLevel = Settings.orgIncreaseDepth();
	    Settings.output.printf("%s %s [%s]\n",Settings.orgLevel,getName(),getClass());
	    print(Settings.orgLevel);
	    Settings.orgLevel = previousLevel;
	  }
	else if (word.equals("show"))
	  {
	    Settings.output.println("    General data for "+getName()+" ("+getClass().getName()+"):");
	    show(Settings.output,"    ");
	  }
	else if (word.equals("?") ||
		 word.equals("help") ||
		 word.equals("usage"))
	  {
	    usage();
	  }
	else
	  {
	    // Any other single word is tried as a public method taking no arguments. args is null
	    // here, which is what selects zero-argument methods.
	    success = parseSimpleMethod(word,null,parser);
	  }
	break;
      case 2:
	word = words[0];
	opts = new String[] {words[1]};
	if (word.equals("model"))
	  {
	    // The second word names the model language. The flag is reset below whether or not the
	    // language is known.
	    model = Model.getInstance(opts[0]);
	    if (model != null)
	      {
                model.define(parser);
                success = true;
	      }
            else
              parser.error("The EGO model command changed as of 2010.02.21.\nIf you expected to be able to define a single line model,\nthis is no longer possible;\notherwise, the language you have specified is not known.");
	    initialized = false;
	  }
	else if (word.equals("print"))
	  {
	    Settings.output.printf("    Output being redirected to file [%s]\n",opts[0]);
	    try
	      {
		// Auto-flush is on, so each println reaches the file straight away.
		PrintWriter outf = new PrintWriter(new FileWriter(opts[0]),true);

		/// Special tweaking for helping ensure that organiser files are
		/// formatted appropriately.
		if (Pattern.matches(".*\\.org$",opts[0]))
		  {
		    outf.println("# -*- mode: org; org-inlinetask-min-level: 29; -*-");
		    outf.printf("#+TITLE: Syridor object %s (%s)\n#+DATE:  %s\n#+DESCRIPTION: Syridor system for process design and optimisation\n#+OPTIONS:   H:3 num:nil toc:t \\n:nil @:t ::t |:t ^:t -:t f:t *:t <:t\n#+STYLE:      <link rel=\"stylesheet\" type=\"text/css\" href=\"http://orgmode.org/worg/worg.css\" />\n#+INFOJS_OPT: view:info toc:nil ltoc:t mouse:underline buttons:0 path:http://orgmode.org/org-info.js\n#+STARTUP: odd content align\n\n", getName(), getClass().toString(), Misc.ISODate());
		  }

          // "*" is passed as the margin for the file output, where console printing passes
          // Settings.orgLevel.
          print(outf,"*");
		outf.flush();
		outf.close();
	      }
	    catch (IOException e)
	      {
		Settings.output.printf("** Unable to print to file [%s]\n",opts[0]);
		Settings.output.printf("    Error message: %s\n",e.getMessage());
		parser.error("Unable to redirect output to file specified in print command.");
	      }
	  }
	else if (word.equals("save"))
	  {
	    save(words[1]);
	  }
	else if (word.equals("xml"))
	  {
	    parser.error("XML method not yet fully implemented");
	  }
	else
	  {
	    /// Set commands that use one argument...
	    success = parseSetMethod(word,opts[0],parser);
	    if (!success)
	      /// Perhaps this is a method with only one parameter?
	      success = parseSimpleMethod(word,opts,parser);
	  }
	break;
      default:
	word = words[0];
	// Every word after the first becomes one string argument. For example, "move 1 2" calls move
	// with the arguments "1" and "2".
	String []args = new String[words.length-1];
	for (int i=0;i<words.length-1;i++)
	  args[i] = words[i+1];
	success = parseSimpleMethod(word,args,parser);
	break;
      }
    if (!success)
      {
	// "echo" is honoured only after every other interpretation has failed. A public method named
	// echo therefore takes precedence, and "echo" alone is reported as an error.
	if ((words.length > 1) && (words[0].equals("echo")))
	  {
	    Settings.output.print("** ");
	    for (int i=1;i<words.length;i++)
	      Settings.output.print(words[i]+" ");
	    Settings.output.println("");
	    success = true;
	  }
	if (!success)
	  parser.error("Unrecognized command for class "+getType());
      }
    // True only when "end" appears alone on the line.
    return finished;
  }

  /// Function to parse a method call with one argument (which may
  /// be a string or a numerical value).  Returns true if parsing
  /// done.
  private boolean parseSetMethod(String word,String arg,Parser parser)
  {
    java.lang.reflect.Method[] meth;
    boolean foundMethod = false;
    // getMethods lists public methods, inherited ones included. Names are compared
    // case-insensitively with "set"+word. A match with the wrong parameter count, or with an
    // argument that cannot be converted, lets the search continue.
    meth = getClass().getMethods();
    for (int i=0;i<meth.length && !foundMethod;i++)
      if (meth[i].getName().compareToIgnoreCase("set"+word) == 0)
	{
	  if (debug)
	    Settings.output.printf(" Found set %s method\n",word);
	  Class[] ptypes = meth[i].getParameterTypes();
	  if (ptypes.length == 1)
	    {
	      Object[] margs = createArgument(ptypes,new String[]{arg},parser);
	      if (margs != null)
		{
		  try
		    {
		      // Set before invoking, so a call that throws still counts as handled. parseLine then
		      // does not try the fallback.
		      foundMethod = true;
		      meth[i].invoke(this,margs);
		      if (debug)
			Settings.output.printf(" Invoked set%s(%s)\n",word,arg);
		    }
		  catch (IllegalAccessException e)
		    {
		      e.printStackTrace(Settings.output);
		      parser.error("Access for invoking method "+meth[i]+" not given for this object.");
		    }
		  catch (IllegalArgumentException e)
		    {
		      e.printStackTrace(Settings.output);
		      parser.error("Illegal argument for invoking method "+meth[i]+" for this object: "+e.getMessage());
		    }
		  catch (InvocationTargetException e)
		    {
		      e.printStackTrace(Settings.output);
		      parser.error("Invocation error for method "+meth[i]+" for this object.");
		    }
		  catch (Exception ex)
		    {
		      Settings.output.println("General exception: " + ex);
		      ex.printStackTrace(Settings.output);
		    }
		}
	    }
	}

    return foundMethod;
  }

  /// Function to parse a generic method call with potentially any
  /// number of arguments.
  /// Returns true if parsing done.
  private boolean parseSimpleMethod(String word,String[] args,Parser parser)
  {
    java.lang.reflect.Method[] meth;
    boolean foundMethod = false;
    Class cl = getClass();
    // The order of getMethods is unspecified, so among overloads with the same name and arity,
    // whichever comes first and converts its arguments is used.
    meth = cl.getMethods();
    Debug.println(debuglevel,"Looking for method in object of name "+word);
    for (int i=0;i<meth.length && !foundMethod;i++)
      {
	try {
	  String tmp =  meth[i].getName();
	  Debug.println(debuglevel,"Is "+tmp+" our desired method?");
	  if (tmp.compareToIgnoreCase(word) == 0)
	    {
	      Debug.println(debuglevel,": Found "+cl+"."+word+" method: ");
	      Class[] ptypes = meth[i].getParameterTypes();
	      Debug.println(debuglevel,": method has "+ptypes.length+" arguments");
	      // A zero-argument method matches only when args is null. A two-word command therefore
	      // never reaches it.
	      if (ptypes.length == 0 && args == null)
		{
		  foundMethod = true;
		  Object result = meth[i].invoke(this);
		  if (debug)
		    Settings.output.print("    Invoked "+word+" ()");
		  if (result != null)
		    {
		      // A double[] result prints as " = [ 1.000000, 2.000000 ]" for {1, 2}.
		      if (result instanceof double[])
			{
			  double[] vec = (double[])result;
			  Settings.output.print(" = ");
			  for (int ii=0;ii<vec.length;ii++)
			    {
			      Settings.output.printf("%c %f",(ii==0?'[':','),vec[ii]);
			    }
			  Settings.output.println(" ]");
			}
		      else
			{
			  Settings.output.println(" = "+result);
			}
		    }
		  else
		    Settings.output.println();
		}
	      else if (ptypes.length > 0 && args != null && args.length == ptypes.length)
		{
		  Debug.println(debuglevel,": which matches number of arguments given");
		  Object[] margs = createArgument(ptypes,args,parser);
		  if (margs != null)
		    {
		      // As in parseSetMethod, a candidate is marked found before invoking, so the loop
		      // ends even if the call throws.
		      foundMethod = true;
		      Object result = meth[i].invoke(this,margs);
		      Settings.output.print("    "+word+" (");
		      String sep = "";
		      for (String a : args)
			{
			  Settings.output.print(sep+a);
			  sep = ", ";
			}
		      Settings.output.print(")");
		      if (result != null)
			{
			  Settings.output.print(" = ");
			  if (result instanceof double[])
			    {
			      double[] vec = (double[])result;
			      for (int j=0;j<vec.length;j++)
				{
				  Settings.output.printf("%c %f",(j==0?'[':','),vec[j]);
				}
			      Settings.output.println(" ]");
			    }
			  else if (result instanceof Object[])
			    {
			      Object[] res = (Object[])result;
			      Settings.output.println("[ ");
			      for (Object o : res)
				Settings.output.println("     "+o);
			      Settings.output.println("    ]");
			    }
			  else
			    Settings.output.println(result);
			}
		      else
			Settings.output.println();
		    }
		}
	    }
	}
	catch (IllegalAccessException e)
	  {
	    e.printStackTrace(Settings.output);
	    parser.error("Access for invoking method "+meth[i]+" not given for this object.");
	  }
	catch (IllegalArgumentException e)
	  {
	    e.printStackTrace(Settings.output);
	    parser.error("Illegal argument for invoking method "+meth[i]+" for this object: "+e.getMessage());
	  }
	catch (InvocationTargetException e)
	  {
	    Throwable cause = e.getCause();
	    // An Infeasibility raised by the invoked method is reported as a plain message, not as a
	    // parser error.
	    if (cause instanceof Infeasibility)
	      Settings.output.printf("Method was infeasible: %s\n",cause.getMessage());
	    else
	      {
		e.printStackTrace(Settings.output);
		parser.error("Invocation error for method "+meth[i]+" for this object.");
	      }
	  }
	catch (Exception e)
	  {
	    e.printStackTrace(Settings.output);
	    Settings.output.println("General exception: " + e);
	  }
      }

    return foundMethod;
  }


  /// Function to prepare an object for editing.  Called as part of
  /// notifying an object that it is to be edited.  This method can
  /// be freely redefined to do whatever you require.  Use with care
  /// and are warned that multiple calls can and do happen.
  public void prepareForEditing()
  {
    return;
  }



  /// Modifies the output to the specific file to provide legible,
  /// formatted data.
  protected void prepareSaveOutput(PrintWriter outf)
  {
  }

  /// Function to print the contents of this object to Settings.output.
  /// The print(PrintWriter outf,String margin) method is the one to
  /// redefine in sub-classes.
  public final void print()
  {
    print(Settings.output,"");
  }

  /// Function to print the contents of this object to the specified
  /// PrintWriter.
  public void print(PrintWriter outf)
  {
    print(outf,"");
  }


  /// Print the contents of this object to Settings.output.  Takes an
  /// argument that can be used as a symbol for left marginal
  /// notation.
  ///
  /// The final means that this cannot be overridden.  Please redefine
  /// the print(PrintWriter outf,String margin) method instead.
  public final void print(String margin)
  {
    print(Settings.output,margin);
  }

  /// Print the contents of this object to the specified PrintWriter.
  /// Takes an argument that can be used as a symbol for left marginal
  /// notation.
  ///
  /// This method provides a default print function which ensures that
  /// some useful information is elicited about the models defined
  /// with this object.
  public void print(PrintWriter outf,String margin)
  {
    // Nothing is printed when there is no model. Variables are printed only alongside a model.
    if (model != null)
      {
	model.print(outf,margin);
	if (variables != null)
	  {
	    outf.println(margin+" Variables:");
	    variables.print(outf,"",false);
	  }
      }
  }

  /// Print legal disclaimer and version information.
  public static void printIntroductionMessage()
  {
    Settings.output.printf("** Version and contact information for Syridor\n");
    Settings.output.println("The Syridor framework for synthesis, simulation and optimization.\nCopyright (c) 1997-2022, Alex Sample, All rights reserved.\n");

    printSystemInfo();
  }

  /// Print system information without the copyright message.
  public static void printSystemInfo()
  {
    StringBuffer sb = new StringBuffer(80);
    try
      {
	Properties p = System.getProperties();
	sb.append("Java v" + p.getProperty("java.version"));
	sb.append("[" + p.getProperty("java.class.version") + "] ");
	sb.append("on " + p.getProperty("os.name") + " " +
		  p.getProperty("os.version") + " " +
		  p.getProperty("os.arch"));
	sb.append(" user " + p.getProperty("user.name"));
      }
    catch(Exception e)
      {
	Settings.output.println( "Exception: " + e );
      }

    Settings.output.printf(": %s date %s\n",sb,Misc.ISODate());
  }

  /// Generate an HTML report on the contents of the object.  This
  /// leaves it to the sub-class as to what is printed.
  public void report(PrintWriter out)
  {
    // inReport is true only while print runs here, so subclasses can tell report output from
    // ordinary printing.
    inReport = true;
    out.println("<tr><td><pre>");
    print(out);
    out.println("</pre></td></tr>");
    inReport = false;
  }

  /// Print the HTML report on this object to Settings.output.
  public void printHTML()
  {
    report(Settings.output);
  }

  /// Generic function to save the object in a way that it can be
  /// read in again.  Not fully functional as some formatting is
  /// needed.
  public final void save(String filename)
  {
    try
      {
	// PrintWriter does not throw on write errors. Only a failure to open the file reaches the
	// catch.
	PrintWriter outf = new PrintWriter(new FileWriter(filename));
	save(outf);
	outf.close();
      }
    catch (IOException e)
      {
	Settings.output.println("Error: "+e);
      }
  }

  /// Generic function to save the object in a way that it can be
  /// read in again.  Not fully functional as some formatting is
  /// needed.  This final version merely calls the prepareSaveOutput
  /// method and then the generateSaveOutput method in an appropriate
  /// manner.  These two methods are to be redefined by inherited
  /// classes as needed.
  public final void save(PrintWriter outf)
  {
    // The order is: subclass preamble, comment header, a line with the class name and the object
    // name, subclass body, then "end". This matches what parse expects when the file is read back.
    prepareSaveOutput(outf);

    outf.println("# Object input generated by : package on "+new ISODate());
    outf.println("# Object created "+getDate());

    /// Note that getName returns the name of the object, which may be
    /// many words for overriding classes.  The class constructor does
    /// need to accept a single argument however.
    outf.println(getClass().getName()+" "+getName());

    generateSaveOutput(outf);

    /// Ensure that the object ends properly and the parser above is
    /// not waiting for objects which will never come!
    outf.println("end");
  }


  /// Change the date information for the current object.  This
  /// function should be called appropriately from set_ or other
  /// methods when the object has been modified, thereby requiring
  /// the date of the last change to be updated.
  public void setDate()
  {
    date = new ISODate();
  }


  /**
   * Function to set the value of static debug in this class and all
   * those extending it.
   */
  public static final void setDebug(boolean b)
  {
  	// The flag is static, so it switches debugging for every EGO subclass at once.
  	debug = b;
  }


  /// It's funny, but sets the name of this object.
  public void setName(String name)
  {
    this.name = name;
  }


  /// Function that displays on Settings.output contents of this object
  /// that are general to the class/type of the object rather than the
  /// specific instance.  Basically, globals... which are constant or
  /// set as such.  This function should always be overriden as
  /// appropriate and at the very least called at the start of any
  /// function it passes up the class hierarchy.
  public void show(PrintWriter outf,String s)
  {
    return;
  }


  /// Generic usage help for a generic EGO object.
  protected void usage()
  {
    Settings.output.println("The following is a list of the commands available for "+getClass()+" objects.");
    Settings.output.println("All the commands must be in case specified.");
    Settings.output.printf("Arguments are of type real (R), integer (I), object\n");
    Settings.output.printf("instances (O) or strings in double quotes (S).\n");
    Settings.output.println("\nSpecific to the base.EGO class:");
    Settings.output.println(" echo S       - display message on screen");
    Settings.output.println(" print        - display contents of object");
    Settings.output.println(" save FILE    - generate output suitable for input to : package");
    Settings.output.println(" show         - display global data associated with class");
    Settings.output.println(" ? or help    - this information");
    Settings.output.println(" end          - finish filling in object contents");
    return;
  }


  /// Function to generate a string rendition of this object
  /// formatted for HTML output.  By default, this produces the
  /// applet tag causing the icon to be displayed, with the name,
  /// type and date of the object as parameters.
  ///
  /// The idea is to have something that can be generated so that it
  /// can be saved in a table of references to an object.  A later
  /// refreshing of the page will cause the applet to be created and
  /// data passed to the applet class so that the icon can be drawn.
  public String toHTML()
  {
    return 	"<APPLET code=\"syridor.ui.IconApplet\" width=50 height=60>\n"+
      		"<param name=\"name\" value=\""+name+"\">\n"+
      		"<param name=\"type\" value=\""+type+"\">\n"+
      		"<param name=\"date\" value=\""+getDate()+"\">\n"+
      		"<strong>Your browser does not support Java</strong>\n"+
      		"</APPLET>\n";
  }


  /// Function to return a string version of this object.  To be
  /// redefined as necessary.
  public String toString()
  {
    return name+"("+getClass().getName()+")";
  }


  /// Update history of EGO, date of origin, parent, etc.  The parent
  /// object can be specified as a null string, in which case, the
  /// object is considered as received, loaded, restored, etc. from
  /// another source, e.g., de-serialized.
  public final void updateHistory(String objectName)
  {
    // A null objectName marks the object as coming from elsewhere. The date is restamped in either
    // case.
    parent = objectName;
    setDate();
    return;
  }


  /// Function to show a view of the object.  By default, only
  /// displays an error message but can be overloaded as
  /// needed/appropriate.
  public void view()
  {
    Settings.output.printf(": The class %s does not implement a view method.  Sorry.\n",this.getClass().toString());
    return;
  }



  public static void main(String []args)
  {
    EGO ego = new EGO();
    ego.setDate();
    ego.print();
    return;
  }


}
