package syridor.design.pp;

import syridor.base.Settings;
import syridor.design.ps.Component;
import syridor.design.ps.ConvergenceFailure;
import syridor.design.ps.Debug;
import syridor.design.ps.Function;
import syridor.design.ps.PSException;
import syridor.design.ps.Phase;
import syridor.design.ps.PhysicalPropertyException;
import syridor.design.ps.UndefinedValueException;

import java.io.PrintWriter;

/**
VapourLiquidEquilibria provides data and methods for vapour-liquid equilibrium calculations.<br>
Component-specific data are added with addComponent and are used to calculate
bubble and dew point temperatures, enthalpies, vapour pressures, K-values,
relative volatilities and flashes of Phase objects.
*/
public class VapourLiquidEquilibria extends PhysicalProperties {

   /**
    * Shared by all instances. It is the threshold passed to every Debug call in this class.
    */
   private static int debuglevel = 5;
   /**
    * Indexed by global component index and sized when this object is created. Slots stay null
    * until addComponent fills them.
    */
   protected VLEComponentProperties[] data = new VLEComponentProperties[Component.ncomponents()];

   /**
   Adds component-specific data to a VapourLiquidEquilibria object.
   This method will overwrite any existing data for a component.
   @param properties the VLEComponentProperties object to add
   */
   public void addComponent(VLEComponentProperties properties) {
      // A later call for the same component replaces the earlier entry.
      data[properties.getComponent().getIndex()] = properties;
   }


   /** Global component indices of the components of a phase, indexing data. */
   private static int[] indices(Phase phase) {
      int[] c = new int[phase.getnc()];
      for (int i = 0; i < c.length; i++) c[i] = phase.getComponent(i).getIndex();
      return c;
   }

   /** Mole fractions of the components of a phase. */
   private static double[] fractions(Phase phase) {
      double[] x = new double[phase.getnc()];
      for (int i = 0; i < x.length; i++) x[i] = phase.getxf(i);
      return x;
   }

   /**
   Returns the bubble point temperature (K) at pressure P (atm).
   @param phase Phase required for composition.
   @param P pressure (atm)
   @return bubble point temperature at pressure P.
   @throws PhysicalPropertyException if data is out of range or not defined, or if function solver does not converge.
   */
   public double calculateBubblePointTemperature(Phase phase, double P) throws PhysicalPropertyException {
      Function f = new BubblePointFunction(phase,P);
      try {
         int nc = phase.getnc();
         double T0 = 0.0;
         int[] c = indices(phase);
         double[] x = fractions(phase);
         // The initial guess is the mole-fraction-weighted mean of the pure boiling points. For
         // example, x = {0.4, 0.6} and Bp = {350, 380} give 368 K. Every component in the phase
         // must have had data added, or data[c[i]] is null.
         for (int i = 0; i < nc; i++) T0 += x[i]*data[c[i]].getBp();
         double rs = f.NR_solve(T0);
         Debug.println(debuglevel,"VLE.bubble point for "+phase+" at "+P
             +" atm = "+rs+" K");
         return rs;
      } catch (UndefinedValueException e) {
         throw new PhysicalPropertyException(e.getMessage());
      } catch (ConvergenceFailure te) {
         throw new PhysicalPropertyException(te.getMessage());
      } catch (PSException e) {
         throw new PhysicalPropertyException(e.getMessage());
      }
   }

   /**
   BubblePointFunction is a private Function subclass for bubble point calculations.
   @see syridor.design.ps.Function
   */
   private class BubblePointFunction extends Function {
      private Phase phase; // composition and components
      private double P;
      private double[] x;

      /**
       * x is fetched once at construction, so the function evaluates against the composition held
       * at that moment.
       */
      public BubblePointFunction(Phase phase, double P) {
         this.phase = phase;
         this.x = fractions(phase);
         this.P = P;
      }

      @Override
      public double f(double t) throws PhysicalPropertyException {
         double rs = 0.0;
         if (t > 0) {
            double[] k = calculateKvalues(phase,t,P);
            // Bubble point condition: sum of K*x equals 1, so the residual is zero at the bubble
            // point.
            for (int i = 0; i < phase.getnc(); i++) rs += k[i]*x[i];
            rs -= 1.0;
         } else { // won't work at non-positive Ts
            // Non-positive temperatures never reach calculateKvalues. The value is negative like
            // the residual of a too-cold guess and equals -2 at t = 0, which steers the solver
            // back towards positive t.
            rs = t-2.0;
         }
         return rs;
      }
   }


