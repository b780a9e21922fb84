package syridor.design.ps;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;

/**
 * Qualified and iterative synthesis on src/test/resources/recycle.in: a feed tank gives 10A30C; a
 * reactor R turns 60% of the A into B (A + C -> B) and takes no stream with as much B as A; a
 * column C1 splits off A; a customer buys streams of B without A. Plain, the A left is not
 * processed. By hand, the recycle r of A: r = 0.4 (10 + r), in whole units: 4, then 0.4*14 = 5.6
 * -> 6, then 0.4*16 = 6.4 -> 6, settled; the reactor then makes 6A, 0.6*16 = 9.6 -> 10B and
 * 30 - 9.6 = 20.4 -> 20C.
 */
public class QualifiedTest
{
  static String example;

  @BeforeClass
  public static void loadExample() throws Exception
  {
    try (InputStream in = QualifiedTest.class.getResourceAsStream("/recycle.in"))
      {
        example = Run.input(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
  }

  /**
   * Reset comes before the given commands, so each problem starts from the state reset leaves. The
   * instance is always named p, which get("p") later looks up.
   */
  static String problem(String cls, String commands)
  {
    return "syridor.design.ps." + cls + " p\n reset\n" + commands + "end\n";
  }

  /** {annual, key} of the given rank. */
  static String[] row(String out, int rank)
  {
    // Only the first matching row is taken. The lazy key group stops before the padding spaces, so
    // the key comes back trimmed.
    Matcher m = Pattern.compile("\\| annual +\\| +" + rank + " \\| +(\\S+)\\| (.+?) +\\|\n").matcher(out);
    assertTrue("rank " + rank + " in\n" + out, m.find());
    return new String[] { m.group(1), m.group(2) };
  }

  static int count(String out, String s)
  {
    // Splitting with limit -1 keeps trailing empty parts, so a match at the very end still counts,
    // and quoting makes regex characters literal: "a|b|" split on "|" gives three parts, so two
    // matches.
    return out.split(Pattern.quote(s), -1).length - 1;
  }

  static Object get(String name)
  {
    // A parser on empty input, used only to look up identifiers defined by earlier Run.input
    // calls.
    return new Parser(new StringReader(""), "x").getIdentifier(name);
  }

  @Test
  public void iterativeDPFindsTheRecycle()
  {
    String out = example;
    assertFalse(out, out.contains("Error"));
    // pass 1 takes the 4A back and leaves 6A; pass 2 takes 6A back and gives 6A back
    assertEquals(1, count(out, "    l(10A30C): IDP tries="));
    assertTrue(out.contains("    l(10A30C): IDP tries=1\n"));
    String pass1 = out.substring(out.indexOf("IDP new fixed point"));
    assertTrue(pass1.contains("- solution node dependencies :: \n  1. l(6A)\n- qualifiers used (1 locally) :: Must use l(4A), \n"));
    assertTrue(out.contains(": IDP feasible iterate solution found for node l(10A30C)"));
    // Recycling lifts the best annual value from -810130 to -765155. The plain best drops to rank
    // 2.
    assertArrayEquals(new String[] { "-765155", "[[[... + BC]]]" }, row(out, 1));
    assertEquals("-810130", row(out, 2)[0]);
    String shrt = out.substring(out.indexOf("*** Solution 1"), out.indexOf("*** Solution 2"));
    assertTrue(shrt.contains(": Solution is feasible with status value 0\n"));
    assertTrue(shrt.contains(":      Secondary feed stream l(6A)\n"));
    assertTrue(shrt.contains("+--> Stream l(6A10B20C){"));
    assertTrue(shrt.contains("+--> Stream l(6A){"));
    assertTrue(shrt.contains(":           |    Stream is recycled back.\n"));
    assertEquals(0, count(shrt, "not feasible"));
    // plain: R, C1, the B sold and 4A left: not feasible; so it stays with one pass
    String plain = Run.input(problem("HPS_Problem", " solve\n print\n"));
    assertArrayEquals(new String[] { "-810130", "[[[... + BC]]]" }, row(plain, 1));
    // With one iteration the recycle cannot move from 4A to 6A, so no feasible iterate is reported
    // and the plain cost stays first.
    out = Run.input(problem("IDP", " maxdepth 2\n maxiter 1\n solve\n print\n"));
    assertTrue(out.contains("    l(10A30C): IDP tries=1\n"));
    assertFalse(out.contains("IDP feasible"));
    assertEquals("-810130", row(out, 1)[0]);
  }

  @Test
  public void recycleFlowsheetsConvergedAndRanked()
  {
    String out = Run.input(problem("RecycleProblem", " maxdepth 2\n maxiter 10\n tolerance 0.05\n solve\n print\n print short\n"
                                   + " printsolution 0 0\n"));
    // the flowsheet of the best plain solution, its 4A sent back to R: 4A, 6A, 6A: settled in 3 passes
    assertTrue(out.contains(": recycle structure cost: -765155."));
    assertArrayEquals(new String[] { "-765155", "[[[... + BC]] recycled]" }, row(out, 1));
    assertArrayEquals(new String[] { "-810130", "[[[... + BC]]]" }, row(out, 2));
    String fs = out.substring(out.indexOf("*** Solution 1"), out.indexOf("*** Solution 2"));
    assertTrue(fs.contains(": Solution is feasible with status value 0\n"));
    assertTrue(fs.contains("- Design :: R:l(10A30C)l(6A)(conversion=0.6)\n"));
    assertTrue(fs.contains("- Product 1 :: l(6A) recycled to R\n- Product 2 :: l(10B20C) to sale\n"));
    // total: the units and exchangers listed
    Matcher m = Pattern.compile("(?m)^- (R|C1|sale|Exchangers) :: annual=(\\S+)$").matcher(fs);
    double total = 0;
    while (m.find()) total += Double.parseDouble(m.group(2));
    // The listed parts must add up to the ranked cost within 0.1%.
    assertEquals(-765155, total, 0.001 * 765155);
    // printsolution: the feed tank, then the recycled flowsheet with the ranked cost as its total
    String ps = out.substring(out.indexOf("Flowsheet of solution [[[... + BC]] recycled]"));
    assertTrue(ps, ps.contains("- Product 1 :: l(10A30C) to R\n"));
    assertTrue(ps.contains("- Product 1 :: l(6A) recycled to R\n"));
    // -7.652E05 is -765155 printed to four significant digits.
    assertTrue(ps.contains("- Total :: annual=-7.652E05\n"));
    // two passes are not enough: the recycle moves from 4A to 6A, the flowsheet is dropped
    out = Run.input(problem("RecycleProblem", " maxdepth 2\n maxiter 2\n solve\n print\n"));
    assertTrue(out.contains("Unable to evaluate recycle flowsheet: syridor.design.ps.PSException: Recycles of [[... + BC]] not settled in 2 iterations"));
    assertEquals("-810130", row(out, 1)[0]);
  }

  @Test
  public void qualifiersUsedPrintedFeedsMixedAndHeatLinked()
  {
    String out = Run.input(problem("IDP", " maxdepth 2\n solve\n print long\n"));
    String lng = out.substring(out.indexOf("1 best solution"), out.indexOf("2 best solution"));
    assertTrue(lng.contains("- qualifiers used (1 locally) :: Must use l(6A), Recycle l(6A), \n"));
    assertTrue(lng.contains("- qualifiers used (1 locally) :: Recycle l(6A), \n"));
    // R designed again on both feeds: 10A30C + 6A; out 0.46 - 0.6*0.16 = 0.364 kmol/s
    assertTrue(lng.contains("    feed = l(10A30C)l(6A) (Feed to unit)\n      Stream l(10A30C)l(6A) at T=273.15 K, P=1.0 atm, 2 phase(s), flow 0.46 kmol/s\n"));
    assertTrue(lng.contains("      Stream l(6A10B20C) at T=273.15 K, P=1.0 atm, 1 phase(s), flow 0.364 kmol/s\n"));
    assertEquals(0, count(lng, "set feed fails") + count(lng, "Error"));

    out = Run.input("syridor.design.ps.VHL link\n Q 5000\n Tin 473.15\n Tout 473.15\n tc 5\nend\n"
                    + problem("HPS_Problem", " solve\n printsolution 0 0\n")
                    + problem("QualifiedProblem", " qualifier link\n qualifier nosuch\n solve\n print\n print short\n print long\n"));
    assertTrue(out.contains("No qualifier nosuch"));
    // C1 (below R, which has no heat requirement) boils up with the link (as hot as steam, free)
    // instead of steam: annual less 8e-7 $/kJ * Qr * 3600 * 8000
    double qr = Double.parseDouble(out.replaceAll("(?s).*- exchanger for C1\\.Qr \\((\\S+) kW\\).*", "$1"));
    // The link's heat is free, so the best cost drops by the steam cost of the reboiler duty. For
    // Qr = 100 kW that is 8e-7 * 100 * 3600 * 8000 = 2304.
    assertEquals(-810130 - 8e-7 * qr * 3600 * 8000, Double.parseDouble(row(out, 1)[0]), 2);
    assertTrue(out.contains(":           ==> Process heat integration: 5000.0 kW of heat at 473.15 K used for heating.\n"));
    assertTrue(out.contains("- HTR (heat transfer request) qualifiers :: \n  1. \n  2. heat link link: 5000.0 kW, 473.15 -> 473.15 K, \n"));
    // the C1 solution, designed again, takes its reboiler heat from the link
    QualifiedProblem q = (QualifiedProblem) get("p");
    Solution r = Problem.DPtableget(q.getSolution(0, 0).spkeys[0], 0, 0);
    QualifiedSolution c1 = (QualifiedSolution) Problem.DPtableget(r.spkeys[0], 0, 0);
    assertEquals(1, c1.nqualsused);
    Stream feed = (Stream) get("FEED");
    // A one-element array, because the lambda can only assign through an effectively final
    // reference.
    List[] hexes = new List[1];
    Run.capture(() -> hexes[0] = c1.designUnit(reactorProduct(feed)).hexes);
    // Exchanger 0 is the brine condenser and exchanger 1 takes the link.
    assertEquals(2, hexes[0].size());
    assertSame(get("link"), ((HeatExchanger) hexes[0].get(1)).getUtility());
    assertEquals("brine", ((Utility) ((HeatExchanger) hexes[0].get(0)).getUtility()).getName());
  }

  /** The product of R on the feed, as the C1 node gets it. */
  static Stream reactorProduct(Stream feed)
  {
    // The feed is set and the design generated on a clone rather than on the object get("R")
    // returns.
    syridor.design.units.UnitModel r = (syridor.design.units.UnitModel) ((syridor.design.units.UnitModel) get("R")).clone();
    assertTrue(r.setAndCheckFeed(feed));
    r.prepareForAlternatives();
    r.selectAlternative(0);
    // The lambda cannot throw PSException, so a failed design fails the test with its message.
    Run.capture(() -> { try { r.generateDesign(); } catch (PSException e) { fail(e.getMessage()); } });
    Stream p = r.getProducts()[0];
    // The product is mapped to discrete amounts before C1 gets it.
    p.mapToDiscrete();
    return p;
  }

  @Test
  public void heatLinksAndMustUseRules() throws Exception
  {
    // a cold stream, 300 -> 310 K, 1000 kW
    HTR h = new HTR(0, 300, 310, 1, 1000, 1, 1, 0);
    // Every link but hot must be refused: small gives 500 < 1000 kW, cold has a negative duty and
    // lies below the stream, warm at 305 K is below the 310 K outlet.
    VHL hot = link(5000, 473.15, 473.15), small = link(500, 473.15, 473.15), cold = link(-5000, 200, 210),
      warm = link(5000, 305, 305);
    Vector<Qualifier> v = new Vector<Qualifier>();
    v.add(hot);
    assertSame(hot, h.satisfy(v, Data.utilities)[0].getUtility());
    for (Qualifier q : new Qualifier[] { small, cold, warm, new LimitQualifier("R") })
      {
        v.set(0, q);
        try
          {
            h.satisfy(v, Data.utilities);
            // Reached only if the qualifier was accepted.
            fail(q.toString());
          }
        catch (SingleQualifierNotAppropriateException e)
          {
            assertSame(q, e.getQualifier());
          }
      }
    v.clear();
    // With no qualifier, the heat comes from steam in Data.utilities.
    assertEquals("steam", ((Utility) h.satisfy(v, Data.utilities)[0].getUtility()).getName());
    String out = Run.input("syridor.design.ps.LimitedUtility lu\n Q 100\n T 300 400\nend\n");
    assertTrue(out.contains("Tout < Tin for heating utility"));

    // Must use 30B with FEED: C1 splits the mix 10A30B30C and every product is sold, but nothing
    // gives the 30B back: status 0 + NOSOLUTION 6, not feasible; no unprocessed-stream node
    Run.input("syridor.design.ps.Phase bph\n add propane 0.3\n phase liquid\nend\nsyridor.design.ps.PStream BS\n add bph\nend\n");
    MustUseProblem m = new MustUseProblem();
    m.setStream((Stream) get("FEED"));
    Vector<Qualifier> mu = new Vector<Qualifier>(), rq = new Vector<Qualifier>();
    ARBQualifierPair pair = new ARBQualifierPair((Stream) get("BS"), rq);
    mu.add(pair.getMustUseQualifier());
    rq.add(pair.getRecycleQualifier());
    m.setQualifiers(rq);
    m.setMustUseQualifiers(mu);
    // Also clears the state that HPS_Problem keeps in static members before this solve.
    Run.capture(() -> { HPS_Problem.reset(); m.solve(); });
    // The key is the stream, the recycle qualifier keys in braces, then "!" and the must-use keys.
    assertEquals("l(10A30C){" + rq.get(0).getKey() + "}!{" + mu.get(0).getKey() + "}", m.getKey());
    HPS_Solution s = (HPS_Solution) m.getSolution(0, 1);
    assertEquals("[[AB + BC] + BC]", s.getKey());
    assertEquals(6, s.getStatus());
    for (int i = 0; i < Solutions.nbest; i++)
      {
        s = (HPS_Solution) m.getSolution(0, i);
        assertFalse(s.isFeasible());
        // Unit 2 is C1 in every ranked solution up to Solutions.nbest.
        assertEquals(2, s.getUnitid());   // C1: the no-unit node is not offered
      }
  }

  static VHL link(double duty, double tin, double tout)
  {
    VHL l = new VHL();
    l.duty = duty;
    l.Tin = tin;
    l.Tout = tout;
    l.tc = 5;
    return l;
  }
}
