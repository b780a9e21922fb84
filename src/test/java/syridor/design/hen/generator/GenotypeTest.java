package syridor.design.hen.generator;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import syridor.Run;
import syridor.design.hen.NetworkOptimisersTest;
import syridor.ui.Parser;
import syridor.util.opt.GA;
import syridor.util.opt.Variables;

public class GenotypeTest
{
  static final String SETUP = NetworkOptimisersTest.P2 + "syridor.util.opt.Hooke gh\n criterion 2\nend\n";

  static Genotype get(String name)
  {
    return (Genotype)new Parser(new StringReader(""), "x").getIdentifier(name);
  }

  /// The exchange tokens in the sequences of a genotype.
  static int exchanges(Genotype g)
  {
    int n = 0;
    for (Genotype.Sequence s : g.getSequences())
      for (Genotype.Token t : s.getTokens())
        n += t.is(Genotype.TokenType.EXCHANGE) ? 1 : 0;
    return n;
  }

  @Test
  public void rulesMatchEvaluateAndSearchTheBestPhenotype()
  {
    // The search reports its tries on System.err. That output is captured, and the finally block
    // restores err even if the input throws.
    PrintStream err = System.err;
    ByteArrayOutputStream progress = new ByteArrayOutputStream();
    System.setErr(new PrintStream(progress, true));
    String out;
    try
      {
        out = Run.input(SETUP + "syridor.design.hen.generator.Genotype g1\n hen p2\n optimizer gh\n apply 1 1\n"
                        + " apply 3 1\n match H1 C1\n evaluate\n print\nend\n"
                        + "syridor.design.hen.generator.Genotype g2\n hen p2\n optimizer gh\n apply 1 1\n"
                        + " apply 1 2\n apply 3 1\n search 2 0\n search 2 6\nend\n");
      }
    finally
      {
        System.setErr(err);
      }
    assertTrue(out.contains("Rules applied:\n: CX(1).        Cold exchange: - -> x-\n"));
    // none tried, none found
    assertTrue(out.contains("** No feasible phenotype found in 0 tries\n"));
    assertTrue(out.contains(": C1:[S, x(H1), -, E]\n: H1:[E, x(C1), +, S]\n: C2:[S, -, E]\n"));
    // C1-H1 up to H1 leaving at 360 K (180 kW); utilities C1 60 kW, C2 100 kW at 8e-7 $/kJ and
    // H1 60 kW, H2 160 kW at 7e-8 $/kJ, for 2.88e7 s a year: 3686.4 + 443.52 = 4129.92.
    assertEquals(4129.92, get("g1").getCriteria()[1], 0.5);
    // C2's exchange goes to H1 or H2 at random; the best of the six kept.
    Matcher m = Pattern.compile("\r\\s*\\d+\\s+(\\S+)\\s+\\S+").matcher(progress.toString());
    double least = Double.POSITIVE_INFINITY;
    int n = 0;
    for (; m.find(); n++)
      if (!m.group(1).equals("infeasible"))
        least = Math.min(least, Double.parseDouble(m.group(1)));
    // "search 2 0" makes no tries, so all six lines come from "search 2 6".
    assertEquals(6, n);
    assertEquals(least, get("g2").getCriteria()[1], least*5e-3);   // printed to 3 digits
  }

  @Test
  public void rulesReplayedRandomisedAndCompressedKeepTheirStructure() throws Exception
  {
    Run.input(SETUP + "syridor.util.opt.Hooke h0\n maximumIterations 0\nend\n"
              + "syridor.design.hen.generator.Genotype g\n hen p2\n optimizer gh\n apply 1 1\n apply 3 1\nend\n"
              + "syridor.design.hen.generator.Genotype s\n hen p2\n optimizer h0\n apply 2 1\n apply 2 4\n"
              + " apply 3 1\n evaluate\nend\n");
    Genotype g = get("g");
    // A replayed rule whose slot is past the last (2 cold slots) takes one at random.
    Genotype r = g.deepCopy();
    // Encoding replaces g's two rules with the single rule 1 at slot 2, so decoding gives one
    // rule/slot pair.
    r.encode(new Variables(new int[] {1, 2}));
    assertEquals(2, r.decode().y.length);
    boolean changed = false;
    for (int i = 0; i < 10; i++)
      {
        // A random genotype's sequences hold the exchanges of its own rules only.
        r = (Genotype)g.createRandom();
        int expected = 0;
        // Decoded values come in pairs of rule number and zero-based slot, so only the even
        // entries are rules.
        for (int k = 0; k < r.decode().y.length; k += 2)
          expected += new int[] {0, 1, 2, 1, 2, 0}[r.decode().y[k]];
        assertEquals(expected, exchanges(r));
        // A neighbour (one action by default) differs at least once in ten.
        changed |= !g.getNeighbour().toString().equals(g.toString());
      }
    assertTrue(changed);
    // s: CS on C1, CS on C2 (slot 4 of 4, 2 once the first split goes), HX on H1, all at 0: each
    // split becomes two exchanges in its place, and s keeps its own rules.
    Genotype s = get("s");
    String before = s.decode().toString();
    // The pairs are (2,0), (2,3) and (3,0): the slots 1, 4 and 1 given to apply, counted from
    // zero.
    assertEquals("[2, 0, 2, 3, 3, 0]", before);
    // Each rule 2 becomes two rule 1 pairs at its slot, giving (1,0)(1,0)(1,1)(1,1)(3,0). The
    // second split's slot drops from 3 to 1.
    assertEquals("[1, 0, 1, 0, 1, 1, 1, 1, 3, 0]", s.getCompressedVersion().decode().toString());
    assertEquals(before, s.decode().toString());
  }

  @Test
  public void annealingAndGAOverGenotypesImproveOnTheUtilitiesAlone() throws Exception
  {
    String out = Run.input(SETUP + "syridor.design.hen.generator.Genotype g\n hen p2\n optimizer gh\n numberOfActions 3\n"
                           + " evaluate\n print\nend\nsyridor.util.opt.GenericSA sa\n solution g\n criterion 2\n"
                           + " initialTemperature 1000\n maximumIterations 5\n maximumAccepts 3\n"
                           + " maximumEvaluations 20\n solve\nend\nsyridor.util.opt.Population p\n chromosome g\n"
                           + " size 8\nend\nsyridor.util.opt.GA ga\n population p\n criterion 2\n ngen 2\n evolve\nend\n");
    // No exchange: 8e-7*340*2.88e7 + 7e-8*400*2.88e7 = 8640.
    assertTrue(out.contains(" Phenotype g [ 22568.1, 8640.00 ]\n"));
    Matcher m = Pattern.compile("SA final solution, all criteria values: \\[ \\S+, (\\S+) \\]").matcher(out);
    assertTrue(m.find());
    // After twenty evaluations at most, SA must find some exchange that beats 8640.
    assertTrue(Double.parseDouble(m.group(1)) < 8640);
    // Random members have 0 to 3 rules: none has an exchange with odds of about 0.31^8.
    assertTrue(((GA)new Parser(new StringReader(""), "x").getIdentifier("ga")).getPopulation().getBest().get(1) < 8640);
  }
}
