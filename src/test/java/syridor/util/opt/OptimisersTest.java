package syridor.util.opt;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;

/**
 * The optimisers on Bowl: criterion 1 = sum (x-1)^2 + sum (y-3)^2, least 0 at x=1, y=3;
 * criterion 2 = sum (x+1)^2 + sum (y-8)^2, least 0 at x=-1, y=8.
 */
public class OptimisersTest
{
  /**
   * A fresh parser with empty input still finds objects named by earlier runs.
   */
  private static Object get(String name)
  {
    return new Parser(new StringReader(""), "x").getIdentifier(name);
  }

  private static double[] numbers(String s)
  {
    // Parses a comma-separated list such as "1.0, -0.5".
    return Pattern.compile(",\\s*").splitAsStream(s.trim()).mapToDouble(Double::parseDouble).toArray();
  }

  /// Solves quietly; returns the solution and sets out to what was printed.
  private static String out;

  private static Variables solve(Optimizer o)
  {
    // A one-element array carries the result out of the lambda. Checked exceptions are wrapped to
    // pass through it.
    Variables[] s = new Variables[1];
    out = Run.capture(() -> {
        try { s[0] = o.solve(); }
        catch (Exception e) { throw new RuntimeException(e); } });
    return s[0];
  }

  /// A Bowl with two reals and two integers, and a population of 30 chromosomes over it.
  private static String gaSetup(String p)
  {
    // The prefix names every object, so "ga" gives gaf, gae, gaseed and gap, and tests do not
    // share objects.
    return String.format("syridor.util.opt.Bowl %1$sf\n  integers 2\nend\n"
      + "syridor.util.opt.GeneralEncoding %1$se\nend\n"
      + "syridor.util.opt.VariableEncodedChromosome %1$sseed\n  encoding %1$se\n  objectiveFunction %1$sf\nend\n"
      + "syridor.util.opt.Population %1$sp\n  chromosome %1$sseed\n  size 30\nend\n", p);
  }

  @Test
  public void gaEvolvesThePopulationByTheCriterionSet() throws Exception
  {
    String out = Run.input(gaSetup("ga") + "syridor.util.opt.GA ga\n  population gap\n  criterion 2\n"
                           + "  ngen 40\n  outputlevel 2\n  evolve\n  print\nend\n");
    assertTrue(out.contains("** GA evolution output\n#+name: gapevolutiontable\n| GA | generation | best |"));
    assertTrue(out.contains("using criterion: 2"));
    // The best member survives, so the best column never rises over the 41 rows.
    Matcher m = Pattern.compile("\\| ga \\| (\\d+) \\| (\\S+) \\|").matcher(out);
    double previous = Double.POSITIVE_INFINITY;
    int rows = 0;
    for (; m.find(); rows++)
      {
        // Generations are numbered from 0, so 40 generations give 41 rows.
        assertEquals(rows, Integer.parseInt(m.group(1)));
        assertTrue(Double.parseDouble(m.group(2)) <= previous);
        previous = Double.parseDouble(m.group(2));
      }
    assertEquals(41, rows);
    // Ranked by criterion 2: near (-1,-1,8,8), where criterion 1 is 2*2^2 + 2*5^2 = 58.
    Chromosome best = ((GA)get("ga")).getPopulation().getBest();
    // get(1) is the criterion 2 value and get(0) is the criterion 1 value.
    assertTrue(best.get(1) < 0.5);
    assertTrue(best.get(0) > 40);
  }

  @Test
  public void gaOptimizerSolvesFromTheInitialGuessByItsCriterion() throws Exception
  {
    // The getter counts criteria from 0: "criterion 2" in the input gives 1.
    assertEquals(0, new GAOptimizer().getCriterion());
    Run.input(gaSetup("go") + "syridor.util.opt.GAOptimizer go\n  criterion 2\n  population gop\n  ngen 30\nend\n");
    GAOptimizer o = (GAOptimizer)get("go");
    assertEquals(1, o.getCriterion());
    GAOptimizer other = (GAOptimizer)o.createNew();
    // createNew gives a new chromosome and does not share the original.
    assertNotSame(o.getPopulation().getChromosome(), other.getPopulation().getChromosome());
    // The start (2,2,0,0) is infeasible (x0+x1 > 3.5): the population ranks it last.
    Bowl f = (Bowl)get("gof");
    o.initialize(new Variables(new double[]{2, 2}, new int[]{0, 0}));
    Variables s = solve(o);
    assertSame(s, o.getSolution());
    // Index 1 is criterion 2.
    assertTrue(f.evaluate(s)[1] < 0.5);
  }

