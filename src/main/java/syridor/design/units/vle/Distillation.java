package syridor.design.units.vle;

import syridor.base.Settings;
import syridor.base.Warning;
import syridor.design.ps.Debug;
import syridor.design.ps.DesignError;
import syridor.design.ps.HTR;
import syridor.design.ps.Component;
import syridor.design.ps.KistaComponent;
import syridor.design.ps.PComponent;
import syridor.design.ps.PStream;
import syridor.design.ps.Phase;
import syridor.design.ps.PSException;
import syridor.design.ps.PhysicalPropertyException;
import syridor.design.ps.SizeLimitsExceeded;
import syridor.design.units.BooleanUnitVar;
import syridor.design.units.ComponentUnitVar;
import syridor.design.units.HTRUnitVar;
import syridor.design.units.IntUnitVar;
import syridor.design.units.LogRealUnitVar;
import syridor.design.units.RealUnitVar;
import syridor.design.units.StreamUnitVar;
import syridor.design.units.UnitModel;
import syridor.util.ParseException;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Equations;

/** Shortcut distillation model using Fenske-Underwood-Gilliland method.
 *
 * Each of the products of the distillation is intended
 * to be in a single phase.
 *
 */
public class Distillation extends UnitModel {
   private static int dl = 5;

   private static  String version = "2022.01.11 15:02:52";
   static {
        Settings.output.printf(": %s VLE Distillation unit model\n",version);
        // Assigning a static field before its declaration is legal. This warning is raised
        // whenever the reboiler duty comes out negative.
        stripperWarning = new Warning("Stripping/rectifying columns currently not well supported. Take results with grain of salt...");
   }


   protected double R;                      // Actual reflux ratio
   protected double Rmin;                   // Minimum reflux ratio
   protected double S;                      // Actual number of stages (equilibrium stages)
   protected double Smin;                   // Minimum number of stages
   protected double D;                      // Distillate (top product)
   protected double H;                      // Height of column
   protected HTR    htr_Qc;                 // Condenser heat transfer
   protected HTR    htr_Qr;                 // Reboiler heat transfer
   protected boolean conceptual;            // Only perform partial conceptual sizing tasks?
   protected Phase feedmix;                 // Combined feed
   protected double feedenthal;             // Feed enthalpy
   protected boolean saturatedFeedAssumption; // Assume q = 1 and avoiding calculation of phase's enthalpies?
   protected boolean totalCondenser;        // Should condenser be total?

   /// General information
   protected int      lkey, hkey;           // Light and heavy keys
   protected double   bubfeed, dewfeed;     // Bubble / dew points of feed
   protected double[] alpha;                // Relative volatilities at bubble point
   /// Final results
   protected double   topdew;               // Dew point temperature of distillate
   protected double   toptemp, bottemp;     // Temperatures of product streams
   protected Phase top,bot;
   protected PStream tops,bottoms;
   private static Warning stripperWarning;