   /**
   Returns the dew point temperature (K) at pressure P (atm).
   @param phase Phase required for composition.
   @param P pressure (atm)
   @return dew point temperature at pressure P.
   @throws PhysicalPropertyException if data is out of range or not defined, or if the function solver does not converge.
   */
   public double calculateDewPointTemperature(Phase phase, double P) throws PhysicalPropertyException {
      Function f = new DewPointFunction(phase,P);
      try {
         int nc = phase.getnc();
         double T0 = 0.0;
         int[] c = indices(phase);
         double[] x = fractions(phase);
         // Uses the same starting guess as the bubble point, the weighted mean of the boiling
         // points.
         for (int i = 0; i < nc; i++) T0 += x[i]*data[c[i]].getBp();
         double rs = f.NR_solve(T0);
         Debug.println(debuglevel,"VLE.dew point for "+phase+" at "+P
             +" atm = "+rs+" K");
         return rs;
      } catch (UndefinedValueException e) {
         throw new PhysicalPropertyException(e.getMessage());
      } catch (ConvergenceFailure te) {
         throw new PhysicalPropertyException(te.getMessage());
      } catch (PSException e) {
         throw new PhysicalPropertyException(e.getMessage());
      }
   }

   /**
   DewPointFunction is a Function subclass for dew point calculations.
   @see syridor.design.ps.Function
   */
   class DewPointFunction extends Function {
      private Phase phase;
      private double[] x;
      private int nc;
      private double P;

      public DewPointFunction(Phase phase, double P) {
         this.phase = phase;
         this.x = fractions(phase);
         // The component count is captured at construction, so later changes to the phase's
         // component list are not seen by this function.
         this.nc = phase.getnc();
         this.P = P;
      }

      @Override
      public double f(double t) throws PhysicalPropertyException {
         double rs = 0.0;
         double[] k = calculateKvalues(phase,t,P);
         // Dew point condition: sum of x/K equals 1, with x read as the vapour composition. Unlike
         // the bubble point function, there is no guard here for non-positive t.
         for (int i = 0; i < nc; i++) rs += x[i]/k[i];
         return rs-1.0;
      }
   }


   /**
   Returns the enthalpy of a Phase at pressure P.
   A vapour phase is evaluated at its dew point, a liquid phase at its bubble point.
   @param phase Phase required for enthalpy calculations.
   @param P pressure (atm)
   @return enthalpy
   @throws PhysicalPropertyException if data is out of range or not defined, or the phase is neither vapour nor liquid.
   */
   public double calculateEnthalpy(Phase phase, double P) throws PhysicalPropertyException {
      double T = 0.0;
      switch (phase.getPhase()) {
         case Phase.VAPOUR:
            T = calculateDewPointTemperature(phase,P);
            break;
         case Phase.LIQUID:
            T = calculateBubblePointTemperature(phase,P);
            break;
         // Only vapour and liquid states have a defined reference point for the enthalpy.
         default: throw new PhysicalPropertyException("Enthalpy calculation only valid for either vapour or liquid phases");
      }
      return calculateEnthalpy(phase,T,P);
   }

