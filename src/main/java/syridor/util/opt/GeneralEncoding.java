package syridor.util.opt;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Warning;
import syridor.util.Misc;

import java.io.PrintWriter;
import java.text.DecimalFormat;

/** GeneralEncoding: the "general" encoding, holding real and integer
    variables directly within lower and upper bounds.
 */
public class GeneralEncoding extends EGO
  implements Encoding
{
  public static boolean debug=false;
  private static String version = "2016.09.08 14:37:04";
  private static DecimalFormat REAL_FORMAT;

  protected String format="0.00E00";
  private Warning functionNotInitialisedWarning =
    new Warning("Objective function not initialised so current point not available.");
  protected String key;
  protected Variables lower;
  protected int nx, ny;
  protected Variables upper;
  protected Variables v;
  static
  {  
    Settings.output.printf(": [%s] GA General Encoding\n",version);
    REAL_FORMAT = new DecimalFormat("0.00E00");
  }

  /** Default constructor. 
      Users should note that if v is null, then it must be set before use.
   */
  public GeneralEncoding()
  {
    if(debug) Settings.output.println("DDD General encoding initialisation.");
  }

  /** Constructor 2. 
     Bounds and v are set from f via setFunction(f).
   */
  public GeneralEncoding(ObjectiveFunction f)
  {
    if(debug) Settings.output.println("DDD General encoding initialisation with objective function "+f);
    setFunction(f);
  }
  /** Construct with the lower and upper bounds. */
  public GeneralEncoding(Variables minvec,Variables maxvec)
  { setName("MINLP"); lower=minvec.copy();
    // Null vectors count as zero variables of that kind.
    nx = minvec.x!=null ? minvec.x.length : 0;
    ny = minvec.y!=null ? minvec.y.length : 0;
    upper = maxvec.copy();
  }

  /** Clone a GeneralEncoding object. */
  public Object clone()
  { GeneralEncoding e = (GeneralEncoding)super.clone();
    // The variables are copied so a clone can be mated or mutated without changing the original.
    if(v!=null) e.v = v.copy();
    return e; }

  /** Return a copy of the encoding. */
  public GeneralEncoding copy() { return (GeneralEncoding)clone(); }

  /** Create a new general encoding object based on this one. Properties
    and configuration are copied but all data is reset to empty values. */
  public GeneralEncoding createNew()
  { GeneralEncoding e = (GeneralEncoding)this.clone();
    // Bounds are cleared too, so the new encoding needs setFunction or bounds before createRandom
    // or mutate.
    e.key = null; e.v = null; e.lower = null; e.upper = null;
    return e; }

  /** Create a random encoding. */
  public void createRandom()
  {
    v = lower.copy();
    if(v.x!=null) for(int i=0;i<v.x.length;i++)
    {
      double delta=upper.x[i]-lower.x[i];
      // Real variables are drawn uniformly in [lower, upper); e.g. bounds 2 and 5 give values from
      // 2 up to just under 5.
      v.x[i] = lower.x[i]+Math.random()*delta;
    }
    if(v.y!=null) for(int i=0;i<v.y.length;i++)
    {
      // The range is inclusive; bounds 3 and 5 give range 3 and values 3, 4 or 5.
      int range = upper.y[i]-lower.y[i]+1;
      v.y[i] = lower.y[i]+Misc.randomInt( range );
    }
    // Every change to v clears the cached key so getKey rebuilds it.
    key=null;
  }
  /** Decode the encoding into the real variables. */
  public Variables decode() { return v; }

  /** Returns true if the encodings differ by a wide enough margin in at
      least one real variable. */
  public boolean differsFrom(Encoding e)
  {
    boolean rc=false;

    if(e instanceof GeneralEncoding)
    {
      GeneralEncoding ge = (GeneralEncoding)e;
      // Only real variables are compared; encodings differing only in integers are treated as
      // equal.
      if(v.x!=null)
      if(ge.v.x==null || v.x.length != ge.v.x.length) rc=true;
      else for(int i=0; i<v.x.length && !rc; i++)
           {
            // Values count as different when their relative difference exceeds 1e-8.
            rc |= ( Misc.relativeDifference(v.x[i],ge.v.x[i]) > 0.00000001);
           }
    }
    else rc=true;
    return rc;
  }
  /** Based on the point v0 create the encoding. */
  public void encode(Variables v0)
  {
    // The point is held by reference, not copied; later changes to v0 change this encoding.
    v=v0;
    key=null;
  }

  /** Return the keystring that uniquely identifies this encoding. */
  public String getKey()
  {
    if(key==null)
    {
      if(v!=null)
      {
        // The key formats reals with REAL_FORMAT, so points closer than that precision share a
        // key.
        StringBuffer sb=new StringBuffer(10*v.size());
        if(v.x!=null)
        for(int i=0;i<v.x.length;i++) sb.append(REAL_FORMAT.format(v.x[i])+" ");
        if(v.y!=null)
        for(int i=0;i<v.y.length;i++) sb.append(v.y[i]+" ");
        key=sb.toString();
      }
      else key="?";
    }
    return key;
  }
 /** Cross this encoding with e, each variable of the two children being
     taken at random from one of the parents. */
 public Encoding[] mate (Encoding e)
 {
   GeneralEncoding ge = (GeneralEncoding)e;
   // Both children start as copies of this parent, then each variable is taken from one parent and
   // the other child gets the other parent's value.
   GeneralEncoding[] ve={this.copy(),this.copy()};
   for(int i=0;i<nx;i++)
   if( Misc.randomInt(2)==0)
   {
     ve[0].v.x[i] = v.x[i];
     ve[1].v.x[i] = ge.v.x[i];
   }
   else
   {
     ve[0].v.x[i] = ge.v.x[i];
     ve[1].v.x[i] = v.x[i];
   }
   for(int i=0;i<ny;i++)
   if( Misc.randomInt(2)==0)
   {
     ve[0].v.y[i] = v.y[i];
     ve[1].v.y[i] = ge.v.y[i];
   }
   else
   {
     ve[0].v.y[i] = ge.v.y[i];
     ve[1].v.y[i] = v.y[i];
   }
   // Children's keys are cleared because their variables were overwritten after copying.
   ve[0].key=null; ve[1].key = null;
   return ve;
 }
  /** Performs a mutation.  Picks one variable to change. Real variable are
      simply randomly re-chosen from the interval l[i] <= v[i] <= u[i].  Integer
      variables are randomly re-chosen from the interval l[i] <= v[i] <= u[i]
      and an integer value generated.
    */
  public void mutate()
  {
    int ncyc=v.size();
    assert (ncyc >= nx+ny):"Encoding doesn't have enough variables, "+ncyc+"<"+nx+"+"+ny;
    // One index across reals then integers is chosen; e.g. nx=2, ny=3 and i=3 selects integer
    // y[1].
    int i=Misc.randomInt(nx+ny);
    if(v.x!=null && i<nx)
    { double delta=upper.x[i]-lower.x[i];
      v.x[i] = lower.x[i]+Math.random()*delta; }
    else
    if(v.y!=null)
    {
      // The index is shifted only when reals exist, since with nx zero it already addresses y.
      if(v.x!=null) i=i-nx;
      int range = upper.y[i]-lower.y[i]+1;
      v.y[i] = lower.y[i]+Misc.randomInt( range );
    }
    key=null;
  }

  /** Print to given stream with indent m. */
  public void print(PrintWriter pw, String m)
  {
    pw.printf("%s General encoding\n",m);
    pw.printf("This encoding supports MINLP optimization with real and integer crossover and mutation operators.\n");
    pw.printf("lower bounds: %s\n",lower);
    pw.printf("upper bounds: %s\n",upper);
    pw.printf("current value: %s\n",v);
    pw.printf("using format %s for key generation.\n",format);
  }

  /** Set the format for displaying key values. */
  public final void setFormat(String fmt)
  {
    format = fmt; // e.g. "0.00E00"
    // REAL_FORMAT is static, so changing the format affects keys of every GeneralEncoding, not
    // only this one.
    REAL_FORMAT = new DecimalFormat(format);
  }

  /** Set the objective function to use. */
  public void setFunction(ObjectiveFunction f)
  {
    setName("MINLP:"+f);
    lower = f.getLowerBounds();
    nx = lower.x!=null ? lower.x.length : 0;
    ny = lower.y!=null ? lower.y.length : 0;
    upper = f.getUpperBounds();
    // An existing point is kept; otherwise the function's current point is copied, or a warning is
    // issued and v stays null.
    if(v==null)
    { Variables vold = f.getCurrentPoint();
      if(vold != null) v = vold.copy();
      else functionNotInitialisedWarning.invoke(); }
    if(debug)
    { Settings.output.printf("DDD General encoding defined with: \n");
      Settings.output.printf("DDD : objective function %s\n",f);
      Settings.output.printf("DDD : nx=%d ny=%d\n",nx,ny);
      Settings.output.printf("DDD : lower bounds = %s\n", lower);
      Settings.output.printf("DDD : upper bounds = %s\n", upper); }

  }
  /** Show the usage/developer information. */
  protected void usage()
  { super.usage();
    Settings.output.println("\nSpecific to the "+getClass()+" class:"); }

  /** Return a String representation. */
  public String toString() { return getName()+" ["+getKey()+"]"; }

  /** Testing Class. */
  public static class Test
  {
    /** Test method. */
    public static void main(String[] argv)
    {
      Settings.output.println("Test method [esf.util.opt.GeneralEncoding]");
    }
  }
}
