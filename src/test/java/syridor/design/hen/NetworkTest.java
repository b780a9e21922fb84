package syridor.design.hen;

import static org.junit.Assert.*;

import org.junit.Test;

import syridor.Run;

public class NetworkTest
{
  /// C1 360->440 K, 240 kW (3 kW/K); H1 450->330 K, 240 kW (2 kW/K); h 0.5 each.
  static final String P1 = "syridor.design.hen.HEN p1\n htr C1 heat 360 440 240 0.5\n"
    + " htr H1 cool 450 330 240 0.5\nend\n";

  /// The criteria printed after the given text, e.g. "f(0.5) = [ 18556.2, 3006.72 ]".
  static double[] f(String out, String after)
  {
    int i = out.indexOf(after);
    assertTrue("no " + after + " in\n" + out, i >= 0);
    // This reads from after the label up to the first " ]", drops "[ " and splits on ", ". Only
    // the first two values are used.
    String[] v = out.substring(i + after.length(), out.indexOf(" ]", i)).replace("[ ", "").split(", ");
    return new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1])};
  }

  @Test
  public void oneExchangerEvaluatedPenalisedPrintedAndViewed()
  {
    String out = Run.input(P1 + "syridor.design.hen.Network n1\n hen p1\n C1 X1 c1a H1\n H1 X1 h1a\n"
                           + " evaluate [0.5]\n evaluate [0.75]\n evaluate [1]\n"
                           + " penaltyFunction [1e6*ninf+Q,1e6*ninf+Q]\n evaluate [1]\n evaluate [0.5]\n"
                           + " print\nend\n");
    // x=0.5: duty 0.5*min(80*3, 240) = 120 kW; C1 360->400, H1 450->390.
    // X1: dT 30 and 50, LMTD 39.152, U 0.25, A 12.2598, capcost 30510*(A/92.1)^0.65 = 8225.99.
    // Steam heater 400->440 (120 kW): dT 73.15 and 33.15, U 1/2.2, A 5.2237, capcost 4724.54,
    // opercost 8e-7*120*3600*8000 = 2764.8. Water cooler 390->330 (120 kW): dT 81.85 and 31.85,
    // U 1/3, A 6.7957, capcost 5605.66, opercost 7e-8*120*2.88e7 = 241.92.
    assertEquals(8225.99 + 4724.54 + 5605.66, f(out, "f(0.5) = ")[0], 0.1);
    assertEquals(2764.8 + 241.92, f(out, "f(0.5) = ")[1], 0.01);
    assertTrue(out.contains(": total duties: 120.000 exchanged, 120.000 hot utility, 120.000 cold utility"));
    // x=0.75: H1 leaves at 360 K, the C1 inlet: no area is finite, the design is infeasible.
    assertTrue(out.contains("Evaluation is infeasible for x=0.75"));
    // x=1: H1 would leave at 330 K, below C1's 360 K; with the penalty, 1e6*1 + 2*(450-330).
    assertTrue(out.contains("Evaluation is infeasible for x=1.0\nsyridor.util.opt.Infeasibility: Hot (450.0,330.0)"));
    // Both criteria carry the same penalty, 1e6 + 240 = 1000240, which is printed to six digits.
    assertTrue(out.contains("f(1.0) = [ 1.00024e+06, 1.00024e+06 ]"));
    // The grid: the hot stream above, right to left, the cold one below, joined at X1.
    assertTrue(out.contains("Network viewer: n1\n  criteria: [ 18556.2, 3006.72 ]\n"
                            + "  H1         U---X---S\n                 |\n  C1         S---X---U\n"
                            + "  column 1: h1axU C1\n  column 2: X1(0.50)\n  column 3: H1 c1axU\n"));
    assertFalse(out.contains("Error"));
  }

  @Test
  public void badStructureLineReportedAndTheOthersEvaluated()
  {
    String out = Run.input(P1 + "syridor.design.hen.Network n1\n hen p1\n C9 X1 c1a H1\n C1 X1 c1a H1\n H1 X1 h1a\n"
                           + " evaluate [0.5]\nend\n");
    assertTrue(out, out.contains("** Error in test, line 7: Edge C9 not previously defined."));
    // the network of oneExchangerEvaluatedPenalisedPrintedAndViewed
    assertEquals(8225.99 + 4724.54 + 5605.66, f(out, "f(0.5) = ")[0], 0.1);
  }

  @Test
  public void hotBranchWithoutFluxExchangesNothing()
  {
    // H1 split by S1 = 0 into an empty branch through X1, whose maximum duty (H1) ignores the split;
    // C1 then meets H2 in X2. S1=0, X1=1, X2=0.25 (the order of the nodes printed).
    String out = Run.input(P1.replace("end\n", " htr C2 heat 300 340 100 0.5\n htr H2 cool 400 320 160 0.5\nend\n")
                           + "syridor.design.hen.Network n\n hen p1\n splitter H1 S1 h1a h1b\n C1 X1 c1a H1\n"
                           + " h1a X1 h1c\n mixer h1c h1b M1 h1d\n c1a X2 c1b H2\n H2 X2 h2a\n view\n"
                           + " evaluate [1,0.25,0]\n print\nend\n");
    // (?s) lets "." cross newlines, so only the relative order X1, X2, S1 is checked.
    assertTrue(out.matches("(?s).*   X1\\(1.00\\)\n.*   X2\\(0.25\\)\n.*   S1\\(0.00\\)\n.*"));
    // X2: 0.25*min(80*3, 160) = 40 kW, C1 360->373.33; heaters C1 200 kW and C2 100 kW:
    // 8e-7*300*2.88e7 = 6912; coolers H1 240 kW and H2 380->320 K 120 kW: 7e-8*360*2.88e7 = 725.76.
    assertEquals(6912 + 725.76, f(out, "f([1.0, 0.25, 0.0]) = ")[1], 0.01);
    // The hot figure matches the coolers (240 + 120) and the cold figure matches the heaters (200
    // + 100).
    assertTrue(out.contains(": total duties: 40.0000 exchanged, 360.000 hot utility, 300.000 cold utility"));
    // The view before the first evaluation draws the split branch on a row of its own.
    assertTrue(out.contains("  H1         U---m---X---+---s---S\n  h1b            m---+---+---s\n"));
  }
}
