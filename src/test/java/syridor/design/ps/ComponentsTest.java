/*
 * Tests components, phases and streams, mostly by running input scripts through Run.input and
 * reading numbers back from the printed "method (args) = value" lines with value. Objects a script
 * defined are fetched afterwards by name through object. Expected numbers are worked out in the
 * comments from the inputs: fixed pseudo-component properties, Kistiakowski's rule for the heat of
 * vaporisation, and K values built from the same constant. The last test calls Function.NR_solve
 * directly for one root and three ways of failing.
 */
package syridor.design.ps;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;

public class ComponentsTest
{
  /** The number printed after the given text, e.g. "pp_dewtemp (1) = 290.5". */
  public static double value(String out, String after)
  {
    // Only the first occurrence of the label counts, so a label must be unique in the output or be
    // the earliest one wanted.
    int i = out.indexOf(after);
    assertTrue("no " + after + " in\n" + out, i >= 0);
    // The number is the text after the label up to the next whitespace, so the label must end just
    // before it.
    return Double.parseDouble(out.substring(i + after.length()).split("\\s")[0]);
  }

  static Object object(String name)
  {
    // A Parser over empty input, used only to look up an identifier an earlier script defined.
    return new Parser(new StringReader(""), "x").getIdentifier(name);
  }

  @Test
  public void pseudoComponentPropertiesByName()
  {
    String out = Run.input("syridor.design.ps.PseudoComponent heavy\n bp 450\n hvap 35000\n vapourenthalpy 2000\n"
                           + " vapourpressure 0.5\n molwt 120\n getbp\n pp_vapourpressure 300\n"
                           + " pp_heatofvapourization 400\n pp_liquidenthalpy 300 400\n pp_molwt\nend\n");
    // The first " = " in the output is printed by getbp, the first query in the block, so this
    // reads the boiling point 450.
    assertEquals(450, value(out, " = "), 0);
    assertEquals(0.5, value(out, "pp_vapourpressure (300) = "), 0);
    assertEquals(35000, value(out, "pp_heatofvapourization (400) = "), 0);
    // The liquid enthalpy here is the fixed vapour enthalpy 2000 less the fixed heat of
    // vaporisation 35000.
    assertEquals(-33000, value(out, "pp_liquidenthalpy (300, 400) = "), 0); // 2000 - 35000
    assertTrue(out.contains(" = 120.0"));                                    // the molwt line is not lost
    // The count of components is shared by every test that registers one, so the checks are
    // relative to n: PseudoComponent.Test.main adds two, the second named HCN at index n + 1.
    int n = Component.ncomponents();
    PseudoComponent.Test.main(null);
    assertEquals(n + 2, Component.ncomponents());
    assertEquals("HCN", Component.getComponent(n + 1).getName());
    assertEquals(n + 1, Component.getComponent(n + 1).getIndex());
  }

  @Test
  public void kistaComponentFromInput()
  {
    String out = Run.input("syridor.design.ps.KistaComponent acetylene\n bp 184.3\n cpv 5.409 0.1781 -6.94e-05 0\n"
                           + " pp_vapourpressure 184.3\n pp_heatofvapourization 184.3\n pp_vapourenthalpy 300 400\n"
                           + " pp_liquidenthalpy 300 400\n print\nend\n");
    // At its 1 atm boiling point of 184.3 K the vapour pressure comes out as exactly 1 atm.
    assertEquals(1.0, value(out, "pp_vapourpressure (184.3) = "), 1e-12);
    // Kistiakowski: 4.187*8.571*Tb*log10(Tb) = 35.887*184.3*2.26553 = 14984.0
    assertEquals(14984.0, value(out, "pp_heatofvapourization (184.3) = "), 0.1);
    // 5.409*100 + 0.1781/2*(400^2-300^2) - 6.94e-5/3*(400^3-300^3) = 540.9 + 6233.5 - 855.93
    assertEquals(5918.467, value(out, "pp_vapourenthalpy (300, 400) = "), 1e-3);
    // The liquid enthalpy over the same range is taken as 1.5 times the vapour enthalpy.
    assertEquals(1.5 * 5918.467, value(out, "pp_liquidenthalpy (300, 400) = "), 1e-3);
    assertTrue(out.contains(": 1 atm boiling point = 184.3 deg K"));
    int n = Component.ncomponents();
    KistaComponent.Test.main(null);
    assertEquals("H2", Component.getComponent(n).getName());
  }

