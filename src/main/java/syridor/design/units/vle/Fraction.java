package syridor.design.units.vle;

import syridor.design.ps.Function;
import syridor.design.ps.PSException;

/** Finds the fraction vapour out of a 2-phase (isothermal) mixture.
 *  It solves the equation sum zi(Ki-1)/(1+f(Ki-1)) = 0, f=V/F.
 *  Roots outside [0,1] are set to 0 (totally liquid) or 1 (totally vapour). */
public class Fraction extends Function {
   private double[] z;
   private double[] k;

   /** Create an object including the sources.
    *  @param feed the feed composition per component
    *  @param k the K-value's (vapour/liquid) per component  */
   public Fraction(double[] feed, double[] k) {
      // The arrays are kept, not copied, so later changes by the caller alter the equation.
      this.z = feed;
      this.k = k;
   }
   /** Returns the values of the equation. */
   public double f(double v) {
      double sum = 0.0;
      for(int i=0; i < z.length; i++)
         sum += z[i]*(k[i]-1.0)/(1.0+(k[i]-1.0)*v);
      return(sum);
   }
   /** Solve the equation (to find the fraction vapour, not fraction liquid!)
   *  and checking the outcome for plausibility. */
   public final double findRoot() throws PSException {
      // Newton's method starts at half vapour. Any root outside [0,1] is clamped to all liquid or
      // all vapour.
      double result = NR_solve(0.5);
      if(result > 1.0) result = 1.0;     // Correct for fractions outside [0,1]
      else if(result < 0.0) result = 0.0;
      return result;
   }

}
