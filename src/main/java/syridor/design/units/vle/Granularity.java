package syridor.design.units.vle;

import syridor.base.Warning;

/** Base flow rate discretization scale for given component.
 * */
public class Granularity {
   double base;
   String component;

   public Granularity(String component, double base) {
      this.component = component;
      this.base = base;
      // A tiny base only warns. A zero base makes getMultiples divide by zero.
      if(base < 1.0e-8)
         (new Warning("Base discretization for component "+component+" seems rather low = "+base)).invoke();
   }
   /** Returns the name for the component this base flow value pertains to. */
   public final String getComponentName() { return(component); }
   /** Returns the number of multiples of a baseflow that are required to come close to fv. */
   public final int getMultiples(double fv) { return((int)((fv/base)+.5)); }
   /** Maps a flow value onto the discretization. */
   public final double mapFlow(double fv) { return(base*getMultiples(fv)); }
   /** Returns descriptive information. */
   public String toString() {
      return("Granularity of "+component+" is "+base+" kmol/s");
   }
}
