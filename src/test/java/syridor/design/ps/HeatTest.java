/*
 * Tests design data, heat exchangers, utilities, heat streams and reactions. Several scripts
 * replace the static Data settings: criteria, utilities, the exchanger model and the approach
 * temperature. The fields capture those settings when the test instance is made, and
 * restoreDesignData puts them back after each test, so later tests run on the same settings.
 * Exchanger checks follow the log-mean temperature difference, an overall coefficient from the two
 * film coefficients, a capital cost of 30510*(A/92.1)^0.65 and an operating cost over 8000 h a
 * year, with each expected number traced in the comments.
 */
package syridor.design.ps;

import static org.junit.Assert.*;
import static syridor.design.ps.ComponentsTest.value;

import org.junit.After;
import org.junit.Test;

import syridor.Run;
import syridor.util.DoubleArray;

public class HeatTest
{
  /**
   * JUnit makes a new instance for each test method, so these hold the settings in force before
   * that test runs.
   */
  private final Criteria criteria = Data.criteria;
  private final Utilities utilities = Data.utilities;
  private final HeatExchanger hex = Data.hex;
  /**
   * The approach is saved as a number because putting the utilities object back would not undo a
   * change made to its field; this cast requires Data.utilities to be a DiscreteUtilities.
   */
  private final double approach = ((DiscreteUtilities) Data.utilities).approach;

  @After
  public void restoreDesignData()
  {
    Data.criteria = criteria;
    Data.utilities = utilities;
    ((DiscreteUtilities) utilities).approach = approach;
    Data.hex = hex;
  }

  /** Heat exchanger whose area uses the arithmetic mean temperature difference. */
  static final String MEAN_MODEL = "  model\n    A = Q/U/((abs(T1in-T2out) + abs(T1out-T2in))/2)\n"
    + "    capcost = 1000*A\n    opercost = Cu*Q*hr*hpy\n  end\n";

  @Test
  public void designDataFromInput()
  {
    // Defines exchanger meanhx and design data with two criteria over the variables capcost and
    // opercost: cost is summed, capital takes the maximum.
    String out = Run.input("syridor.design.ps.HeatExchanger meanhx\n" + MEAN_MODEL + "end\n"
                           + "syridor.design.ps.Data design\n variables capcost opercost\n"
                           + " criterion cost capcost/3+opercost\n criterion capital capcost max\n approach 8.5\n"
                           + " utility hp heat 457.6 457.6 10 7.7e-7\n utility cw cool 305.2 305.2 0.5 6.7e-8\n"
                           + " hex meanhx\n print\nend\n");
    assertTrue(out, out.contains("1. cost = capcost/3+opercost (sum, lower bound 0.0)"));
    assertTrue(out.contains("2. capital = capcost (max, lower bound 0.0)"));
    assertTrue(out.contains("Utilities (minimum approach 8.5 K)"));
    assertTrue(out.contains("cooling cw: 305.2 -> 305.2 K, h=0.5 kW/m^2/K, 6.7E-8 $/kJ"));
    assertTrue(out.contains("| capcost = 1000*A"));
    Criteria c = Data.getCriteria();
    // cost = 3000/3 + 100 = 1100, capital = 3000
    assertArrayEquals(new double[]{1100, 3000}, c.evaluate(new double[]{3000, 100}), 1e-9);
    // sum for cost, max for capital: [1100+500, max(3000, 2000)]
    DoubleArray acc = new DoubleArray(c.evaluate(new double[]{3000, 100}));
    c.doOps(acc, new double[]{500, 2000});
    assertArrayEquals(new double[]{1600, 3000}, acc.get(), 1e-9);
    // Each criterion is printed by name with its value in three-decimal scientific form.
    assertEquals("cost=1.600E03, capital=3.000E03", c.format(acc));
    // getHEX gives a fresh copy of meanhx each time
    assertNotSame(Data.getHEX(), Data.getHEX());
    // The copy's show prints the model block it was defined with.
    assertTrue(Run.capture(() -> Data.getHEX().show(syridor.base.Settings.output, "")).contains("capcost = 1000*A"));
    // errors: unknown rule, unknown exchanger
    out = Run.input("syridor.design.ps.Data bad\n criterion x capcost avg\n hex nosuchhex\nend\n");
    assertTrue(out.contains("Criterion rule must be sum, max or min, not avg"));
    assertTrue(out.contains("No heat exchanger nosuchhex"));
  }