  @Test
  public void phaseBubbleDewKeysFromInput() throws Exception
  {
    String out = Run.input("syridor.design.ps.KistaComponent p3h2\n bp 20\n cpv 30 0 0 0\nend\n"
                           + "syridor.design.ps.KistaComponent p3hcn\n bp 320\n cpv 40 0 0 0\nend\n"
                           + "syridor.design.ps.Phase p3\n add p3h2 100\n add p3hcn 50\n getKey\n getTerseEncoding\n"
                           + " pp_bubbletemp 1\n pp_dewtemp 1\n pp_kvalues 300 1\n pp_enthalpy 300 1\n"
                           + " flow 300\n getKey\nend\n");
    Phase p = (Phase)object("p3");
    // The component keys are read from the phase so the expected encodings below do not depend on
    // their values.
    String a = p.getComp(0).getKey(), b = p.getComp(1).getKey();
    // The key of a liquid phase is l( followed by each flow and component key: 100 of p3h2, then
    // 50 of p3hcn.
    assertTrue(out.contains(" = l(100" + a + "50" + b + ")"));
    if (p.getComp(1).getIndex() < 26)                          // terse letters exist for 26 components
      assertTrue(out.contains(" = " + a + b));
    assertTrue(out.contains(" = l(200" + a + "100" + b + ")"));  // the key follows the new flow
    // K = exp(a(1-Tb/T)), a = 4.187*8.571*log10(Tb)/8.314; bubble: sum x K = 1
    double t = value(out, "pp_bubbletemp (1) = "), d = value(out, "pp_dewtemp (1) = ");
    // The Kistiakowski constants of the two components, with Tb 20 K and 320 K.
    double ah = 4.187*8.571*Math.log10(20)/8.314, ac = 4.187*8.571*Math.log10(320)/8.314;
    assertEquals(1.0, 2./3*Math.exp(ah*(1-20/t)) + 1./3*Math.exp(ac*(1-320/t)), 1e-9);
    assertEquals(21.556, t, 1e-3);     // H2 alone: 20/(1 - ln(3/2)/ah)
    assertEquals(1.0, 2./3/Math.exp(ah*(1-20/d)) + 1./3/Math.exp(ac*(1-320/d)), 1e-9);
    // The label takes in the first K value printed, 188.937202, so value reads the second, that of
    // p3hcn at 300 K.
    assertEquals(Math.exp(ac*(1-320/300.)), value(out, "pp_kvalues (300, 1) = [ 188.937202, "), 1e-6);
    // liquid: 1.5*cpv*(T-273.15) per mol times flow: 1.5*(100*30 + 50*40)*26.85
    assertEquals(201375, value(out, "pp_enthalpy (300, 1) = "), 1e-6);
    // Phase.Test.main prints its own bubble and dew points, checked to three and one decimals.
    String main = Run.capture(() -> Phase.Test.main(null));
    assertTrue(main.contains(".. bub = 21.556"));
    assertTrue(main.contains(".. dew = 287.6"));
  }

  @Test
  public void vapourEnthalpyVaporisesAtTheBubblePoint() throws Exception
  {
    // Psat = exp(10(1 - 350/T)) atm boils at 350 K; cpv 30, cpl 50, hvap = 40000 - 20 T
    PComponent c = new PComponent("hvapt", "0", 1.0) {
        { bp = 350; }
        public double pp_vapourpressure(double t) { return Math.exp(10 * (1 - 350 / t)); }
        public double pp_vapourenthalpy(double t1, double t2) { return 30 * (t2 - t1); }
        public double pp_liquidenthalpy(double t1, double t2) { return 50 * (t2 - t1); }
        public double pp_heatofvapourization(double t) { return 40000 - 20 * t; }
      };
    // At 400 K, above the 350 K boiling point, the vapour's enthalpy from 273.15 K takes liquid
    // heat up to the bubble point, the heat of vaporisation there, and vapour heat above it.
    Phase v = new Phase();
    v.setPhase(Phase.VAPOUR);
    v.add(c, 2);
    // 2 * (30*(400-350) + 50*(350-273.15) + 40000 - 20*350) = 2 * (1500 + 3842.5 + 33000)
    assertEquals(76685, v.pp_enthalpy(400, 1), 1e-6);
  }