  @Test
  public void generalEncodingKeepsWithinTheBoundsOfItsFunction()
  {
    assertEquals("Test method [esf.util.opt.GeneralEncoding]\n",
                 Run.capture(() -> GeneralEncoding.Test.main(new String[0])));
    Bowl f = new Bowl();
    f.setIntegers(2);
    GeneralEncoding a = new GeneralEncoding(f), b = a.copy();
    a.createRandom();
    b.createRandom();
    for (int k = 0; k < 50; k++)
      {
        // Copied, because decode can return the very object that was encoded, as the assertSame
        // below shows.
        Variables before = a.decode().copy();
        a.mutate();
        Variables v = a.decode();
        int changed = 0;
        for (int i = 0; i < 2; i++)
          {
            assertTrue(v.x[i] >= -2 && v.x[i] <= 2 && v.y[i] >= 0 && v.y[i] <= 10);
            changed += (v.x[i] != before.x[i] ? 1 : 0) + (v.y[i] != before.y[i] ? 1 : 0);
          }
        // One mutation changes at most one variable.
        assertTrue(changed <= 1);
      }
    // Uniform crossover: each child variable comes from one parent, the other child has the other's.
    Encoding[] c = a.mate(b);
    Variables va = a.decode(), vb = b.decode(), c0 = c[0].decode(), c1 = c[1].decode();
    for (int i = 0; i < 2; i++)
      {
        assertTrue(c0.x[i] == va.x[i] && c1.x[i] == vb.x[i] || c0.x[i] == vb.x[i] && c1.x[i] == va.x[i]);
        assertTrue(c0.y[i] == va.y[i] && c1.y[i] == vb.y[i] || c0.y[i] == vb.y[i] && c1.y[i] == va.y[i]);
      }
    Variables p = new Variables(new double[]{0.5, -1}, new int[]{4, 7});
    a.encode(p);
    assertSame(p, a.decode());
    // Reals are printed with six significant digits, and integers as they are.
    assertEquals("[0.500000, -1.00000, 4, 7]", p.toString());
  }

  @Test
  public void genericSATestEndsNearItsMinimum()
  {
    // (x-1)^2+(y+0.5)^2-3 is least, -3, at (1,-0.5); f < -2.95 puts the point within 0.23 of it.
    String out = Run.capture(() -> GenericSA.Test.main(new String[0]));
    // The expected threshold is explained in the comment above.
    Matcher m = Pattern.compile("Optimum value \\[ (\\S+) \\]\nat \\[(.*)\\]").matcher(out);
    assertTrue(m.find());
    assertTrue(Double.parseDouble(m.group(1)) < -2.95);
    double[] x = numbers(m.group(2));
    assertEquals(1, x[0], 0.23);
    assertEquals(-0.5, x[1], 0.23);
  }

  @Test
  public void hookeSolvesFromAnInitialGuess() throws Exception
  {
    // Hooke.main's Rosenbrock function at its start (-1.2, 1): 100*(1 - 1.44)^2 + 2.2^2 = 24.2.
    String out = Run.capture(() -> Hooke.main(new String[0]));
    Matcher m = Pattern.compile("Optimum: f\\(\\[.*\\]\\) = (\\S+)").matcher(out);
    assertTrue(m.find());
    assertTrue(Double.parseDouble(m.group(1)) < 24.2);
    // From the lower bounds (-2,-2) by criterion 2, least at (-1,-1).
    out = Run.input("syridor.util.opt.Bowl hjf\nend\nsyridor.util.opt.Hooke hj\n  objectiveFunction hjf\n"
                    + "  criterion 2\n  solve\nend\n");
    assertTrue(out.contains(" = [-1.00000, -1.00000]"));
    Hooke h = (Hooke)get("hj");
    h.setCriterion(1);
    h.setInitialGuess(new Variables(new double[]{0.3, 1.7}));
    Variables s = h.solve();
    assertEquals(1, s.x[0], 1e-5);
    assertEquals(1, s.x[1], 1e-5);
  }

  @Test
  public void hybridGivesItsObjectiveToOptimizersAddedAfterIt()
  {
    // Hooke gets the objective only through the Hybrid; least at (1,1), not the start (-2,-2).
    Run.input("syridor.util.opt.Bowl hyf\nend\nsyridor.util.opt.Hooke hyh\nend\n"
              + "syridor.util.opt.Hybrid hy\n  objectiveFunction hyf\n  add hyh\n  solve\nend\n");
    Variables s = ((Hybrid)get("hy")).getSolution();
    assertEquals(1, s.x[0], 1e-5);
    assertEquals(1, s.x[1], 1e-5);
  }

  @Test
  public void saMinimisesOverIntegersAsQDeltaTDoes() throws Exception
  {
    Bowl f = new Bowl();
    f.setReals(1);
    f.setIntegers(2);
    Optimizer o = new SA(f, 100, 0.95, 10, 100, 3000);
    o.setCriterion(2);
    // The start is a corner of the bounds, x at its upper bound and the integers at either end.
    o.initialize(new Variables(new double[]{2}, new int[]{0, 10}));
    Variables s = solve(o);
    assertTrue(out.contains("SA final solution, all criteria values: ["));
    // The objective is left at the solution.
    assertEquals(s.toString(), f.getCurrentPoint().toString());
    // Criterion 2 is least, 0, at (-1, 8, 8); criterion 1 there is 4 + 25 + 25 = 54.
    double[] c = f.evaluate(s);
    assertTrue(c[1] < 0.1);
    assertTrue(c[0] > 40);
  }
}