   /**
   Returns the enthalpy of a Phase at temperature T and pressure P.
   The temperature T may be a bubble or dew point temperature, or just any temperature.<br>
   If T < T_bubble, the Phase state must be LIQUID, otherwise it must be VAPOUR.<br>
   The result is weighted by the phase composition and flow.

   Method: if state = vapour, liquid from 273.15 K to Tbub + heat of vapourization at T + vapour from Tbub to T.
           if state = liquid, liquid from 273.15 K to T.

   @param phase Phase required for enthalpy calculations.
   @param T temperature (K)
   @param P pressure (atm)
   @return enthalpy
   @throws PhysicalPropertyException if data is out of range or not defined.
   */
   public double calculateEnthalpy(Phase phase, double T, double P) throws PhysicalPropertyException {
      double T0 = 273.15;
      // The bubble point is always computed, even for a liquid phase. The vapour branch needs it
      // as the switch point, and the debug output reports it.
      double Tb = calculateBubblePointTemperature(phase,P);
      double hs = 0.0;
      double rs = 0.0;
      int[] c = indices(phase);
      double m = phase.getFlow();
      int nc = phase.getnc();
      double[] x = fractions(phase);
      // The state is read once, so every component in the loop takes the same branch.
      int state = phase.getPhase(); // protect against possible moving target
      for (int i = 0; i < nc; i++) {
         switch (state) {
            case Phase.VAPOUR:
               // Vapour path: liquid is heated from T0 to Tb, vaporised at Tb, and the vapour is
               // taken from Tb to T.
               hs = data[c[i]].calculateVapourEnthalpy(Tb,T)
                   + data[c[i]].calculateLiquidEnthalpy(T0,Tb)
                   + data[c[i]].getHeatOfVapourization(Tb);
               break;
            case Phase.LIQUID:
               hs = data[c[i]].calculateLiquidEnthalpy(T0,T);
               break;
         }
         // Each component is weighted by its mole fraction and by the total flow. For any state
         // other than VAPOUR or LIQUID, hs stays 0.0 and the result is 0.0.
         rs += hs*x[i]*m;
      }
      if (Settings.debug > 5) {
         print("Phase.enthalpy: ");
         Settings.output.println(".. Pressure = "+P+" Tbub="+Tb+" Enthalpy = "+rs);
      }
      return rs;
}

   /**
   Returns heat transfer coefficient (W/m2/K).
   @param phase Phase required for heat transfer coefficient calculation.
   @return heat transfer coefficient for this phase.
   @throws PhysicalPropertyException if property not defined.
   */
   public double calculateHeatTransferCoefficient(Phase phase) throws PhysicalPropertyException {
      double rs = 0.0;
      int nc = phase.getnc();
      int[] c = indices(phase);
      double[] x = fractions(phase);

      // Any state other than VAPOUR or LIQUID returns 0.0.
      switch (phase.getPhase()) {
         case Phase.VAPOUR:
            for (int i = 0; i < nc; i++) rs += x[i]*data[c[i]].getVhtc();
            break;
         case Phase.LIQUID:
            for (int i = 0; i < nc; i++) rs += x[i]*data[c[i]].getLhtc();
            break;
      }
      return rs;
   }


   /**
   Returns vapour pressures (atm) of all pure components contained in a Phase at temperature T (K).
   @param phase Phase required for vapour pressures.
   @param T temperature being considered (K)
   @return double[] of vapour pressures (atm), indexed as in Phase.x
   @throws PhysicalPropertyException if T is out of range.
   */
   public double[] calculateVapourPressures(Phase phase, double T) throws PhysicalPropertyException {
      int[] c = indices(phase);
      int nc = phase.getnc();
      double[] rs = new double[nc];
      for (int i = 0; i < nc; i++) rs[i] = data[c[i]].calculateVapourPressure(T);
      if (Settings.debug > debuglevel) Debug.println(debuglevel,"VLE.calculateVP("+phase+","+T+") = "+Debug.arrayToString(rs));
      return rs;
   }


   /**
   Returns K-value for a Phase stream at temperature T (K) and pressure P (atm).
   @param phase Phase required for K-value calculations.
   @param T temperature being considered (K)
   @param P pressure being considered (atm)
   @return K-value vector indexed as Phase.c
   @throws PhysicalPropertyException
   */
   public double[] calculateKvalues(Phase phase, double T, double P) throws PhysicalPropertyException {
          Debug.println(debuglevel,"calculateKvalues.P = "+P);
      double[] rs = calculateVapourPressures(phase,T);
      for (int i = 0; i < rs.length; i++) {
             Debug.println(debuglevel,"calculateKvalues: ret["+i+"]="+rs[i]);
         // K = Psat/P. For example, Psat = 2 atm at P = 1 atm gives K = 2. The vapour-pressure
         // array is reused in place for the result.
         rs[i] = rs[i]/P;
             Debug.println(debuglevel,"calculateKvalues: ret["+i+"]="+rs[i]);
      }
      Debug.println(debuglevel,"VLE.calculateKvalues("+phase+","+T+","+P+") = "+Debug.arrayToString(rs));
      return rs;
   }