  @Test
  public void heatExchangerLMTD()
  {
    // hx cools a 577 kW process stream from 360 to 320 K against cw300, which goes from 300 to 320
    // K; hx2 uses the mean-difference model against a bare stream with no utility.
    String out = Run.input("syridor.design.ps.LimitedUtility cw300\n cost 1e-6\n duty -1000\n T 300 320\n coeff 1\nend\n"
                           + "syridor.design.ps.HeatExchanger hx\n setProcessStream 360 320 1 1 577\n setOtherStream cw300\n"
                           + " design\n evaluate\n getVariable A\nend\n"
                           + "syridor.design.ps.HeatExchanger hx2\n" + MEAN_MODEL
                           + " setProcessStream 360 320 1 1 577\n setOtherStream 300 320 1\n design\n evaluate\nend\n");
    // deltain 40, deltaout 20: lmtd = 20/ln 2 = 28.8539; U = 1/(1+1) = 0.5; A = 577/0.5/28.8539 = 39.9946
    assertEquals(39.9946, value(out, "getVariable (A) = "), 1e-4);
    // capcost = 3.39*9000*(39.9946/92.1)^0.65 = 30510*0.581475 = 17740.8;
    // opercost = 1e-6 $/kJ * 577 kW * 3600 s/h * 8000 h = 16617.6
    String[] v = out.split(" = \\[ ")[1].split(" \\]")[0].split(", ");
    // The first " = [ " in the output is hx's evaluate, the second hx2's.
    assertEquals(17740.8, Double.parseDouble(v[0]), 0.1);
    assertEquals(16617.6, Double.parseDouble(v[1]), 1e-6);
    // model block: mean difference 30, A = 577/0.5/30 = 38.4667, capcost 38466.7, no utility so Cu = 0
    v = out.split(" = \\[ ")[2].split(" \\]")[0].split(", ");
    assertEquals(38466.667, Double.parseDouble(v[0]), 1e-3);
    assertEquals(0, Double.parseDouble(v[1]), 0);
  }

  @Test
  public void limitedUtilityPricesDutyAboveLimit()
  {
    // lim500 covers up to 500 kW; getCost takes a duty in kW and a time in hours.
    String out = Run.input("syridor.design.ps.LimitedUtility lim500\n cost 1e-6\n Q -500\n Tin 300\n Tout 320\n tc 1\n"
                           + " getCost 400 2\n getCost 577 2\nend\n"
                           + "syridor.design.ps.HeatExchanger hx3\n setProcessStream 360 320 1 1 577\n otherStream lim500\n"
                           + " design\n getVariable Cu\n getVariable opercost\nend\n"
                           + "syridor.design.ps.LimitedUtility wrongway\n duty 500\n T 300 320\nend\n");
    // 400 kW * 1e-6 $/kJ * 2 h * 3600 s/h = 2.88; 577 kW is above the 500 kW limit
    assertEquals(2.88, value(out, "getCost (400, 2) = "), 1e-12);
    // Above the limit the cost becomes 1e20, which the exchanger takes as its Cu and multiplies
    // into the operating cost.
    assertEquals(1e20, value(out, "getCost (577, 2) = "), 0);
    assertEquals(1e20, value(out, "getVariable (Cu) = "), 0);
    // 1e20 * 577 * 3600 * 8000
    assertEquals(1.66176e30, value(out, "getVariable (opercost) = "), 1e16);
    // A positive duty with T going from 300 to 320 K is refused with this message.
    assertTrue(out.contains("Tout < Tin for heating utility"));
  }

