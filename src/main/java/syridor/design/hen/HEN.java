package syridor.design.hen;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.design.ps.Data;
import syridor.design.ps.DesignError;
import syridor.design.ps.DiscreteUtilities;
import syridor.design.ps.Flowsheet;
import syridor.design.ps.HTR;
import syridor.design.ps.HeatExchanger;
import syridor.design.units.UnitModel;
import syridor.ui.Parser;
import syridor.util.DoubleArray;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** This class represents a heat exchanger network problem, and should possess methods to solve itself,
  * using pinch technology (for example) or other optimization methods for heat exchanger networks.
  * By itself it is just a constructor and state checker, implementing EGO so that HEN problems can be stored
  * along with other problem definitions.
  */
public class HEN extends EGO {
   /** Set this field to true to get debug output. */
   public static boolean debug = false;
   
   /** Debug level. */
   private static final int debuglevel = 1;
   
   /** Version (date and time) of the last modification. */
   private static String version = "2011.05.05 10:09:45";

   // Static initialization block
   static {
      Settings.output.printf (": [%s] base heat exchanger network (HEN) problem definition.\n", version);
   }
      
   /** The costs, a DoubleArray: initially null.*/
   protected DoubleArray costs = null;
   
   /** The criterion over which to optimize. */
   protected int criterion = 0;

   /** The resulting heat exchanger network, a List of HeatExchangers. */
   protected List<HeatExchanger> hen = null;   

   /** The list of heat transfer requirements, an ArrayList of HTRs. */
   protected ArrayList<HTR> htrs = null;      

   /** Flag informing that HTR list is already set up. */
   protected boolean initialized = false;
   
   /** Default constructor for heat exchanger network problems. */
   public HEN () { 
      type = "hen";
   }
 
   /** Adds one heat transfer requirement to the list. */
   public void add (HTR htr) {
      if (htrs == null) htrs = new ArrayList<HTR> ();
      htrs.add (htr);
   }
   
   /** Cloning method, delegates to the superclass. */
   public Object clone () {
      return super.clone ();
   }

   /** Returns the computed costs of the network, an array. Pre-condition for this method to return is
     * the costs to have been set up (e.g. by evaluating or solving the network).
     * @return the costs of the current solution, a DoubleArray.
     * @throws IllegalArgumentException if the costs have not yet been set up.
     */
   final public DoubleArray getCosts () {
      // Costs stay null until a derived class evaluates or solves the network, so this guards
      // against reading an unsolved problem.
      if (costs == null) throw new IllegalArgumentException ("Must evaluate or solve HEN before asking for costs.");
      return costs;
   }
   
   /** Returns the list of HTRS.
     * @return the list of HTRs.
     */
   final public List<HTR> getHTRS () {
      // The live list is returned, not a copy, and it is null if no requirement has been added or
      // set.
      return htrs;
   }
   
   /** Returns a reference to the solution structure in an HEN problem (if any has been defined previously).
     * In this class it just throws an IllegalArgumentException with the 
     * warning that this functionality has not been implemented.
     * @throws IllegalArgumentException by default.
     */
   public Object getSolutionStructure () {
      throw new IllegalArgumentException ("getSolutionStructure not implemented in base HEN class");
   }
 