   /**
   Returns the liquid density (kg/m3) of a liquid Phase.
   @param phase Phase for which the liquid density is required.
   @return liquid density (kg/m3).
   */
   public double calculateLiquidDensity(Phase phase) throws PhysicalPropertyException {
      double rs = 0.0;
      int[] c = indices(phase);
      double[] x = fractions(phase);
      int nc = phase.getnc();
      for (int i = 0; i < nc; i++) rs += x[i]*data[c[i]].getLden();
      return rs;
   }


   /**
   Returns molecular weight (kg/kmol) for this Phase.
   @param phase Phase for which molecular weight is required.
   @return molecular weight (kg/kmol).
   @throws PhysicalPropertyException if property not defined.
   */
   public double calculateMolecularWeight(Phase phase) throws PhysicalPropertyException {
      double rs = 0.0;
      int[] c = indices(phase);
      double[] x = fractions(phase);
      int nc = phase.getnc();
      for (int i = 0; i < nc; i++) rs += x[i]*data[c[i]].getMw();
      return rs;
   }


   /**
   Returns relative volatilities of a Phase at temperature T (K) and pressure P (atm),
   relative to the smallest K-value above 1e-8.
   @param phase Phase required for relvol calculations.
   @param T temperature being considered (K)
   @param P pressure being considered (atm)
   @return relative volatilites vector, with alpha values indexed as Phase.c, or null if the phase has no components.
   @throws PhysicalPropertyException if relative volatilites or data is not defined.
   */
   public double[] calculateRelativeVolatilities(Phase phase, double T, double P) throws PhysicalPropertyException {
      double[] rs = null;
      int nc = phase.getnc();
      // With no components, the result stays null rather than an empty array.
      if (nc > 0) {
         rs = calculateKvalues(phase,T,P);
         // 1e20 is a sentinel. K-values at or below 1e-8 cannot become the reference, but they are
         // still divided by it below.
         double minK = 1.0e20;
         for (int i = 0; i < nc; i++) if (rs[i] > 1.0e-8 && rs[i] < minK) minK = rs[i];
         // Only fails when no K-value exceeds 1e-8. For example, K = {3.0, 1.5, 1e-10} gives minK
         // = 1.5 and alphas {2, 1, 6.7e-11}.
         if (minK < 1.0e20 && minK > 1.0e-8) {
            for (int i = 0; i < nc; i++) rs[i] = rs[i]/minK;
         } else {
                throw new PhysicalPropertyException(
                   "Cannot get relvols in Phase "+this+" as smallest k-value is "+
                   minK+" T="+T+" P="+P
                   );
            }
      }
      return rs;
   }



   /**
   The flash method returns the flash of a Phase stream
   at temperature T (K) and pressure P (atm).<br>
   @param phase Phase to flash.
   @param P pressure being considered (atm)
   @param T temperature being considered (K)
   @return Phase[] with Phase[0] being the liquid stream and Phase[1] the vapour stream
   after the flash. Unitialised data contained within the Phase objects includes:
   temperature and enthalpy<br>
   @throws PhysicalPropertyException if properties not defined.
   */
   public Phase[] flash(Phase phase, double T, double P) throws PhysicalPropertyException {
      // Isothermal flash: find the vapour fraction beta where sum z*(K-1)/((K-1)*beta+1) = 0. For
      // example, z = {0.5, 0.5} and K = {2, 0.5} give beta = 0.5, xl = {0.333, 0.667} and yv =
      // {0.667, 0.333}.
      double[] k = calculateKvalues(phase,T,P);
      double[] z = fractions(phase);
      double beta = 0.0;
      try { beta = (new Fraction(z,k)).findRoot();
      } catch (PSException e) {
         throw new PhysicalPropertyException(e.getMessage());
      }
      int nc = phase.getnc();
      double[] xl = new double[nc];
      double[] yv = new double[nc];
      for (int i = 0; i < nc; i++) {
         xl[i] = z[i]/((k[i]-1.0)*beta+1.0);
         yv[i] = k[i]*xl[i];
      }
      Phase[] rs = new Phase[2];
      try {
         // Each product phase needs a no-argument constructor on the same class as the feed. Any
         // failure here is logged and rethrown unchecked.
         rs[0] = phase.getClass().newInstance();
         rs[0].setPhase(Phase.LIQUID);
         for (int i = 0; i < nc; i++) rs[0].add(phase.getComponent(i), xl[i]);
         // The liquid flow (1-beta)*F and the vapour flow beta*F always add up to the feed flow F.
         // Temperature and enthalpy are left unset.
         rs[0].setFlow((1.0-beta)*phase.getFlow());
         rs[1] = phase.getClass().newInstance();
         rs[1].setPhase(Phase.VAPOUR);
         for (int i = 0; i < nc; i++) rs[1].add(phase.getComponent(i), yv[i]);
         rs[1].setFlow(beta*phase.getFlow());
      } catch (Exception e) {
         Settings.output.println("** Error: could not create new phase objects for flash calculations.");
         e.printStackTrace(Settings.output);
         throw new IllegalArgumentException(e);
      }
      return rs;
   }


