package syridor.util.opt;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Warning;
import syridor.util.Viewable;

import java.io.PrintWriter;

/** GA: class that performs a GA (Genetic Algorithm) optimisation.  GA
 * handles the highest level of the GA methodology.
 */
public class GA extends EGO
{
  public static boolean debug=false;
  private static final int dl=5;
  private static String version = "2016-09-08 10:47:35";
  protected Chromosome best;
  protected int criterion=0;
  private static Warning initializationWarning;
  protected int ngen = 10;
  /** Controls how much to output during the search process. Values are:
    <ol>
    <li> 0: No output
    <li> 1: Running status printed to standard error
    <li> greater than 1: Population statistics printed to the output.
    </ol>
   */
  private int outputLevel=0; 
  private int printFrequency=1;
  protected Population population;
  static { Settings.output.printf(": <%s> Genetic Algorithm optimisation procedure\n", version);
           initializationWarning  = new Warning("Failed to initialise GA");}

  /** Default constructor. */
  public GA()
  {
  }

  /** Perform the evolution for a single generation.  */
  public void doGeneration()
  {
      // The population is replaced, not modified; any earlier reference held to it no longer
      // reflects the current generation.
      population = population.evolve();
  }

  /** Dump a GA object to standard output. */
  public void dump()
  {
    Settings.output.println("    Dump of current population for "+this);
    population.dump();
    Settings.output.println("    End of population dump.");
  }

  
  /** Evolve a GA object. 
    Generate output according to the criterion and output flag settings. 
   */
  public void evolve()
  {
    Settings.output.printf("%s GA evolution output\n",Settings.orgLevel+"*");
    if(!initialized)
    {
      // Initialization failure is reported to the output stream and rethrown unchecked, so evolve
      // never runs with an uninitialised population.
      try { initialize(); }
      catch(Exception e)
      { Settings.output.println(e); e.printStackTrace(Settings.output);
        throw new IllegalArgumentException("Error in GA initialization: "+this); }
    }
    if(debug) Settings.output.printf("DDD GA criterion=%d\n",criterion);
    assert population!=null:"Population object not created in GA " + this;
    // A carriage return lets the status line printed each generation overwrite itself in place.
    if(outputLevel==1) System.err.print("\r");
    if(outputLevel>1) population.
       printStatistics(Settings.output,0,getName(),true);

    // The best member is read before the first generation so the starting state is viewable even
    // when ngen is zero.
    best = population.getBest();
    if(best instanceof Viewable) ((Viewable)best).view();
    for(int k=0;k<ngen;k++)
    {
      if(debug) Settings.output.printf("DDD GA generation %d\n",k);
      doGeneration();
      // Status is printed only every printFrequency generations; a frequency of zero would make
      // the modulo throw.
      if(outputLevel==1 && (k+1)%printFrequency==0) // print running status
      { 
        // The best member may be infeasible
        try{ System.err.printf( "%6d. %10.6g\r",(k+1), population.getBest().get(criterion) ); }
        catch(Infeasibility e){ System.err.printf("%6d. %10s\r",(k+1),"infeasible"); }
      }
      if(outputLevel>1 && (k+1)%printFrequency==0) // print summary of this generation
       population.printStatistics(Settings.output,k+1,getName(),false);
      best = population.getBest();
      if(best instanceof Viewable) ((Viewable)best).view();
    }
    if(outputLevel>1 && Settings.useOrgMode)
    {
      // This block emits an org-mode gnuplot source block that plots columns 2 to 5 of the
      // evolution table produced by printStatistics.
      Settings.output.printf("#+begin_src gnuplot :var data=%sevolutiontable :results file :file %s.png\n",population.getName(),getName());
      Settings.output.printf("set title 'Syridor GA population statistics for %s (%s)'\n",getName(),getDate());
      Settings.output.printf("set output '%s.png'\n", getName() );
      Settings.output.printf("set terminal png\n");
      Settings.output.printf("set style data linespoints\n");
      Settings.output.printf("set xlabel 'Generation'\n");
      Settings.output.printf("set ylabel 'Objective function value'\n");
      Settings.output.printf("plot data using 2:3 title 'Best', '' using 2:4 title 'Average', '' using 2:5 title 'Worst'\n");
      Settings.output.printf("#+end_src\n");
    }
   }

  /** Get the population object. */
  public final Population getPopulation()
  {
    return population;
  }

  /** Initialize a GA object. 
  @throws Exception in case of an error.
   */
  public void initialize()
    throws Exception
  {
    if(!initialized)
    {
      // A population must be set before initialization; the check is skipped once initialized is
      // true.
      if(population==null) throw new IllegalArgumentException("GA requires a population object.");
      super.initialize();
    }
  }

  /** Print a GA object to the given stream.
  @param pw Stream to print to.
  @param m Indent string
   */
  public void print(PrintWriter pw, String m)
  {
    // Printing forces initialization, so printing an unconfigured GA throws rather than printing
    // partial settings.
    try { initialize(); }
    catch(Exception e)
    { pw.println(e); e.printStackTrace(pw);
      throw new IllegalArgumentException("Unable to initialize GA object "+this); }
    super.print(pw,m);
    pw.printf("%s Settings specific to GA\n",m+"*");
    pw.println("   number of generations: "+ngen);
    pw.println("            output level: "+outputLevel);
    pw.println(" print frequency (pfreq): "+printFrequency);
    // The criterion is stored zero-based and printed one-based, matching setCriterion.
    pw.println("         using criterion: "+(criterion+1));
    pw.println("");
    pw.printf("%s Population object (%s):\n",m+"*",population.getClass());
    population.print(pw,m+"**");
    best=population.getBest();
    if(best!=null)
    {
      pw.printf("%s Best known solution (%s)\n",m+"*",best.getClass());
      best.print(pw,m+"**");
    }
  }

  /** Set the index of the objective function criterion. */
  public final void setCriterion(int c) { criterion = c-1; if(population!=null) population.setCriterion(c); }

  /** Set the number of generations. */
  public final void setNgen(int n) { ngen = n; }

  /** Define the amount of output to generate.  Values are:
    <ol>
    <li> 0: No output
    <li> 1: Print status while running
    <li> greater than 1: Print population statistics.
    </ol>
   */
  public final void setOutputLevel(int n) { outputLevel=n; }

  /** Set the population object to be used. */
  public final void setPopulation(Population p) { population=p; p.setCriterion(criterion+1); }

  /** Set the print frequency.  This is only active when the
   * output level is greater than zero.  */
  public final void setPrintFrequency(int p) { printFrequency = p; }

  /** Show the usage/developer information. */
  protected void usage()
  {
    super.usage();
    Settings.output.println("\nSpecific to the util.opt.GA class:");
    Settings.output.printf(" ngen I -- number of generations to perform\n");
    Settings.output.printf(" outputlevel I -- how much output to generate (>=0)\n");
    Settings.output.printf(" population O -- population object\n");
    Settings.output.printf(" printfrequency I -- how often to print summary\n");
  }

  /** Return a String representation. */
  public String toString() { return "GA "+super.toString(); }

}
