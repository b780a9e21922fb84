/*
 * Runs an input script that defines water and ethanol pseudo-components, their vapour-liquid data
 * and a 50/50 feed. It checks the printed bubble and dew temperatures, enthalpy and molecular
 * weight against the Antoine equations written out below. It then looks up the parsed objects by
 * name and checks K values, relative volatilities and a flash against Raoult's law and the
 * Rachford-Rice equation. The script's last bubble-point request, at 5 atm, is the one expected to
 * leave water's temperature range, and the run is checked to go on after it.
 */
package syridor.design.pp;

import static org.junit.Assert.*;
import static syridor.design.ps.ComponentsTest.value;

import java.io.StringReader;

import org.junit.Test;

import syridor.Run;
import syridor.design.ps.Phase;
import syridor.ui.Parser;

public class VapourLiquidEquilibriaTest
{
  /**
   * Blocks of "class name", then commands, then "end"; trange gives the temperatures the Antoine
   * data may be used between.
   */
  static final String DATA =
    "syridor.design.ps.PseudoComponent water\nend\nsyridor.design.ps.PseudoComponent ethanol\nend\n"
    + "syridor.design.pp.VLEComponentProperties waterdata\n component water\n bp 373.15\n"
    + " antoine 11.6703 3816.44 -46.13\n trange 284 441\n hvap 40660\n cpv 32.24 1.924e-3 1.055e-5 -3.596e-9\n"
    + " cpl 75.4 0 0 0\n mw 18.015\nend\n"
    + "syridor.design.pp.VLEComponentProperties ethanoldata\n component ethanol\n bp 351.44\n"
    + " antoine 12.2786 3803.98 -41.68\n trange 270 369\n hvap 38560\n cpl 112 0 0 0\n mw 46.07\nend\n"
    + "syridor.design.ps.Phase feed\n add water 5\n add ethanol 5\nend\n"
    + "syridor.design.pp.VapourLiquidEquilibria vle\n addComponent waterdata\n addComponent ethanoldata\n"
    + " calculateBubblePointTemperature feed 1\n calculateDewPointTemperature feed 1\n calculateEnthalpy feed 1\n"
    + " calculateMolecularWeight feed\n test\n calculateBubblePointTemperature feed 5\nend\n";

  /** Psat (atm) by the Antoine data above. */
  static double pw(double t) { return Math.exp(11.6703 - 3816.44/(t - 46.13)); }
  /**
   * Both functions give the pressure in atm, so at 1 atm the K value of a component is its Psat.
   */
  static double pe(double t) { return Math.exp(12.2786 - 3803.98/(t - 41.68)); }

  @Test
  public void bubbleDewEnthalpyAndFlashFromInput() throws Exception
  {
    String out = Run.input(DATA);
    double tb = value(out, "calculateBubblePointTemperature (feed, 1) = ");
    double td = value(out, "calculateDewPointTemperature (feed, 1) = ");
    // With x = 0.5 for each component at 1 atm, the bubble point is the temperature where the two
    // Psat values average to 1.
    assertEquals(1.0, 0.5*pw(tb) + 0.5*pe(tb), 1e-9);          // sum K x = 1
    assertEquals(1.0, 0.5/pw(td) + 0.5/pe(td), 1e-9);          // sum y/K = 1
    // The mixture's bubble and dew points lie between pure ethanol's 351.44 K and pure water's
    // 373.15 K, with dew above bubble.
    assertTrue(tb > 351.44 && td > tb && td < 373.15);
    // liquid at its bubble point: F * sum x cpl (Tb - 273.15) = 10 * 93.7 * (Tb - 273.15)
    assertEquals(10*93.7*(tb - 273.15), value(out, "calculateEnthalpy (feed, 1) = "), 1e-6);
    assertEquals(0.5*18.015 + 0.5*46.07, value(out, "calculateMolecularWeight (feed) = "), 1e-12);
    assertTrue(out.contains("Found component water: c1=water"));
    assertTrue(out.contains("cpv =  3.224000e+01  1.924000e-03  1.055000e-05 -3.596000e-09"));
    // At 5 atm the solver leaves water's range: reported, and the run goes on
    assertTrue(out.contains("outside the range [284.0, 441.0] of the vapour pressure of waterdata (water)"));

    // This Parser reads nothing; it only looks up the objects the script above defined by name.
    Parser p = new Parser(new StringReader(""), "x");
    VapourLiquidEquilibria vle = (VapourLiquidEquilibria)p.getIdentifier("vle");
    Phase feed = (Phase)p.getIdentifier("feed");
    // 362 K lies between the bubble and dew points found above, so the feed splits into liquid and
    // vapour.
    double t = 362, kw = pw(t), ke = pe(t);
    double[] k = vle.calculateKvalues(feed, t, 1);
    assertEquals(kw, k[0], 1e-12);
    assertEquals(ke/kw, vle.calculateRelativeVolatilities(feed, t, 1)[1], 1e-12);
    Phase[] f = vle.flash(feed, t, 1);
    // Rachford-Rice: sum z (K-1)/(1 + beta (K-1)) = 0 at beta = V/F
    double beta = f[1].getFlow()/10;
    assertEquals(0, 0.5*(kw - 1)/(1 + beta*(kw - 1)) + 0.5*(ke - 1)/(1 + beta*(ke - 1)), 1e-9);
    // The 10 mol of feed are shared between the liquid, f[0], and the vapour, f[1].
    assertEquals(10, f[0].getFlow() + f[1].getFlow(), 1e-12);
    assertEquals(Phase.VAPOUR, f[1].getPhase());
    assertEquals(ke*f[0].getxf(1), f[1].getxf(1), 1e-9);   // y = K x
    assertTrue(Run.capture(() -> VapourLiquidEquilibria.Test.main(null)).contains("Test method"));
  }
}