   public Distillation() {
      this("?");
   }
   /** Constructor with description variable as extra arg */
   public Distillation(String tag, String dv) {
      this(tag);
      descvar = dv;
   }
   /** Constructor with unit tag */
   public Distillation(String tag) {
      super(tag);
      descvar = "Short-cut Distillation unit based on FUG";
      addVar(new ComponentUnitVar("key","Light Key for Recovery",1));
      addVar(new StreamUnitVar("feed","Feed stream to unit",4));
      addVar(new StreamUnitVar("tops","Top product stream",8));
      addVar(new StreamUnitVar("bottoms","Bottom product stream",8));
      addVar(new RealUnitVar("minflow","Minimum feed flow allowed",64,0.0,1e6,1,0.0));
      addVar(new RealUnitVar("minx","Minimum key mole fraction allowed",64,0.0,1.0,1,1.0e-8));
      addVar(new LogRealUnitVar("P","Operating Pressure [atm]",3,1.0,32.0,4));
      addVar(new RealUnitVar("rec","Recovery of keys",1,0.98,0.98,1));
      addVar(new RealUnitVar("rrf","Reflux rate factor",3,1.2,1.2,1));
      addVar(new RealUnitVar("trayefficiency","Tray efficiency",64,1.0,1.0,1));
      addVar(new IntUnitVar("ns","Number of stages",32));
      addVar(new HTRUnitVar("Qc","Cooling performed by condenser [kW]",16));
      addVar(new HTRUnitVar("Qr","Heating performed by reboiler [kW]",16));
      addVar(new BooleanUnitVar("eduljee","Use Eduljee correlation for actual stages",64,false));
      addVar(new BooleanUnitVar("conceptual","Conceptual mode",64,false));
      addVar(new BooleanUnitVar("sfa","Saturated feed assumption",64,false));
      addVar(new BooleanUnitVar("totalcondenser","Use total condenser",64,true));
      colour = 2;
      variables.define("B","Bottoms flow rate [kmol/s]");
      variables.define("B.phase","Phase of bottoms product");
      variables.define("capcost","Capital cost of unit (column, trays & instrumentation) [$]");
      variables.define("D","Distillate flow rate [kmol/s]");
      variables.define("D.phase","Phase of distillate product");
      variables.define("diam","Diameter of column [m]");
      variables.define("F","Feed stream flow rate [kmol/s]");
      variables.define("height","Height of column [m]");
      variables.define("instrcost","Cost of instrumentation [$]");
      variables.define("opercost","Operating cost of unit (maintenance) [$/y]");
      variables.define("Qr","reboiler duty [kW]");
      variables.define("Qc","condenser duty [kW]");
      variables.define("phase","Feed stream phase (as single phase)");
      variables.define("RR","Reflux ratio");
      variables.define("S","Number of stages");
      variables.define("traycost","Cost of trays [$]");
      variables.define("Tdb","distillate bubble point temperature [K]");
      variables.define("Tbd","bottoms dew point temperature [K]");
      variables.define("Tbb","bottoms bubble point temperature [K]");
      variables.define("Tdd","distillate dew point temperature [K]");
      variables.define("V","Velocity of vapour in column [m/s]");
      variables.define("x","Bottoms mole fractions");
      variables.define("y","Distillate mole fractions");
      variables.define("z","Feed mole fractions");

      // F is published by setFeed through feedmix.setVariables, so design is only attempted for
      // feeds above minflow.
      preconditions = new CompiledExpression("(F>minflow)");

      // RR, S and D come from descolumn and defproducts, and Tdd and ns from costcolumn. They must
      // be set before these equations are evaluated.
      modelEquations = new Equations(new String[] {  //// Sizing and costing equations
         "V = 0.761*sqrt(1/P)",
         "diam = sqrt(4/(Pi*V)*(RR+1)*D*22.2*Tdd/273.0/P)",
         "height = 0.61*S+4.27",
         "colcost = 4.23*msindex/280.0*7620*diam*(height/12.2)^0.68",
         "if P>3.4",
         "  colcost = (1+0.0147*(P-3.4)) * colcost",
         "endif",
         "traycost = 0.61*ns*msindex/280*111.41*(diam/1.22)^1.9",
         "instrcost = 4000",
         "maintcost = 0",
         "capcost = colcost+traycost+instrcost",
         "opercost = maintcost"
         });

      model = modelEquations.getCompiledExpression();
   }
   /// Verify that the current settings make sense
   protected void checkSettings() throws PSException {
      // The lower bound is checked so every rrf alternative gives R > Rmin. At R = Rmin the
      // Gilliland abscissa is 0 and the log term diverges.
      if(((RealUnitVar)getVar("rrf")).getMinimum() <= 1.00000001)
         throw new PSException("Distillation.Reflux ratio must always be greater than minimum determined\n"+
                                "by Underwood's method. Therefore, RRF>1 always.");
      // Both V and diam divide by P, so every allowed pressure must be positive.
      if(((RealUnitVar)getVar("P")).getMinimum() <= 1.0e-8)
         throw new PSException("Distillation: Negative or zero operating pressure not allowed for a distillation column.");
   }
   /** Clones this object so alternatives can be generated */
   public Object clone() {
      Distillation d = (Distillation)super.clone();
      // feedmix is cloned because design changes its phase with setPhase. Alternatives must not
      // alter each other's combined feed.
      if(feedmix != null)
         d.feedmix = (Phase)feedmix.clone();
      return d;
   }
   /** Method that generates a design for this unit model.
    *  Each successful generation should result in a given variable
    *  solution. */
   public void design() throws PSException {
      // feedmix comes from setFeed, which must have succeeded before design is called.
      if(Settings.debug > -1)
         feedmix.print("    Distillation: ");
      double pressure = ((RealUnitVar)getVar("P")).get();
      Component lightkey = ((ComponentUnitVar)getVar("key")).get();
      double reco = ((RealUnitVar)getVar("rec")).get();
      double r = ((RealUnitVar)getVar("rrf")).get();
      double te = ((RealUnitVar)getVar("trayefficiency")).get();
      saturatedFeedAssumption = getBooleanVar("sfa");
      totalCondenser = getBooleanVar("totalcondenser");
      Debug.println(-1,"Specifications: P="+pressure+", key="+lightkey+", rec="+reco+", rrf="+r+", te="+te+", conceptual="+conceptual);
      try {
         // q = 1 (saturated liquid) is used in conceptual mode, with the saturated feed
         // assumption, or when the enthalpy difference vanishes.
         double fq = 1.0;
         // bubfeed must be set before defproducts, which takes volatilities at it, in conceptual
         // mode too. Only the dew point is left out there.
         bubfeed = feedmix.pp_bubbletemp(pressure);
         if(!conceptual) {
            dewfeed = feedmix.pp_dewtemp(pressure);
         }
         if(Settings.debug > 4)
            System.out.println("Feed bubble="+bubfeed+" and dew="+dewfeed);
         if(!defproducts(feedmix,lightkey,reco,pressure)) {
            throw new DesignError(getName()+": Failed to define products");
         }
         if(Settings.debug > 4)
            System.out.println("Products defined");
         /// Calculate enthalpy of actual feed state (note use 'feedmix' not 'F' result)
         /// Assume feed is a saturated vapour/liquid.
         if(saturatedFeedAssumption) {
            feedenthal = feedmix.pp_enthalpy(pressure);
         }
         /// Feed enthalpy
         if(!conceptual && !saturatedFeedAssumption) {
            // This changes feedmix's phase, and it is left in phase 2 afterwards.
            feedmix.setPhase(1);
            double fb = feedmix.pp_enthalpy(bubfeed,pressure);// Enthalpy of bubble
            feedmix.setPhase(2);
            double fd = feedmix.pp_enthalpy(dewfeed,pressure);// Enthalpy of dew
            // If the bubble and dew enthalpies coincide, q is left at 1 to avoid dividing by zero.
            if(Math.abs(fb-fd) > 1.0e-8)
               fq = (feedenthal-fd)/(fb-fd);    // Thermal condition of feed (q)
         }
         Debug.println(-1,"Q = "+fq);
         // Order matters. descolumn needs top/bot from defproducts. costcolumn needs S and sets
         // topdew. calcenergyreqs then uses topdew for the condenser enthalpy and HTR.
         if(!descolumn(feedmix,fq,r,te))
            throw new DesignError(getName()+": Failed to design column");
         if(Settings.debug > 4)
            System.out.println("Column designed");
         costcolumn(top,pressure);
         if(!calcenergyreqs(top,bot,pressure,feedenthal))
            throw new DesignError(getName()+": Failed to calculate energy requirements");
         /// Finally, define streams
         tops = new PStream();
         tops.add(top);
         tops.setTemperature(toptemp);
         tops.setPressure(pressure);
         bottoms = new PStream();
         bottoms.add(bot);
         bottoms.setTemperature(bottemp);
         bottoms.setPressure(pressure);

         ((StreamUnitVar)getVar("tops")).set(tops);
         ((StreamUnitVar)getVar("bottoms")).set(bottoms);
         ((HTRUnitVar)getVar("Qc")).set(htr_Qc);
         ((HTRUnitVar)getVar("Qr")).set(htr_Qr);
      } catch(ParseException e) { throw new DesignError(getName()+": ParseException: "+e.getMessage()); }
   }
   /** Prepare this unit model for generating alternatives. */
   public void prepareForAlternatives() {
      /// Set the components used in the feed as possible lightkeys
      ((ComponentUnitVar)getVar("key")).set(java.util.Arrays.copyOf(feedmix.getComponents(),feedmix.getnc()));
   }
   /** Set the feed stream for the distillation column.
    *  Number of components must be greater than 1!. Also, feed should be
    *  based on a single phase only. */
   public boolean setFeed(syridor.design.ps.Stream feed) {
      boolean okay = false;
      if(Settings.debug > 4)
         System.out.println("DIST: Checking feed "+feed);
      // Only a PStream is accepted. The coalesced single Phase must have at least two
      // components and a nonzero phase.
      if(feed instanceof PStream && super.setFeed(feed)) {
         Debug.printf(dl,"%s.setFeed(%s): feed okay by superclass.\n",getName(),feed);
         PStream sfeed = (PStream)feed;
         feedmix = sfeed.coallesce();
         if(feedmix.getnc() > 1 && feedmix.getPhase() != 0) {
            feedmix.setVariables(variables,"F","z","phase");
            // conceptual is read here, not in design, so it is fixed when the feed is set. In that
            // mode the feed enthalpy is 0.
            conceptual = ((BooleanUnitVar)getVar("conceptual")).get();
            try {
               feedenthal = (conceptual) ? 0.0 : sfeed.pp_enthalpy();
               okay = true;
            } catch(PhysicalPropertyException e) {
               Debug.printf(0,"%s.setFeed(%s): %s\n",getName(),feed,e);
               okay = false;
            }
         }
      }
      if(Settings.debug > 4)
         System.out.println("DIST: feed "+feed+" okay? ret = "+okay);
      return(okay);
   }
   /** Calculate the actual number of stages using Gilliland's correlation,
    *  optionally in Eduljee's form.
    */
   protected double actualstages(double R,double Rmin,double Smin) {
      // Example: R=1.2 and Rmin=1.0 give x = 0.2/2.2 = 0.0909.
      double x = (R-Rmin)/(R+1);          // Abscissa of Gilliland correlation
      double y = 0.0;                       //
      if(getBooleanVar("eduljee")) {     // Eduljee's correlation
         y = 0.75*(1-Math.pow(x,0.5668));
      } else {                              // Piecewise fit of Gilliland's correlation
    	  // With x=0.0909 the log branch gives y = 0.5039 - 0.0543 + 0.0946 = 0.544. With Smin=10
    	  // that makes S = 10.544/0.456, about 23.1.
    	  y = (0.125 > x) ? (.5039-.5968*x-.0908*Math.log(x)/Math.log(10.0)) : (.6257+x*(-.9868+x*(.516-.1738*x)));
      }
      // This needs y < 1; y at or above 1 makes S negative or infinite, which descolumn then
      // rejects.
      return((Smin+y)/(1.0-y));              // Actual number of stages
   }
   /** Separate feed into product streams.
    *  Separate the given Phase into a top and bottom stream so that
    *  the given recovery fraction of the light key (lkey) flow goes to the
    *  distillate and the same fraction of the heavy key (hkey) flow to the bottoms.
    *  Components lighter than the light key go entirely to the top, heavier
    *  ones entirely to the bottom.
    * */
   protected boolean defproducts(Phase feed, Component lKey, double recovery, double pressure) throws PhysicalPropertyException, SizeLimitsExceeded {
      boolean okay = false;
      lkey = feed.present(lKey);                  // Get lightkey index
      if(lkey >= 0) {
         alpha = feed.pp_relvol(bubfeed,pressure);    // Relative volatility
         hkey = -1;
         for(int i=0; i < feed.getnc(); i++)       // Find heavy key
            if((i != lkey) && (alpha[i] < alpha[lkey]) && ((hkey < 0) || (alpha[i] > alpha[hkey]))) hkey = i;
         if(hkey >= 0) {
            Debug.println(-1,"Distillation.defproducts: lkey="+feed.getComponent(lkey)+" hkey="+feed.getComponent(hkey));
            // Both keys must be present at mole fraction >= minx. This keeps the Fenske log
            // arguments away from zero.
            double min = Math.min(feed.getxf(lkey),feed.getxf(hkey));
            if(min >= getRealVar("minx")) {
               /// Define top and bottom products
               top = newPhase();           // Top product of column
               bot = newPhase();           // Bottom product of column
               for(int i=0; i < feed.getnc(); i++) {
                  if(i == lkey) {                     // Light key
                     // Example: rec 0.98 on a key flow of 250 puts 245 in the tops and 5 in the
                     // bottoms.
                     top.add(feed.getComponent(i),recovery*feed.cflow(i));
                     bot.add(feed.getComponent(i),(1-recovery)*feed.cflow(i));
                  } else if(i == hkey) {             // Heavy key
                     top.add(feed.getComponent(i),(1-recovery)*feed.cflow(i));
                     bot.add(feed.getComponent(i),recovery*feed.cflow(i));
                  } else if(alpha[i] > alpha[lkey]) { // Lights
                     top.add(feed.getComponent(i),feed.cflow(i));
                     // Zero flows are still added so top and bot index components as the feed
                     // does. minstages and minreflux rely on that.
                     bot.add(feed.getComponent(i),0.0);
                  } else {                           // Heavies
                     top.add(feed.getComponent(i),0.0);
                     bot.add(feed.getComponent(i),feed.cflow(i));
                  }
               }
               /// Make sure all products are being set to single phases
               bot.setPhase(1);
               if(totalCondenser)
                  top.setPhase(1);
               else
                  top.setPhase(2);
               Debug.println(-1,"Distillation.defproducts: top="+top+" bottom="+bot);
               /// Accept this definition of the products
               top.setVariables(variables,"D","y","D.phase");
               bot.setVariables(variables,"B","x","B.phase");
               okay = true;
            } else if(Settings.debug > 4) System.out.println("Distillation.DefP: keyx = "+min);
         }
      }
      return(okay);
   }
   /// Define design characteristics of column: flow rates, number of stages etc.
   protected boolean descolumn(Phase feed, double q, double rrf, double te) throws DesignError {
      int i = 0;
      /// Get minimum number of stages at total reflux
      Smin = minstages(top,bot);                                         // Fenske
      Debug.println(-1,"Minimum number of stages: "+Smin);
      // Smin > 0 requires the light key to be enriched in the tops relative to the heavy key.
      if(Smin > 0) {
         /// Get minimum reflux ratio
         Rmin = minreflux(feed,top,q);
         Debug.println(-1,"Rmin = "+Rmin);
         if(Rmin > 0) {
            /// Get reflux ratio
            R = rrf*Rmin;                                                           // Reflux ratio
            variables.set("RR",R);
            /// Get actual number of stages
            S = actualstages(R,Rmin,Smin)/te;                                         // Gilliland
            if(S <= 0)
               throw new DesignError("Gilliland correlation leads to negative number of stages.");
            variables.set("S",S);
            // ns is S rounded to the nearest integer.
            setIntegerVar("ns",(int)(S+0.5));
            Debug.println(-1,"R="+R+" S="+S);
         } else
            throw new DesignError("Underwood's equation in vle.Distillation returns negative minimum reflux: Rmin="+Rmin);
      } else
         throw new DesignError("Fenske's equation in vle.Distillation returns negative number of stages.");
      return(true);                                                      // Definition worked
   }
   /** Calculate energy requirements of column, with final instantiations of htr_Q variables.
    *  Works on the top and bot products of this unit; handles total as well as partial condensers.
    * */
   protected boolean calcenergyreqs(Phase topPhase, Phase botPhase, double pressure, double feedenthal) throws PhysicalPropertyException, DesignError {
      if(!conceptual) {                  // Full design mode
         /// Condenser calculations
         top.setPhase(2);
         double activeCondenserEnthalpy = top.pp_enthalpy(topdew,pressure);
         double activeCondenserHeatTransferCoefficient = top.getHeatTransferCoefficient();
         top.setPhase(1);
         // top is liquid here for its bubble point. A partial condenser sets it back to vapour
         // below, matching defproducts.
         double topbubba = top.pp_bubbletemp(pressure);                              // Bubble point of top
         variables.set("Tdb",topbubba);                                // Distillate bubble point emitted
         double sub = top.pp_enthalpy(topbubba,pressure);
         /// Bottoms calculations
         if(totalCondenser==false)
            top.setPhase(2);
         bot.setPhase(2);
         double botdeua = bot.pp_dewtemp(pressure);                            // Dew point of bottom product
         variables.set("Tbd",botdeua);                              // Bottom dew point emitted
         bot.checkState(pressure,botdeua);
         bot.setPhase(1);
         double botbuba = bot.pp_bubbletemp(pressure);
         double chtdua = bot.getHeatTransferCoefficient();
         variables.set("Tbb",botbuba);                              // Bottom bubble temperature emitted
         double bubenthal = bot.pp_enthalpy(botbuba,pressure);                    // Enthalpy
         toptemp = topbubba;
         bottemp = botbuba;

         /// Final calculations
         double toptermo = (totalCondenser==true) ? (R+1.0) : R;              // Reflux flow ratio
         double Qc = toptermo*(activeCondenserEnthalpy-sub);                    // Condenser duty [kW]
         // Overall enthalpy balance: reboiler duty = condenser duty + product enthalpies - feed
         // enthalpy. A partial condenser's distillate leaves as vapour at its dew point.
         double Qr = Qc + ((totalCondenser==true) ? sub : activeCondenserEnthalpy) + bubenthal - feedenthal; // Reboiler duty [kW]
         // A negative Qr is moved onto the condenser, so the total duty is kept. Qc=200 and Qr=-50
         // become Qc=250 and Qr=0.
         if(Qr < 0.0) {
            stripperWarning.invoke();                                    // Warn about negative Qr, stripper
            Qc -= Qr; Qr = 0.0;
         }
         variables.set("Qr",Qr);
         variables.set("Qc",Qc);
         double phatop = pressure;
         double phabot = pressure;
         htr_Qc = new HTR(1,topdew,topbubba,phatop,Qc,activeCondenserHeatTransferCoefficient,(R+1.0)*top.getFlow(),1);
         htr_Qr = new HTR(0,botbuba,botdeua,phabot,Qr,chtdua,R*bot.getFlow(),2);
      } else {                         // Conceptual mode, fill in placeholder values
         // These are placeholders only. The null HTRs are what design stores into Qc and Qr.
         bottemp = 273.15;
         toptemp = 273.15;
         htr_Qc = null;
         htr_Qr = null;
      }
      return(true);
   }
   /** Set the variables needed for costing the column, trays and instrumentation */
   protected void costcolumn(Phase top, double pressure) throws PhysicalPropertyException, ParseException {
      // The dew point is taken in vapour phase, and top is always left liquid afterwards.
      // calcenergyreqs resets the phase it needs.
      top.setPhase(2);// Make sure
      // In conceptual mode, 273.15 K is a placeholder that still feeds Tdd into the diameter
      // equation.
      topdew = (conceptual) ? 273.15 : top.pp_dewtemp(pressure);
      if(!conceptual)
         top.checkState(pressure,topdew);
      variables.set("Tdd",topdew);                                        // Dew vars emitted
      top.setPhase(1);// Make sure
      variables.set("ns",(int)(S+0.5));                                  // Store number
   }
   /** Calculate the minimum number of stages needed (at total reflux).
    *  Use Fenske's equation, assuming ideal (high vacuum systems)
    *  or constant (ie operating in small temperature range) relative
    *  volatilities, and disallowing pinch points.
    * */
   protected double minstages(Phase top, Phase bot) {
      if(Settings.debug > 4) {
         System.out.println("minstages: lkey: x="+top.getxf(lkey)+"/"+bot.getxf(lkey)+" alpha="+alpha[lkey]+
                             " hkey: x="+top.getxf(hkey)+"/"+bot.getxf(hkey)+" alpha="+alpha[hkey]);
      }
      // Fenske: Smin = ln[(xLD*xHB)/(xLB*xHD)] / ln(alpha_L/alpha_H). Take a 250/100 binary feed
      // at 0.98 recovery: the ratio is (245*98)/(5*2) = 2401. If the volatility ratio is 2, Smin =
      // 7.78/0.693, about 11.2.
      return(Math.log((top.getxf(lkey)*bot.getxf(hkey))/(bot.getxf(lkey)*top.getxf(hkey)))/Math.log(alpha[lkey]/alpha[hkey]));
   }
   /** Calculate the minimum reflux.
    *  The thermal condition of the feed is accounted for through q in Underwood's
    *  equation, whose root theta is searched by bisection between the
    *  relative volatilities of the keys. */
   protected double minreflux(Phase feed, Phase top, double q) {
      // -1 signals failure, and descolumn rejects any result <= 0.
      double result = -1.0;         // Minimum reflux ratio
      double ah = alpha[hkey];      // Bound at heavy key volatility
      double bh = alpha[lkey];      // Bound at light key volatility
      /// Solve nonlinear Underwood equation using Bisection Algorithm
      boolean gotit = false;        // Root found?
      // The alphas are poles of f. Bisection stays strictly between the heavy and light key
      // volatilities, and equal key volatilities give no bracket.
      if(Math.abs(bh-ah) > 1.0e-5) {        // At least some separation of alpha's
         int max = 50;              // Maximum number of iterations
         int n = 0;
         while(n++ < max) {
            // Underwood: f(theta) = sum alpha_i*z_i/(alpha_i-theta) + q - 1. Between the key
            // volatilities f rises with theta, so f < 0 means the root lies above b.
            double fval = q-1.0;          // Underwood eq. lhs's product
            double b = (ah+bh)/2.0;       // Center of interval
            for(int i=0; i<feed.getnc(); i++)          // Theta from Underwood
               fval += alpha[i]*feed.getxf(i)/(alpha[i]-b);
            if(Math.abs(fval) < 1.0e-5) {// EPS is arbitrarily chosen
               gotit = true;
               // Rmin+1 = sum alpha_i*xD_i/(alpha_i-theta) at the root b. It relies on top having the
               // same component indexing as feed.
               result = -1.0;
               for(int i=0; i<feed.getnc(); i++)
                  result += alpha[i]*top.getxf(i)/(alpha[i]-b);
               break;
            } else if(fval < 0.0)
               ah = b;
            else
               bh = b;
         }
         // After 50 halvings without |f| < 1e-5, result stays -1 and descolumn throws.
         if(!gotit)
            System.out.println("Dist.Minreflux alphas = ("+alpha[hkey]+","+alpha[lkey]);
      } else {
         System.out.println("Dist.Minreflux: alpha's too close for comfort: "+ah+" vs "+bh);
         result = -1.0;
      }
      return(result);
   }
   /** Create new Phase object */
   protected Phase newPhase() {
      // Subclasses override this to supply their own Phase type for the products.
      return new Phase();
   }