   /** Customized line parser for HEN files. Basically it must parse an additional keyword that
     * represents a heat transfer requirement.
     * @param words The entry line split into words.
     * @param parser The current parser being used (might be needed to evaluate expressions).
     * @return true if the line ends the object (end), false otherwise.
     */
   protected boolean parseLine (String[] words, Parser parser) {
      int i;
      double tin, tout;
      double energ, hf;
      boolean success = false;
      String type, name;
      
      // Only six- or seven-word lines can be heat transfer requirements; every other length, and
      // any six- or seven-word line not starting with "htr", is handed to the superclass parser.
      switch (words.length) {
       case 7:
       case 6:
          if (words[0].equals ("htr")) {
             if (debug) {
                Settings.output.println ("DDD HEN input line: ");
                for (i = 0; i < words.length; i++) 
                   Settings.output.print (words[i]+" ");
                Settings.output.println ();
             }
             i = 1;
             // A seven-word line carries a name in the second word, shifting the remaining fields
             // one place right; with six words the type comes directly after the keyword.
             if (words.length == 7) name = words[i++];
             else name = null;

             type = words[i++];
             // Temperatures, energy and the film coefficient go through the parser, so they may be
             // expressions rather than literal numbers.
             tin = parser.evaluate (words[i++]);
             tout = parser.evaluate (words[i++]);
             energ = parser.evaluate (words[i++]);
             hf = parser.evaluate (words[i++]);
             // The list is created lazily here as in add, so a file with no htr lines leaves htrs
             // null.
             if (htrs == null) htrs = new ArrayList<HTR> ();
             // A type word of exactly "heat" gives kind 0, any other word gives kind 1, so a
             // misspelt "heat" is silently read as kind 1.
             HTR htr = new HTR (type.equals ("heat") ? 0 : 1, tin, tout, 1.0, energ, hf, 1.0, 0);
             if (name != null) htr.setName (name);
             else {
                // Unnamed streams take the labels print gives them (C1.., H1..), so that each
                // has its own name in networks built on this problem.
                int n = 1;
                for (HTR h : htrs) if (h.isCold () == htr.isCold ()) n++;
                htr.setName ((htr.isCold () ? "C" : "H") + n);
             }
             htrs.add (htr);
             success = true;
          }
          break;
       default:
      }
          
      if (!success) {
         return super.parseLine (words, parser);
      }
      return false;
   }

   /** Plotting method, by default does nothing. For derived classes might actually plot the solution.
     */
   public void plot () { }

   /** Default print method.
     */
   public void print (PrintWriter out, String indent) {
      super.print (out, indent);
      
      if (htrs != null) {
         out.println (indent + " Cold and hot streams:");
         // Cold and hot streams are numbered separately in list order, e.g. cold, hot, cold prints
         // C1, H1, C2.
         int nc = 1, nh = 1;
         String s;
         for (HTR htr : htrs) {
            if (htr != null) {
               if (htr.isCold ()) {
                  s = "C"+nc++;
               } else {
                  s = "H"+nh++;
               }
               out.println ("- "+s+" :: "+htr);
            } else {
               out.println (indent + " Undefined entry in list of heat transfer requirements.");
            }
         }
      }
            
      // And the resulting heat exchangers (if any);
      if (hen != null) {
         out.println (indent + "Heat exchangers designed ("+hen.size ()+"):");
         for (HeatExchanger he : hen) {
            out.println (indent + " " + he);
         }
      }
      
      // The criterion is stored zero-based but shown one-based, matching the range quoted by
      // setCriterion.
      out.println (indent + " Optimizing using criterion " + (criterion+1));

      if (costs != null)
         out.println (indent + " Criteria values: " + Data.getCriteria ().format (costs));
      else out.println (indent + " Criteria values undefined.");
   }

   /** Sets the criterion to use.
     * @param _criterion The number (from 1) of the criterion to use.
     */
   final public void setCriterion (int _criterion) {
      // Takes the criterion number from 1, as the error message quotes it, and stores it
      // zero-based.
      if (_criterion >= 1 && _criterion <= Data.getCriteria ().size ()) {
         criterion = _criterion - 1;
      } else throw new IllegalArgumentException ("Criterion value must be between 1 and "+Data.getCriteria ().size ());
   }

   /** Builds the list of heat transfer requirements from a flowsheet. This method uses the list
     * of unit models of the flowsheet, builds an ArrayList with all HTRS of all unit models.
     * Also sets the flag of initialized streams to false.
     * @param flowsheet The flowsheet being built from the information by the user.
     */
   final public void setHTRS (Flowsheet flowsheet) {
      // Rebuilding the list invalidates any earlier set-up, so the flag is cleared before
      // collecting.
      initialized = false;
      htrs = new ArrayList<HTR> ();
      for (UnitModel um : flowsheet.getUnits ()) {
         HTR[] uhtrs = um.getHTRS ();
         if (uhtrs  != null) {
            for (int i = 0; i < uhtrs.length; i++) {
               // Null arrays and null entries from unit models are skipped, so the list holds only
               // real requirements.
               if (uhtrs[i] != null) 
                  htrs.add (uhtrs[i]);
            }
         }
      }
   }