   /**
   Fraction is a private Function subclass of fractional flow.
   @see syridor.design.ps.Function
   */
   private class Fraction extends Function {

      private double[] z;
      private double[] k;

      public Fraction(double[] z, double[] k) {
         this.z = z;
         this.k = k;
      }

      @Override
      public double f(double beta) {
         double rs = 0.0;
         // Each term is z*(K-1)/((K-1)*beta+1). Components with K > 1 push the sum up and those
         // with K < 1 push it down, so the root balances them.
         for (int i = 0; i < z.length; i++) rs += z[i]*(k[i]-1.0)/((k[i]-1.0)*beta+1.0);
         return rs;
      }

      /**
      Returns the value 0..1 for the fractional flow; solutions outside this range are clipped.
      @return fractional flow value: 0..1
      @throws PSException if the solver fails.
      */
      public final double findRoot() throws PSException {
         // The search starts in the middle of the physical range 0..1.
         double rs = NR_solve(0.5);
         // Clipping turns an all-liquid or all-vapour feed into one phase with zero flow. The xl
         // and yv computed from a clipped beta are not renormalised.
         if (rs > 1.0) {
            rs = 1.0;
         } else if (rs < 0.0) {
            rs = 0.0;
         }
         return rs;
      }
   }


   /**
   Prints the VapourLiquidEquilibria data to a PrintWriter.
   @param w PrintWriter to print to
   @param str a String which will prefix each line of output
   */
   @Override
   public void print(PrintWriter w, String str) {
      // Components without data are skipped.
      for (VLEComponentProperties v: data) {
         if (v != null) {
            w.println(str+"Component properties for "+v);
            v.print(w,str+"| ");
            w.println(str+"+---");
         }
      }
   }


   /**
   Tests the VapourLiquidEquilibria class object methods.
   */
   public void test() {
      // Test of accessing component data
      Component c1 = Component.find("water");
      int cind = c1.getIndex();
      Settings.output.println("    Found component water: c1="+c1+" class "+c1.getClass()+" and with index "+cind);

      // Null, and a failure on the next line, unless water data has been added.
      VLEComponentProperties acp = data[cind];
      Settings.output.println("    The VLE component properties object for this component contains the following information:");
      acp.print("    : ");
      Settings.output.println("    and, specifically, the heat capacity coefficients can be retrieved directly: ");
      double[] cpv = acp.getCpv();
      if (cpv != null) {
         Settings.output.print("    cpv = ");
         for (int i = 0; i < cpv.length; i++) Settings.output.printf("%13.6e ",cpv[i]);
         Settings.output.println();
      } else {
         Settings.output.println("    Error: CPV values not defined for component "+c1);
      }
   }


   /**
   Returns the name of this VapourLiquidEquilibria data object.
   @return the name of this VapourLiquidEquilibria data object.
   */
   @Override
   public String toString() { return getName(); }


   /**
   Prints a usage message on Settings.output.
   */
   @Override
   protected void usage() {
      super.usage();
      Settings.output.println("\nSpecific to the "+this.getClass()+" class:");
   }

   /**
   Tests the VapourLiquidEquilibria class.
   */
   public static class Test {

      public static void main(String[] args) {
         Settings.output.println("Test method [syridor.design.pp.?]");
      }

   }


}
