package syridor.util.opt;

import syridor.base.Settings;

/** Defines a GA (Genetic Algorithm) optimizer, an implementation of an
 * Optimizer object encapsulating a GA methodology.
 */
public class GAOptimizer extends GA
  implements Optimizer
{
  public static boolean debug=false;
  private static final int dl=5;
  private static String version = "2009.04.21 14:43:24";
  static{Settings.output.printf(": [%s] GA as a generic MINLP Optimizer\n",version);}

  /** Default constructor. */
  public GAOptimizer() { }

  /** Return a clone of this optimizer with a newly created population. */
  public Optimizer createNew()
  { GAOptimizer o = (GAOptimizer)this.clone();
    // The clone shares nothing with this population; a fresh population is created for it.
    o.population = population.createNew(); // create a new population
    return o; }

  /** Return the criterion index. */
  public int getCriterion()
  { if(population != null) return population.getCriterion();
    return criterion; }

  /** Return the solution point, the best member of the population. */
  public Variables getSolution()
  { return ((VariableEncodedChromosome) population.getBest()).getVariables();
  }

  /** Return up to n solution points. */
  public Variables[] getSolutions(int n)
  { throw new IllegalArgumentException("Not yet implemented.");
  }

  /** Initialize optimizer with the given values for the variables.  */
  public void initialize(Variables v) throws Infeasibility
  { 
    // The guess is encoded and the population initialised before the GA's own initialization,
    // which requires the population.
    setInitialGuess(v);
    try{ super.initialize(); }
    catch(Exception e){ throw new Infeasibility(e); }
  }

  /** Initialize the population using the given point. */
  public void setInitialGuess(Variables point) throws Infeasibility
  {
     VariableEncodedChromosome ch =
       ( VariableEncodedChromosome)population.getChromosome();
       
     // The template chromosome's encoding takes the point, and the population is seeded from that
     // chromosome.
     ch.getEncoding().encode(point);
     population.initialize(ch);
  }

  /** Set the objective function being used. */
  public void setObjectiveFunction(ObjectiveFunction f)
  {
    VariableEncodedChromosome ch =
      ( VariableEncodedChromosome)this.population.getChromosome();
    // A null chromosome means no objective function could be attached; the population is printed
    // to aid diagnosis before failing.
    if(ch==null)
    { population.print(); throw new IllegalArgumentException("Error in GAOptimizer: chromosome is null"); }
    ch.setObjectiveFunction(f);
  }

  /** Solve the problem and return the solution vector. 
    Runs the evolution of the parent class GA and returns the best member. 
   */
  public Variables solve()
  {
    if(debug) Settings.output.printf("DDD GAOptimizer.solve: ngen=%d\n",ngen);
    super.evolve();
    return ((VariableEncodedChromosome)population.getBest()).getVariables();
  }

  }