  @Test
  public void htrSatisfiedByCheapestUtilityThatFits() throws DesignError
  {
    // Utilities with an 8.5 K minimum approach; the first argument of add is 0 for heating and 1
    // for cooling, followed by the name, inlet and outlet temperatures, film coefficient and cost
    // in $/kJ.
    DiscreteUtilities u = new DiscreteUtilities(8.5);
    u.add(0, "hp", 457.6, 457.6, 10.0, 7.7e-7);
    u.add(0, "lp", 417.0, 417.0, 10.0, 5.7e-7);
    u.add(1, "cw", 305.2, 305.2, 0.5, 6.7e-8);
    u.add(1, "nh3", 274.0, 274.0, 0.5, 1.65e-6);
    HTR hot = new HTR(1, 368.6, 340.0, 1.0, 1000.0, 5.0, 1.0, 0);
    // The default name is H or C and the inlet and outlet temperatures.
    assertEquals("H368.6-340.0", hot.getName());
    // Cooling the stream to 340 K leaves both cooling utilities at least 8.5 K colder, and cw at
    // 6.7e-8 $/kJ is cheaper than nh3.
    HeatExchanger[] hx = hot.satisfy(u);
    assertEquals("cw", ((Utility) hx[0].getUtility()).getName());
    // deltain 63.4, deltaout 34.8: lmtd = 28.6/ln(63.4/34.8) = 47.681; U = 1/(1/5 + 1/0.5) = 0.454545
    // A = 1000/0.454545/47.681 = 46.14; opercost = 6.7e-8*1000*3600*8000 = 1929.6
    assertEquals(46.14, hx[0].getVariable("A").get(0), 0.01);
    assertEquals(1929.6, hx[0].evaluate()[1], 1e-6);
    // lp: min(417-400, 417-380) = 17 >= 8.5 and cheaper than hp
    assertEquals("lp", ((Utility) new HTR(0, 380, 400, 1, 100, 0.55, 1, 0).satisfy(u)[0].getUtility()).getName());
    // lp: 417-410 = 7 < 8.5, so hp
    assertEquals("hp", ((Utility) new HTR(0, 402.6, 410, 1, 100, 0.55, 1, 0).satisfy(u)[0].getUtility()).getName());
    try
      {
        // Heating to 500 K needs a utility at 508.5 K or more; hp at 457.6 K is the hottest.
        new HTR(0, 450, 500, 1, 100, 0.55, 1, 0).satisfy(u);
        fail("no utility above 508.5 K");
      }
    catch (DesignError e)
      {
        assertTrue(e.getMessage().startsWith("No heating utility"));
      }
    try
      {
        // 380 -> 417 against lp at 417 with no approach: deltaout 0 gives lmtd 0, A = Q/U/0
        DiscreteUtilities lp = new DiscreteUtilities(0);
        lp.add(0, "lp", 417.0, 417.0, 10.0, 5.7e-7);
        new HTR(0, 380, 417, 1, 100, 0.55, 1, 0).satisfy(lp);
        fail("A = Q/U/0");
      }
    catch (DesignError e)
      {
        assertTrue(e.getMessage().startsWith("C380.0-417.0 with lp: Division by zero"));
      }
  }

  @Test
  public void equalEndDifferencesGiveThatDifference()
  {
    String out = Run.input("syridor.design.ps.HeatExchanger hx\n setProcessStream 400 350 0.5 1 100\n"
                           + " setOtherStream 300 350 0.5\n design\n evaluate\n getVariable A\n getVariable lmtd\nend\n");
    // deltain = deltaout = 50 K: lmtd 50, U = 1/(2+2) = 0.25, A = 100/0.25/50 = 8 m^2,
    // capcost = 30510*(8/92.1)^0.65 = 6232.78
    assertFalse(out, out.contains("Error"));
    // With equal end differences the log mean takes the form 0/0, and here it comes out as the
    // difference itself, 50 K.
    assertEquals(50, value(out, "getVariable (lmtd) = "), 1e-12);
    assertEquals(8, value(out, "getVariable (A) = "), 1e-12);
    assertEquals(6232.78, Double.parseDouble(out.split(" = \\[ ")[1].split(",")[0]), 0.01);
  }