   /** Sets the list of heat transfer requirements directly from an ArrayList of HTR objects.
     * Also sets the flag of initialized streams to false.
     * @param _htrs The ArrayList of heat transfer requirement objects.
     */
   final public void setHTRS (ArrayList<HTR> _htrs) {
      // The caller's list is kept by reference, so later changes to it are seen by this problem.
      htrs = _htrs;
      initialized = false;
   }
   
   /** Defines the solution structure. This method is not implemented in this class, and throws an
     * IllegalArgumentException with the given warning to the user.
     * @param _structure The internal structure of the model.
     * @throws IllegalArgumentException by default.
     */
   public void setSolutionStructure (Object _structure) {
      throw new IllegalArgumentException ("setSolutionStructure not implemented in base HEN class");
   }

   /** Solving method. In this base class it throws an IllegalArgumentException, meaning that this
     * method has not been implemented. Derived classes, however, can override this method to implement
     * the full design / optimization process.
     * @throws syridor.design.ps.DesignError Method not implemented in base class, but declared to
     * actually throw the exception. Might be needed by extending classes to warn of some design problem.
     */
   public void solve () throws DesignError { 
      // Throws an unchecked exception even though DesignError is declared, so callers catching
      // only DesignError will not catch it.
      throw new IllegalArgumentException ("solve method not implemented in base HEN class");
   }
   
   /** Returns a String representation of this model. In this case, it returns the name of the model.
     * @return String with the name of the model.
     */
   public String toString () {
      return getName ();
   }

   // Tests
   public static class Test {
      /** Sets up the properties and state that were used as basis for the pinch technology test.
        */
      protected static HEN doTest () {
         // Heat exchanger network heat transfer requirements
         ArrayList<HTR> htrs = new ArrayList<HTR> ();
         htrs.add (new HTR (0, 402.6, 403.2, 1.0, 4388.138888888889, 0.55, 1.0, 0));
         htrs.add (new HTR (1, 368.6, 368.1, 1.0, 4280.861111111111, 5.0, 1.0, 0));
         htrs.add (new HTR (0, 377.4, 377.7, 1.0, 895.2222222222222, 0.55, 1.0, 0));
         htrs.add (new HTR (1, 339.1, 336.8, 1.0, 851.1944444444445, 5.0, 1.0, 0));
         htrs.add (new HTR (0, 408.4, 414.8, 1.0, 7392.416666666667, 0.55, 1.0, 0));
         htrs.add (new HTR (1, 374.7, 368.1, 1.0, 7242.25, 5.0, 1.0, 0));
         htrs.add (new HTR (0, 359.2, 359.3, 1.0, 17237.666666666668, 0.55, 1.0, 0));
         htrs.add (new HTR (1, 328.6, 314.4, 1.0, 16918.694444444445, 5.0, 1.0, 0));
      
         // And now the utilities
         DiscreteUtilities utils = new DiscreteUtilities (8.5);
         utils.add (0, "Stream @ 28.23 atm", 503.5, 503.5, 10.0, 0.0000010246);
         utils.add (0, "Steam@11.22atm", 457.6, 457.6, 10.0, 0.00000077382400);
         utils.add (0, "Steam@4.08atm", 417.0, 417.0, 10.0, 0.00000057320300);
         utils.add (0, "Steam@1.70atm", 388.2, 388.2, 10.0, 0.00000041796000);
         utils.add (1, "Cooling-Water@32.2degC", 305.2, 305.2, 0.5, 0.00000006687370);
         utils.add (1, "Ammonia@1degC", 274.0, 274.0, 0.5, 0.00000165035000); 
         utils.add (1, "Ammonia@-17.68degC", 255.32, 255.32, 0.5, 0.00000296871000);
         utils.add (1, "Ammonia@-21.67degC", 251.33, 251.33, 0.5, 0.00000396226000);
         // The utilities are stored in shared static data, so this test changes global state for
         // any later use.
         Data.utilities = utils;
         
         HEN problem = new HEN ();
         problem.setHTRS (htrs);
         return problem;
      }
      
      public static void main (String[] args) {
         HEN hen = doTest ();
         hen.print ();
      }
   }
}
