/*
 * Keeps up to MAXCOMP components of a phase in the parallel arrays comps and xf plus a total molar
 * flow, so each component's flow is flow*xf[i] and only the first nc slots are meaningful. add,
 * setFlow, setFlows and parseLine change that state and clear encoded, so generateKey later
 * rebuilds the key from the phase letter and rounded whole counts of each component. mapToDiscrete
 * rounds each component flow to a multiple of its base and must run mapComponents before
 * deleteComponents, which removes the emptied slots. Bubble and dew temperatures are solved with
 * the inner functions kxsum and kysum from a fraction-weighted boiling point, and pp_enthalpy
 * builds on them.
 */
package syridor.design.ps;

import syridor.base.Settings;
import syridor.ui.Parser;
import syridor.util.RealVector;
import syridor.util.expr.Variables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

/** A discrete composition (a phase).
  */
public class Phase extends Stream
		      implements Composition, Defs
{

 /**
  * Fixes the length of comps and xf; add throws SizeLimitsExceeded once nc reaches it, and
  * getTerseEncoding assumes component indices below the same count.
  */
 public static final int MAXCOMP =26; // Allow for 26 components in a phase
 public static final int SOLID = 0;
 public static final int LIQUID = 1;
 public static final int VAPOUR = 2;

   protected PComponent comps[]= new PComponent[MAXCOMP];  // The components
   protected double xf[]= new double[MAXCOMP];             // Molar fractions
   protected double flow= 0.0;                               // Total flow (kmol/s)
   protected int nc=0;                                       // # of components
   protected int phase= LIQUID;

 ///////////////////////////////////////////////////////////////////////////////////////////

 private final static String phases="slv";


 public Phase()
 {
   super();
   type= "phase";
 }


   public void add(PComponent c, double f)
   throws SizeLimitsExceeded
   {
     int i= present(c);

     if (i>=0)
     {
       // A negative f is clamped to minus the existing component flow, so a removal can take that
       // component's flow down to zero but not below.
       if (f<0.0 && cflow(i)+f<0.0) f= -cflow(i);
       // it already there, so adjust the molar fractions of each component approp.
       for (int j=0; j<nc; j++)
         if (flow+f>1e-08)
           if (j==i) xf[j]= (xf[j]*flow+f)/(flow+f);
           else xf[j]= xf[j]*flow/(flow+f);
         else xf[j]= 1.0/nc;
       // The total changes only after the loop, because every fraction in the loop is rescaled
       // against the old flow. Example: H2 100 and HCN 50 (flow 150); add(hcn, 50) gives HCN
       // (50+50)/200=0.5 and H2 100/200=0.5, then flow=200.
       flow+= f;
     }
     else
     if (nc<MAXCOMP)
     {
       // A new component is appended at slot nc. If the new total is 1e-08 or less it gets
       // fraction 0 and flow stays unchanged; otherwise, e.g. adding 20 to flow 150, the old
       // fractions scale by 150/170 and the new one is 20/170.
       comps[nc]= c;

       // Adjust the remaining compositions
       if (flow+f>1e-08)
       {
         for (i=0; i<nc; i++) xf[i]= xf[i]*flow/(flow+f);
         flow+= f;
         xf[nc]= f/flow;
       }
       else xf[nc]=0.0;

       nc++;
     }
     else throw new SizeLimitsExceeded("Too many components in phase:"+this);
     encoded= false;
   }

   public void add(Phase p) throws SizeLimitsExceeded
   {
     // Adds each of p's component flows one at a time, so every add rescales this phase's
     // fractions and a component already present is merged rather than duplicated.
     for (int i=0; i<p.nc; i++) add(p.comps[i], p.flow*p.xf[i]);
   }

   public final double cflow(int i)
   {
    return flow * xf[i];
   }

   protected void checkPressure(double pressure)
   throws PhysicalPropertyException
   {
     // Only components whose flow exceeds half their base are checked, so trace amounts below one
     // half-unit never raise a pressure error.
     for (int i=0; i<nc; i++)
     if (xf[i]*flow>comps[i].getBase()/2.0) comps[i].checkPressure(pressure);
   }

   public final void checkState(double pressure, double temperature)
   throws PhysicalPropertyException
   {
     checkPressure(pressure);
     checkTemperature(temperature);
   }

   protected void checkTemperature(double temperature)
   throws PhysicalPropertyException
   {
    // Uses the same half-base threshold as checkPressure.
    for (int i=0; i<nc; i++)
    if (xf[i]*flow>comps[i].getBase()/2.0) comps[i].checkTemperature(temperature);
   }

   public Object clone()
   {
     Phase p;
     p= (Phase)super.clone();

     if (comps!=null)
     {
       // Fresh MAXCOMP-long arrays and cloned components mean a later add or mapToDiscrete on the
       // copy leaves the original untouched.
       p.comps= new PComponent[MAXCOMP];
       for (int i=0; i<nc; i++) p.comps[i]= (PComponent)comps[i].clone();
     }

     if (xf!=null)
     {
       p.xf= new double[MAXCOMP];
       for (int i=0; i<nc; i++) p.xf[i]= xf[i];
     }

     return p;
   }

   public void combine(Composition c) throws PSException
   {
     if (c instanceof Phase)
     try{ add((Phase)c); }
     catch (SizeLimitsExceeded e)
     { throw new PSException("Too many components to combine"); }
     else throw new PSException("Incompatible composition objects: "+this+" and "+c);
   }

   protected void deleteComponent(int i)
   {
     // Shifts later entries one slot left; the old last slot keeps its stale values but falls
     // outside nc.
     for (int j=i+1; j<nc; j++)
     {
      comps[j-1] = comps[j];
      xf[j-1]= xf[j];
     }
     nc--;
   }

   protected void deleteComponents()
   {
     int i=0;
     while (i<nc) if (xf[i]<1e-20) deleteComponent(i);
     else i++;
     if (nc==0 && Settings.debug>0)
     Settings.output.println("Ended up with an empty phase.");
   }

   public final PComponent getComp(int i)
   {
    return comps[i];
   }

   public final PComponent getComponent(int i)
   {
    return comps[i];
   }

   public final PComponent[] getComponents()
   {
    return comps;
   }

    public Composition getComposition() { return this; }

   public final PComponent[] getComps()
   {
    return comps;
   }

   public final double getFlow()
   {
    return flow;
   }

   public final double[] getFlows()
   {
     double[] f = new double[nc];
     getFlows(f);
     return f;
   }

   public final void getFlows(double[] f)
   {
     for (int i=0; i<nc; i++) f[i]= flow*xf[i];
   }

   public final double getHeatTransferCoefficient()
   throws PhysicalPropertyException
   {
     double htc=0.0;

     switch (phase)
     {
     // Fraction-weighted mix of the component coefficients; a solid phase matches no case and
     // returns 0.
     case LIQUID: for (int i=0; i<nc; i++) htc+= xf[i]*comps[i].getLhtc(); break;
     case VAPOUR: for (int i=0; i<nc; i++) htc+= xf[i]*comps[i].getVhtc(); break;
     }
     return htc;
   }

   public final int getPhase()
   {
    return phase;
   }

   public final double getxf(int i)
   {
    return xf[i];
   }

   public final double getxf(Component c)
   {
     int i= present(c);
     if (i>=0) return getxf(i);
     else return 0.0;
   }

   public final int getnc()
   {
     return nc;
   }

   public String getTerseEncoding()
   {
     // One flag per component index, then one letter per flagged index in index order, ignoring
     // amounts: components with indices 2 and 0 give "AC".
     boolean p[] = new boolean[26];
     for (int i=0; i<26; i++) p[i]= false;
     for (int i=0; i<getnc(); i++) p[getComp(i).getIndex()]= true;
     StringBuffer sb = new StringBuffer(26);
     for (int i=0; i<26; i++) if (p[i]) sb.append((char)('A'+i));
     return new String(sb);
   }

   public boolean equals(Composition c) { return equals(c, 1.e-8); }

   public boolean equals(Composition c, double eps)
   {
     if (c instanceof Phase)
     {
       Phase p=(Phase)c;
       for (int i=0; i<nc; i++)
       {
         int j= p.present(comps[i]);
         // Compares component flows relative to this phase's flow for that component. The second
         // loop catches components that only p contains.
         if (j<0 || !(Math.abs(xf[i]*flow-p.xf[j]*p.flow)/(xf[i]*flow)<eps)) return false;
       }
       for (int i=0; i<p.nc; i++)
       if (present(p.comps[i])<0) return false;
       return true;
     }
     return false;
   }

   protected void generateKey()
   {
     StringBuffer sb = new StringBuffer(20*nc);
     // The phase code picks one letter from "slv"; an out-of-range code prints "?".
     if (phase>=0 && phase<phases.length()) sb.append(phases.substring(phase,phase+1)+"(");
     else sb.append("?(");
     // The outer loop over global indices emits components in index order whatever their storage
     // order, so equal phases give equal keys.
     for (int t= 0; t<Component.ncomponents(); t++)
       for (int i= 0; i<nc; i++)
         if (comps[i].getIndex()==t)
         {
          // Whole units of base, rounded to nearest; the extra 1e-08 pushes values sitting a
          // rounding error under .5 upward. Example: flow 2.6 with base 1.0 gives 3, and counts of
          // 0 are left out of the key.
          int f= (int)(xf[i]*flow/comps[i].getBase()+.5+1e-08);
          if (f>0) sb.append(""+f+comps[i].getKey());
         }
     sb.append(")");
     encoded= true;
     key = new String(sb);
   }

   public boolean isEmpty() { return nc==0; }

   /** Set this composition to sum of all discrete components present from
     * total flow (i.e. round to nearest); result will be that xf all correct and
     * flow also correct.
     */
   protected void mapComponents()
   {
     // Map the components down to whole unit components
     double[] comp_flow = new double[MAXCOMP];
     double total=0.0;
     for (int i=0; i<nc; i++)
     {
       comp_flow[i]= xf[i]*flow;
       if (comps[i].getBase()<1e-08)
       Settings.output.println("Error in Phase for component "+comps[i]+" i="+i);
       // The int cast truncates, so adding 0.5 first rounds a non-negative count to nearest:
       // 2.6/1.0+0.5 truncates to 3, giving 3.0.
       comp_flow[i]= (int)(comp_flow[i]/comps[i].getBase()+0.5)*comps[i].getBase();
       total+= comp_flow[i];
     }

     // The total becomes the sum of the rounded flows, so the fractions below are recomputed
     // against it.
     flow=total;
     if (flow > 1e-08)
     {
       for (int i=0; i<nc; i++)
       if (null != comps[i])
       {
         if (Math.abs(comp_flow[i]) > 1e-08)
         {
		 xf[i] = comp_flow[i]/flow;
         }
         else
         {
		 // Components that rounded to nothing are nulled with fraction 0; mapToDiscrete's call to
		 // deleteComponents then drops them, since 0 is below its 1e-20 cutoff.
		 comps[i] = null;
		 xf[i] = 0.0;
         }
       }
     }
     else
     {
       // With nothing left, every fraction is zeroed, so deleteComponents afterwards empties the
       // phase (nc becomes 0).
       for (int i=0; i<MAXCOMP; i++) xf[i]= 0.0;
     }
   }

   public void mapToDiscrete()
   {
     mapComponents();
     deleteComponents();
     encoded= false;
   }

   protected boolean parseLine(String toks[], Parser p)
   {
     // A list of line names for easy comparison
     final String name_add= "add";
     final String name_components= "comps";
     final String name_test= "test";
     final String name_x= "x";
     final String name_phase= "phase";
     final String name_flow= "flow";

     int l= toks.length;
     boolean parsed= false;
     // Only lines passed on to the superclass report their result
     boolean result= false;

     // "add name expr" adds the evaluated flow of a named component through add, so existing
     // fractions are rescaled.
     if (l==3)
     if (toks[0].equals(name_add))
     {
       parsed= true;
       Object o;
       o= p.getIdentifier(toks[1]);
       if (o instanceof PComponent)
       {
         try { add((PComponent)o, p.evaluate(toks[2])); }
         catch (SizeLimitsExceeded e)
         { p.error("Too many components for phase"); }
       }
       else p.error(toks[1]+" is not a component");
     }

     if (l==2)
     if (toks[0].equals(name_phase))
     {
       parsed= true;
       if (toks[1].equals("liquid")) phase= LIQUID;
       else if (toks[1].equals("vapour")) phase= VAPOUR;
       else if (toks[1].equals("solid")) phase= SOLID;
       else p.error("Phase must be one of solid, liquid, or vapour");
     }
     else if (toks[0].equals(name_flow))
     {
       parsed= true;
       // Sets the total directly; the fractions are untouched, so every component flow scales with
       // it.
       flow= p.evaluate(toks[1]);
     }

     if (l==1)
     if (toks[0].equals(name_test))
     {
       parsed= true;
       try { Test.test(this); }
       catch (Exception e)
       { e.printStackTrace(System.err); }
     }

     if (!parsed && toks.length>1)
     {
       String name=toks[0];

       if (name.equals(name_components))
       {
         parsed= true;
         // The first comps or x line fixes nc. A later one must list the same number of entries,
         // so the two line types can come in either order.
         if (nc==0 || nc==toks.length-1)
         {
           nc= toks.length-1;
           for (int i=0; i<nc; i++)
           {
             Object o= p.getIdentifier(toks[i+1]);
             if (o instanceof PComponent) comps[i]= (PComponent)o;
             else p.error(toks[i+1]+" is not a component");
           }
         }
         else p.error("Inconsistent number of components");
       }

       if (name.equals(name_x))
       {
         parsed= true;
         if (nc==0 || nc==toks.length-1)
         {
           nc= toks.length-1;
           for (int i=0; i<nc; i++) xf[i]= p.evaluate(toks[i+1]);
         }
         else p.error("Inconsistent number of components");
       }
     }

     // Lines handled here return false and clear encoded; others are passed to the superclass.
     if (!parsed) result= super.parseLine(toks, p);
     else encoded= false;

     return result;
   }

   /** Position of a component, -1 for not present
     */
   public int present(Component c)
   {
     int i=-1;
     // Linear search that stops at the first slot whose component equals c.
     for (int j=0; j<nc && i<0; j++) if (comps[j].equals(c)) i=j;
     return i;
   }

   public void print(PrintWriter out, String indent)
   {
    super.print(out, indent);

    out.println(indent+"key="+getKey());
    for (int i=0; i<nc; i++)
    out.println(indent+xf[i]+" of "+comps[i]+" = "+cflow(i)+" kmol/s");
    out.println(indent+
    (phase==LIQUID?"liquid":(phase==VAPOUR?"vapour":"solid"))+" phase");
    out.println(indent+"Flow "+flow+" kmol/s");
   }

    public double pp_bubbletemp(double p)
    throws PhysicalPropertyException
    {
      // kxsum is zero where sum x_i·Psat_i(T)/p equals 1. The starting guess is the
      // mole-fraction-weighted normal boiling point, and any solver or property failure is
      // rethrown as PhysicalPropertyException with the same message.
      Function f= new kxsum(this, p);
      double temp=0;
      try
      {
        for (int i = 0; i < nc; i++)
        {
         temp += xf[i] * comps[i].getbp();
        }
        return f.NR_solve(temp);
      }
      catch (UndefinedValueException e)
      {
        throw new PhysicalPropertyException(e.getMessage());
      }
      catch (ConvergenceFailure e)
      {
        throw new PhysicalPropertyException(e.getMessage());
      }
      catch (PSException e)
      {
        throw new PhysicalPropertyException(e.getMessage());
      }
    }

    public double pp_dewtemp(double p)
    throws PhysicalPropertyException
    {
      // kysum is zero where sum y_i·p/Psat_i(T) equals 1, treating the fractions as vapour mole
      // fractions; start and error handling match pp_bubbletemp.
      Function f= new kysum(this, p);
      double temp=0;
      try
      {
        for (int i = 0; i < nc; i++)
        {
         temp += xf[i] * comps[i].getbp();
        }
        return f.NR_solve(temp);
      }
      catch (UndefinedValueException e)
      {
        throw new PhysicalPropertyException(e.getMessage());
      }
      catch (ConvergenceFailure e)
      {
        throw new PhysicalPropertyException(e.getMessage());
      }
      catch (PSException e)
      {
        throw new PhysicalPropertyException(e.getMessage());
      }
    }

    /** Enthalpy at a a given pressure (ss phase equil), default reference
      * temperature (W.E.R.T base pressure) 273.15 K.
      */
    public double pp_enthalpy(double p)
    throws PhysicalPropertyException
    {
      double t;

      // Takes the saturated temperature for the phase (dew point for vapour, bubble point for
      // liquid) and evaluates enthalpy there; a solid phase throws.
      if (phase==VAPOUR) t= pp_dewtemp(p);
      else if (phase==LIQUID)  t= pp_bubbletemp(p);
      else
      throw new PhysicalPropertyException("Enthalpy calculation only valid for either vapour or liquid phases");


      return pp_enthalpy(t, p);
    }

    public double pp_enthalpy(double t, double p)
    throws PhysicalPropertyException
    {
      double ht= 0.0;
      double tref= 273.15;
      // The bubble temperature is solved for every phase, so a convergence failure throws even for
      // a liquid, whose path does not use it.
      double tboil= pp_bubbletemp(p);
      double h;

      for (int i = 0; i < nc; i++)
      {
       // Vapour enthalpy is liquid heating from 273.15 K to the bubble point, plus vaporization
       // there, plus vapour heating up to t. Liquid enthalpy is heating from 273.15 K to t, and
       // any other phase contributes 0.
       if (VAPOUR == phase)
       h = comps[i].pp_vapourenthalpy(tboil, t) + comps[i].pp_liquidenthalpy(tref, tboil) +
           comps[i].pp_heatofvapourization(tboil);
       else if (LIQUID == phase)
       h = comps[i].pp_liquidenthalpy(tref, t);
       else
       h= 0.0;
       
       // Weighted by component molar flow, not fraction, so the result is an enthalpy flow that
       // scales with flow.
       ht += h * cflow(i);
      }

      if (Settings.debug>5)
      { print("Phase.enthalpy: "); Settings.output.println(".. Pressure = "+p+" Tbub="+tboil+" Enthalpy = " + ht); }

      return ht;
    }

 public double[] pp_kvalues(double t, double p)
 throws PhysicalPropertyException
 {
   double kv[] = null;
   if (nc > 0)
   {
     kv = new double[nc];
     // Ideal K-value of each component, its vapour pressure at t over p; an empty phase returns
     // null.
     for (int i = 0; i < nc; i++)  kv[i] = comps[i].pp_vapourpressure(t) / p;
   }
   return kv;
 }

    public double pp_lden()
    throws PhysicalPropertyException
    {
      double ld=0.0;

      for (int i = 0; i < nc; i++)
      ld+= xf[i] * comps[i].pp_lden();

      return ld;
    }

    public double pp_molwt()
    throws PhysicalPropertyException
    {
      double mw=0.0;

      for (int i = 0; i < nc; i++)
      mw+= xf[i] * comps[i].pp_molwt();

      return mw;
    }

 public double[] pp_relvol(double t, double p)
 throws PhysicalPropertyException
 {
   double rv[] = null;
   if (nc > 0)
   {
     // Each K-value is divided by the smallest one above 1e-08. Example: K = [4, 0.5, 2] gives key
     // 0.5 and [8, 1, 4]; if no K exceeds 1e-08, it throws.
     double key = 1.0e20;

     rv = pp_kvalues(t, p);
     for (int i = 0; i < nc; i++)  if (rv[i] > 1e-08)
     if (rv[i] < key) key = rv[i];
     if (key < 1.0e20 && key > 1e-08)
     {
       for (int i = 0; i < nc; i++) rv[i] = rv[i] / key;
     }
     else
       throw new PhysicalPropertyException("Can not get relvols in Phase: "+this);
   }
   return rv;
 }

 private void readObject(ObjectInputStream ois)
 throws IOException, ClassNotFoundException
 // Update comps as part of the deserialization
 {
   ois.defaultReadObject(); // get ALL instance data

   // Replaces each deserialized component with the instance Component.getComponent returns for its
   // stored index, and encoded is cleared so the key is rebuilt.
   for (int i=0; i<nc; i++) comps[i]= (PComponent)Component.getComponent(comps[i].getIndex());

   encoded= false;
 }

 public void setFlow(double f)
 {
  // Fractions are kept, so every component flow scales with the new total.
  flow= f;
  encoded= false;
 }

 public void setFlows(double [] f)
 {
  // The array must have exactly nc entries, or only a message is printed and nothing changes.
  // Example: f = [1, 3] gives flow 4 and fractions [0.25, 0.75], and a total of 1e-08 or less
  // zeroes all fractions.
  if (f!= null && f.length==nc)
  {
   flow=0.0;
   for (int i=0; i<nc; i++) flow+= f[i];
   // Setting the flows replaces both the total and the fractions, so the key is rebuilt.
   encoded= false;
   if (flow>1e-08) for (int i=0; i<nc; i++) xf[i]= f[i]/flow;
   else for (int i=0; i<nc; i++) xf[i]=0.0;
  }
  else System.err.println("Phase.setFlows: incompatible flows array");
 }


 public void setPhase(int p)
 {
  // Codes outside SOLID..VAPOUR fall back to LIQUID.
  if (p<SOLID || p>VAPOUR) p=LIQUID;
  phase= p;
  encoded= false;
 }

 public void setVariables (Variables v, String flowname, String xfname) {
	v.set(flowname, getFlow());
	// This local array hides the field. It is sized by the global component count and filled by
	// each component's global index, so absent components read 0.
	double [] xf = new double[Component.ncomponents()];
	for (int i = 0; i < getnc(); i++) {
		int j = getComp(i).getIndex();
		xf[j] = getxf(i);
	}
	v.set(xfname, new RealVector(xf));
}

 /** As above, and the phase code (0 solid, 1 liquid, 2 vapour) under phasename. */
 public void setVariables (Variables v, String flowname, String xfname, String phasename) {
	setVariables(v, flowname, xfname);
	v.set(phasename, phase);
 }
 //////////////////////////////////////////////////////////////////////////////////////

 //////////////////////////////////////////////////////////////////////////////////////
 // Inner Classes

 /** Some support functions for converging things numerically
   */
 class kysum extends Function
 {
   private Phase x;
   private double pres;
   
   public kysum(Phase p, double pr)
   { x=p; pres=pr; }


   public double f(double t)
   throws PhysicalPropertyException
   {
   	// Starts at -1 so the sum minus one is returned, and the root is where pres·y_i/Psat_i(t) sums
   	// to 1.
   	double fy = -1.0;
   	for (int i = 0; i < x.getnc(); i++)
   	{
   		double pp = x.getComp(i).pp_vapourpressure(t);
   		fy += pres * x.getxf(i) / pp;
   	}
        return fy;
   }
 }

 class kxsum extends Function
 {
   private Phase x;
   private double pres;
   
   public kxsum(Phase p, double pr)
   { x=p; pres=pr; }

   public double f(double t)
   throws PhysicalPropertyException
   {
   	double fx = -1.0;
   
   	// Non-positive temperatures skip vapour pressures and return t-2, a negative value that grows
   	// more negative as t falls.
   	if (t > 0.0)
   	{
   		for (int i = 0; i < x.getnc(); i++)
   		{
   			double p = x.getComp(i).pp_vapourpressure(t);
   			fx += p * x.getxf(i) / pres;
   		}
   	}
   	else fx = t - 2.0;
   
        return fx;
   }
 }

  public static class Test
  {
   public static void main(String args[])
   {
    // Test H2 + HCN
    try
    {
     double []a = new double[4];

      // Test for vapour/liquid equilibrium
      PComponent h2 = new KistaComponent("H2", "0", 100.0, 20.0, a);
      PComponent hcn = new KistaComponent("HCN", "0", 100.0, 320.0, a);
      double[] a1 = {5.409, 0.1781, - 6.94e-05, 0.000};
      PComponent c2h2 = new KistaComponent("C2", "0", 10.0, 184.3, a1);

      // H2 then HCN are added, giving fractions 100/150 and 50/150 before the liquid test.
      Phase p=new Phase();
      p.add(h2, 100.0);
      p.add(hcn, 50.0);
      p.setPhase(Phase.LIQUID);

      test(p);

      // The second test runs on a clone, so adding the third component and switching to vapour
      // leave the first phase unchanged.
      p= (Phase)p.clone();
      p.setPhase(Phase.VAPOUR);
      p.add(c2h2, 20.0);

      test(p);
    }
    catch (Exception e)
    { System.err.println("Exception: "+e); }
   }

   public static void test(Phase p) throws PhysicalPropertyException
   {
      Settings.output.println("Phase: "+p);
      // Both saturation temperatures are computed at a pressure of 1.0 before the full state is
      // printed.
      double p1 = 1.0;
      Settings.output.println(".. bub = "+p.pp_bubbletemp(p1));
      Settings.output.println(".. dew = "+p.pp_dewtemp(p1));
      p.print(".. ");
   }
  }
}
