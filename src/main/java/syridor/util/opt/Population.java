package syridor.util.opt;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.util.Misc;

import java.io.PrintWriter;

/**
 * A population of chromosomes evolved by the GA, ranked by one
 * criterion.  Commands: chromosome O (the seed), size N, criterion N
 * (from 1; a GA sets its own).
 */
public class Population extends EGO
{
  private static String version = "2026-12-12 14:33:25";
  /// Probability that a child is mutated.
  private static final double MUTATION = 0.1;
  protected Chromosome chromosome;
  protected int criterion = 0;
  protected Chromosome[] members;
  /**
   * Must be at least 1: getBest and evolve use members[0].
   */
  protected int size = 20;
  static { Settings.output.printf(": [%s] GA population of chromosomes\n", version); }

  /** Default constructor. */
  public Population()
  {
  }

  /** An empty population with the same configuration and its own seed. */
  public Population createNew()
  {
    Population p = (Population)clone();
    // The clone gets its own seed, and its members must be built by initialize before use.
    p.chromosome = chromosome.copy();
    p.members = null;
    return p;
  }

  /** Print every member to the output. */
  public void dump()
  {
    for (int i = 0; i < members.length; i++)
      members[i].print(Settings.output, String.format("%6d", i+1));
  }

  /** The next generation: the best member survives, the others are
      children of members chosen by tournament, some mutated. */
  public Population evolve()
  {
    Population next = (Population)clone();
    next.members = new Chromosome[size];
    // The best member is carried over as it is, without a new evaluation, so the best value never
    // worsens from one generation to the next.
    next.members[0] = getBest();
    for (int n = 1; n < size; )
      {
        Chromosome a = select();
        // Children beyond size are dropped. n advances only when a child is stored.
        for (Chromosome child : a.mate(select()))
          if (n < size)
            {
              // A child identical to its first parent is always mutated. The second parent is not
              // compared.
              if (Math.random() < MUTATION || !child.differsFrom(a))
                child.mutate();
              // Infeasible children stay in the population and rank as infinite.
              evaluate(child);
              next.members[n++] = child;
            }
      }
    return next;
  }

  private static void evaluate(Chromosome c)
  {
    // An infeasible chromosome is kept. value() then ranks it last.
    try { c.evaluate(); }
    catch (Infeasibility e) { }
  }

  /** The member with the lowest value of the criterion. */
  public Chromosome getBest()
  {
    // Null until initialize has built the members.
    if (members == null)
      return null;
    Chromosome best = members[0];
    // Ties keep the earlier member, and an infeasible member never beats a feasible one.
    for (Chromosome c : members)
      if (value(c) < value(best))
        best = c;
    return best;
  }

  public Chromosome getChromosome()
  {
    return chromosome;
  }

  /** The 0-based criterion ranked by. */
  public int getCriterion()
  {
    return criterion;
  }

  /** Build the members from the seed chromosome, unless already built. */
  public void initialize() throws Exception
  {
    super.initialize();
    if (members == null && chromosome != null)
      initialize(chromosome.createRandom());
  }

  /** Rebuild the population: a copy of the seed and random members. */
  public void initialize(Chromosome seed)
  {
    members = new Chromosome[size];
    // A copy, so the population never shares the seed object.
    members[0] = seed.copy();
    for (int i = 1; i < size; i++)
      members[i] = seed.createRandom();
    for (Chromosome c : members)
      evaluate(c);
  }

  public void print(PrintWriter pw, String m)
  {
    pw.printf("%s Population of %d chromosomes like %s, ranked by criterion %d\n",
              m, size, chromosome, criterion+1);
  }

  /** One row of the table of the best, average and worst feasible
      values; the first row comes with the table's name and header. */
  public void printStatistics(PrintWriter out, int generation, String gaName, boolean first)
  {
    if (first)
      {
        // The name is the population's name with "evolutiontable" added, e.g. "popevolutiontable"
        // for pop.
        out.printf("#+name: %sevolutiontable\n", getName());
        out.println("| GA | generation | best | average | worst |");
        out.println("|-");
      }
    double best = Double.POSITIVE_INFINITY, worst = Double.NEGATIVE_INFINITY, sum = 0;
    int n = 0;
    for (Chromosome c : members)
      {
        double v = value(c);
        // Infeasible members are left out. With none feasible, n is 0, so the row shows Infinity,
        // NaN (0/0) and -Infinity.
        if (v < Double.POSITIVE_INFINITY)
          {
            best = Math.min(best, v);
            worst = Math.max(worst, v);
            sum += v;
            n++;
          }
      }
    out.printf("| %s | %d | %g | %g | %g |\n", gaName, generation, best, sum/n, worst);
  }

  private Chromosome select()
  {
    // A two-way tournament with replacement. Both draws may hit the same member, and ties go to a.
    Chromosome a = members[Misc.randomInt(members.length)];
    Chromosome b = members[Misc.randomInt(members.length)];
    return value(a) <= value(b) ? a : b;
  }

  public void setChromosome(Chromosome c)
  {
    chromosome = c;
  }

  /** Set the criterion ranked by, from 1. */
  public void setCriterion(int c)
  {
    criterion = c-1;
  }

  public void setSize(int n)
  {
    size = n;
  }

  /** Show the usage/developer information. */
  protected void usage()
  {
    super.usage();
    Settings.output.println("\nSpecific to the util.opt.Population class:");
    Settings.output.println(" chromosome O -- the seed chromosome");
    Settings.output.println(" criterion N -- criterion to rank by (from 1)");
    Settings.output.println(" size N -- number of members");
  }

  /** The criterion value; infinite when infeasible. */
  private double value(Chromosome c)
  {
    try { return c.get(criterion); }
    catch (Infeasibility e) { return Double.POSITIVE_INFINITY; }
  }
}