  @Test
  public void designedExchangerKeepsItsDesignWhenStored() throws Exception
  {
    Run.input("syridor.design.ps.HeatExchanger hxs\n setProcessStream 360 320 1 1 577\n setOtherStream 300 320 1\n"
              + " design\nend\n");
    // The designed exchanger goes through Java serialisation in memory and back, so the checks
    // below see only what the stream carried.
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    try (java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(b))
      {
        o.writeObject(ComponentsTest.object("hxs"));
      }
    HeatExchanger hx = (HeatExchanger)new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.toByteArray())).readObject();
    // A = 577/0.5/(20/ln 2) = 39.9946 m^2, capcost 17740.8, no utility so opercost 0
    assertEquals(39.9946, hx.getVariable("A").get(0), 1e-4);
    assertArrayEquals(new double[]{17740.8, 0}, hx.evaluate(), 0.1);
  }

  @Test
  public void approachAloneKeepsTheUtilitiesInForce()
  {
    // Block d sets only the approach; block e gives one utility line and no approach.
    String out = Run.input("syridor.design.ps.Data d\n approach 20\n print\nend\n"
                           + "syridor.design.ps.Data e\n utility hot heat 500 500 5 9e-7\n print\nend\n");
    // The text before the first "Design data" header is blocks[0]; blocks[1] and blocks[2] are the
    // prints of d and e.
    String[] blocks = out.split("Design data");
    assertTrue(out, blocks[1].contains("Utilities (minimum approach 20.0 K):\n**    heating steam: 473.15 -> 473.15 K"));
    assertTrue(blocks[1].contains("cooling water: 298.15 -> 308.15 K"));
    // the first utility line replaces the utilities, which keep the approach
    assertTrue(blocks[2].contains("Utilities (minimum approach 20.0 K):\n**    heating hot: 500.0 -> 500.0 K"));
    assertFalse(blocks[2].contains("steam"));
  }

  @Test
  public void reactionFromInput()
  {
    // a + b -> 2c, with rxa as the key component at 70% conversion of the 10 fed.
    String out = Run.input("syridor.design.ps.PseudoComponent rxa\nend\nsyridor.design.ps.PseudoComponent rxb\nend\n"
                           + "syridor.design.ps.PseudoComponent rxc\nend\n"
                           + "syridor.design.ps.Phase rxf\n add rxa 10\n add rxb 10\nend\n"
                           + "syridor.design.ps.PStream rxfeed\n add rxf\nend\n"
                           + "syridor.design.ps.Reaction rx\n comps rxa rxb rxc\n stoich -1 -1 2\n rate 10\n limitequil\n"
                           + " conversion 0.7\n feed rxfeed\n isSuitable\n react\n print\nend\n");
    assertFalse(out, out.contains("Error"));
    // The printed result of isSuitable.
    assertTrue(out.contains(" = true"));
    // a + b -> 2c, keyflow 0.7*10 = 7: a 10-7 = 3, b 3, c 2*7 = 14
    assertEquals(3.0, value(out, "output:   1: 0.15 of rxa = "), 1e-12);
    // Each output line shows the mole fraction, 3/20 = 0.15 here, before the flow that follows " =
    // ".
    assertEquals(3.0, value(out, "output:   1: 0.15 of rxb = "), 1e-12);
    assertEquals(14.0, value(out, "output:   1: 0.7 of rxc = "), 1e-12);
    // Reaction.Test.main builds its own reactions, including r3.
    out = Run.capture(() -> Reaction.Test.main(null));
    assertTrue(out.contains("Feed is suitable for reaction"));
    // r3: b made up, baseflow 10, conversion 0.85: a 1.5, b 1.5, c 17; makeup b 10
    assertEquals(17.0, value(out, "r3 output:   1: 0.85 of c = "), 1e-12);
    assertEquals(10.0, value(out, "r3 makeup:   1: 1.0 of b = "), 1e-12);
  }

  @Test
  public void reactionLinesInAnyOrderAndNegativeOutputReported()
  {
    // The lines of nx come in a different order, and nx2 has no stoich line.
    String out = Run.input("syridor.design.ps.PseudoComponent nxa\nend\nsyridor.design.ps.PseudoComponent nxb\nend\n"
                           + "syridor.design.ps.Phase nxf\n add nxa 10\n add nxb 10\nend\n"
                           + "syridor.design.ps.PStream nxfeed\n add nxf\nend\n"
                           + "syridor.design.ps.Reaction nx\n conversion 1.2\n feed nxfeed\n comps nxa nxb\n stoich -1 -1\n"
                           + " rate 10\n react\n echo goes on\nend\n"
                           + "syridor.design.ps.Reaction nx2\n comps nxa nxb\n rate 10\nend\n");
    // The conversion and feed lines before comps are accepted.
    assertFalse(out, out.contains("needs components"));
    // keyflow 1.2*10 = 12 takes 12 of the 10 of nxa: the error is reported and the block goes on
    assertTrue(out.contains("Negative output? thisflow=-2.0"));
    assertTrue(out.contains("line 18: Invocation error for method public void syridor.design.ps.Reaction.react()"));
    assertTrue(out.contains("** goes on"));
    assertTrue(out.contains("line 24: Reaction object definition incosistent"));
  }

  @Test
  public void reactionWithEveryReactantMadeUp() throws Exception
  {
    PComponent[] c = { new PseudoComponent("mua"), new PseudoComponent("mub"), new PseudoComponent("muc") };
    // The components, the stoichiometric coefficients, which of them are made up, and the rate as
    // an expression; here both reactants are made up.
    Reaction r = new Reaction(c, new int[]{-1, -1, 2}, new boolean[]{true, true, false}, new syridor.util.expr.Expression("10"));
    Phase f = new Phase();
    f.add(c[0], 10);
    f.add(c[1], 4);
    PStream s = new PStream();
    s.add(f);
    r.setFeed(s);
    r.setConversion(0.5);
    r.react();
    // base 10 from the 10 of mua, 6 of mub made up, keyflow 5: mua 5, mub 5, muc 10
    Phase o = r.getOutput().coallesce();
    assertEquals(20, o.getFlow(), 1e-12);
    assertEquals(10, o.getFlow() * o.getxf(c[2]), 1e-12);
    // mub needs 10 to match the base of 10 but only 4 are fed, so 6 are made up.
    assertEquals(6, r.getMakeup().coallesce().getFlow(), 1e-12);
  }
}
