package syridor.base;

import java.io.Serializable;

/**
 * <B>Class representing a Method for an EGO object.</B>
 *
 * This is a class to hold a method of the object, i.e. its name,
 * the number of arguments and return values, and whether invoking
 * it modifies the object.
 */

public class Method implements Serializable
{
  /// CVS information
  private static String rcsid = "$Id: Method.java 2 2004-04-17 20:20:23Z jdoe $";

  /// The name of the member function that can be invoked.
  private String name;

  /// The number of arguments the method requires when invoked.
  private int nargs;

  /// The number of return values the method returns.
  private int nret;

  /// True if invoking this method modifies the object, false if, at least,
  /// at the level represented by this object, the object is not modified.
  private boolean f_modifies;

  /// Construct a Method object used to hold information about a method
  /// that an EGO object or derived classes can implement.
  /// This version assumes that the method does indeed modify the
  /// current object.  Methods which do not do that should use the
  /// other constructor.
  public Method(String method, int arguments, int returns)
  {
    // The three-argument form always marks the method as modifying the object.
    this(method,arguments,returns,true);
  }

  /// Construct a Method object used to hold information about a method
  /// that an EGO object or derived classes can implement.
  public Method(String method, int arguments, int returns, boolean modifies)
  {
    // The fourth constructor argument becomes the modifies flag.
    name = method;
    nargs = arguments;
    nret = returns;
    f_modifies = modifies;
  }

  /// Apply the method to the specified object.
  public void apply(EGO obj)
  {
    // Runs on a new thread and returns at once. The outcome is neither awaited nor reported to the
    // caller.
    new Invocation(obj,name).start();
  }

  /// Return the name of this method.
  public String getName()
  {
    return name;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(80);
    sb.append("Method ");
    sb.append(name);
    sb.append("(");
    sb.append(nargs);
    sb.append("->");
    sb.append(nret);
    sb.append(")");
    // For example, "Method print(0->0)".
    return sb.toString();
  }


  /**
   * <B>Class implementing a method invocation as a separate Thread.</B>
   *
   * This class defines a thread that invokes a given method
   * of a given object.  It attempts to reflect on the object
   * in order to extract the method.
   *
   */
  public class Invocation extends Thread
  {
    private EGO object;

    private String method;

    /// Constructor for the method Invocation class.
    public Invocation(EGO o, String m)
    {
      object = o;
      method = m;
    }

    /// Run method.  Invokes a method based on the
    /// name held by this class applied to the object
    /// given to the constructor.
    public void run()
    {
      try
	{
	  // getMethod matches the name exactly, including case, and only a public method with no
	  // parameters. Failures are printed to System.err and do not propagate.
	  object.getClass().getMethod(method).invoke(object);
	}
      catch (Exception e)
	{
	  System.err.println("Error: Method "+method+" not available for "+object);
	  System.err.println("Exception: "+e);
	  e.printStackTrace();
	}
    }
  }




}