   public static class Test {
      public static void main(String[] arg) {
         /// First define components
         double[] ckc1 = { 5.409, 0.1781,-6.940e-5,0.0 };
         PComponent c1 = new KistaComponent("C2", 184.30, ckc1);
         c1.setLhtc(500.0);
         c1.setVhtc(5000.0);
         double[] ckc2 = { -4.224,0.3062,-0.0001586,3.214e-8 };
         PComponent c2 = new KistaComponent("propane", 230.80, ckc2);
         c2.setLhtc(500.0);
         c2.setVhtc(5000.0);
         try {
            Granularity gr1 = new Granularity("C2",10.0);
            Granularity gr2 = new Granularity("propane",10.0);

            // Discretizations must be registered before mapToDiscrete is called on the stream.
            for (Granularity g : new Granularity[] { gr1, gr2 }) ((PComponent)Component.find(g.getComponentName())).setBase(g.base);
            /// First define phase
            Phase c = new Phase();
            c.add(c1,250.0);
            c.add(c2,100.0);
            c.setPhase(1);

            /// Now define stream
            PStream feed1 = new PStream();
            feed1.add(c);
            feed1.setPressure(18.0);
            feed1.setTemperature(c.pp_bubbletemp(18.0));
            feed1.mapToDiscrete();
            feed1.print("Stream 1: ");

            /// A Distillation column; its cost equations read the global msindex, which inputs set
            syridor.ui.Parser.getGlobalVariables().set("msindex", 1000.0);
            UnitModel cc = new Distillation("dist");
            cc.initialize();

            cc.setFeed(feed1);
            cc.prepareForAlternatives();

            // The clone is taken before any design, so mod prints the undesigned state.
            UnitModel mod = (UnitModel)cc.clone();

            int alternatives = cc.nAlternatives();
            System.out.println("Dist has "+alternatives+" alternatives.");
            for(int i=0; i < alternatives; i++) {
               cc.selectAlternative(i);
               System.out.println("Alternative "+i+": ");
               System.out.println("Unit key: "+cc.getKey());
               try {
                  cc.generateDesign();
                  cc.print("\tAlternative "+i+": ");
               } catch(DesignError d) {
                  Settings.output.println(d);
               } catch(NullPointerException n) {
                  cc.print("\tAlternative "+i+", Null pointer failure: ");
               }
               System.out.println("Status of design: "+cc.getDesignStatus());
            }
            cc.print();
            mod.print();
         } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace(System.err);
         }
      }

   }

}