  @Test
  public void outOfRangeIsReportedAndTheRunGoesOn()
  {
    String out = Run.input("syridor.design.ps.PseudoComponent rga\n trange 250 400\n prange 0.5 10\nend\n"
                           + "syridor.design.ps.Phase rgp\n add rga 4\n checkState 2 300\n checkState 2 200\nend\n"
                           + "syridor.design.ps.PStream rgs\n add rgp\n pressure 20\n temperature 350\n getKey\nend\n");
    assertTrue(out.contains("Temperature 200.0 K outside the range [250.0, 400.0] of component rga"));
    assertTrue(out.contains("line 8: Invocation error for method public final void syridor.design.ps.Phase.checkState"));
    assertTrue(out.contains("Pressure 20.0 atm outside the range [0.5, 10.0] of component rga"));
    // The stream's key is still printed after the refused pressure.
    assertTrue(out.contains(" = l(4"));
    PStream s = (PStream)object("rgs");
    assertEquals(1.0, s.pressure, 0);           // the bad pressure is not taken
    assertEquals(350, s.temperature, 0);
  }

  @Test
  public void pstreamCoallescesPhases() throws Exception
  {
    Run.input("syridor.design.ps.PseudoComponent psa\nend\nsyridor.design.ps.PseudoComponent psb\nend\n"
              + "syridor.design.ps.Phase psl\n add psa 10\n add psb 5\nend\n"
              + "syridor.design.ps.Phase psv\n phase vapour\n add psb 3\n add psa 2\nend\n"
              + "syridor.design.ps.PStream pss\n add psl\n add psv\nend\n");
    PStream s = (PStream)object("pss");
    Phase all = s.coallesce();
    // phase 0 is cloned with its components; psb and psa of psv still merge into them
    assertEquals(2, all.getnc());
    assertEquals(20, all.getFlow(), 1e-12);
    assertEquals(12, all.getFlow() * all.getxf((Component)object("psa")), 1e-12);
    assertEquals(8, all.getFlow() * all.getxf((Component)object("psb")), 1e-12);
    assertEquals(Phase.LIQUID, all.getPhase());
    assertEquals(15, ((Phase)object("psl")).getFlow(), 0);   // the stream's phases are unchanged
    // Doubling the stream's flow from 20 to 40 keeps the composition, so psa's 12 becomes 24.
    s.setFlow(40);
    assertEquals(24, s.coallesce().getFlow() * s.coallesce().getxf((Component)object("psa")), 1e-12);
  }

  @Test
  public void newtonRaphsonRootsAndFailures() throws Exception
  {
    // x*x - 2 from 1 converges to the square root of 2.
    assertEquals(Math.sqrt(2), new Function() { public double f(double x) { return x*x - 2; } }.NR_solve(1), 1e-12);
    // x*x + 1 has no real root, so the iteration never converges.
    try { new Function() { public double f(double x) { return x*x + 1; } }.NR_solve(3); fail(); }
    catch (ConvergenceFailure e) { }
    // sqrt(x - 5) is NaN at the starting point 1.
    try { new Function() { public double f(double x) { return Math.sqrt(x - 5); } }.NR_solve(1); fail(); }
    catch (UndefinedValueException e) { }
    // A constant has zero slope, so no Newton step can be taken; the message names the slope.
    try { new Function() { public double f(double x) { return 4; } }.NR_solve(1); fail(); }
    catch (UndefinedValueException e) { assertTrue(e.getMessage().contains("slope")); }
  }
}
