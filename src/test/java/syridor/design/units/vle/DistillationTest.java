package syridor.design.units.vle;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import syridor.Run;
import syridor.design.ps.PStream;
import syridor.design.ps.Phase;
import syridor.design.units.UnitModel;
import syridor.design.units.UnitModelTest;
import syridor.ui.Parser;

public class DistillationTest
{
  static double value(String out, String label)
  {
    // The label is quoted so that "*" and similar characters match literally. The value is the
    // first number right after the label, exponent allowed.
    Matcher m = Pattern.compile(Pattern.quote(label) + "([-0-9.Ee]+)").matcher(out);
    assertTrue(label, m.find());
    return Double.parseDouble(m.group(1));
  }

  static int count(String out, String s)
  {
    // The limit -1 keeps trailing empty pieces, so a match at the very end still counts. The
    // result is the number of non-overlapping occurrences.
    return out.split(Pattern.quote(s), -1).length - 1;
  }

  @Test
  public void binaryColumnAgainstFenskeAndUnderwood()
  {
    String out = Run.input(UnitModelTest.COMPONENTS + "syridor.design.units.vle.Distillation B1\n Component key C2\n"
                           + " LogReal P 1 1 1\n Boolean sfa true\n setAndCheckFeed bin\n generateDesign\nend\n"
                           + "syridor.design.units.vle.Distillation B2\n Component key C2\n LogReal P 1 1 1\n"
                           + " Boolean sfa true\n Boolean totalcondenser false\n setAndCheckFeed bin\n generateDesign\nend\n");
    // Bubble point of 250 C2 + 100 propane at 1 atm, Kistiakowski vapour pressures
    // ln p = (h/8.314)(1/Tb - 1/T), h = 4.187*8.571*Tb*log10(Tb): T = 190.204 K, alpha = 11.9499.
    // Fenske: products 245 C2 + 2 propane, 5 C2 + 98 propane: Smin = ln(245*98/(2*5))/ln 11.9499 = 7.78364/2.48071 = 3.13765
    assertEquals(3.13765, value(out, "Minimum number of stages: "), 1e-4);
    // Underwood, q = 1: theta = alpha/(alpha zA + zB) = 11.9499/(11.9499*0.714286 + 0.285714) = 1.354656;
    // Rmin = alpha xD/(alpha-theta) + (1-xD)/(1-theta) - 1 with xD = 245/247: 1.118718 - 0.022830 - 1 = 0.095891
    assertEquals(0.095891, value(out, "Rmin = "), 1e-4);
    UnitModel b1 = (UnitModel) new Parser(new StringReader(""), "x").getIdentifier("B1");
    // D = 245 C2 + 2 propane = 247, the distillate flow.
    assertEquals(247, b1.getExpressionVariables().get("D").get(0), 1e-9);
    Phase top = ((PStream) b1.getStreamVar("tops")).coallesce();
    assertEquals(245, top.cflow(0), 1e-9);
    assertEquals(2, top.cflow(1), 1e-9);
    assertEquals(98, ((PStream) b1.getStreamVar("bottoms")).coallesce().cflow(1), 1e-9);
    assertTrue(b1.getHTRVar("Qc").getDuty() > 0 && b1.getHTRVar("Qr").getDuty() > 0);
    // A partial condenser condenses only the reflux, Qc = R (Hv - hL) = R/(R+1) of the total condenser's; the
    // distillate leaves as vapour, Hv = hL + (Hv - hL), so Qr = Qc + H_D + H_B - H_F is that of the total condenser.
    UnitModel b2 = (UnitModel) new Parser(new StringReader(""), "x").getIdentifier("B2");
    double r = b1.getExpressionVariables().get("RR").get(0), qc = b1.getHTRVar("Qc").getDuty();
    // The tolerances scale with qc, so they stay relative to the size of the duty.
    assertEquals(qc*r/(r+1), b2.getHTRVar("Qc").getDuty(), 1e-6*qc);
    assertEquals(b1.getHTRVar("Qr").getDuty(), b2.getHTRVar("Qr").getDuty(), 1e-6*qc);
  }

  @Test
  public void ternaryColumnForEachAlternative()
  {
    StringBuilder in = new StringBuilder(UnitModelTest.COMPONENTS + "syridor.design.units.vle.Distillation C3\n"
      + " LogReal P 1 4 2\n Real rrf 1.2 1.5 2\n setAndCheckFeed ter\n prepareForAlternatives\n nAlternatives\n");
    // There are 12 alternatives, and every one is designed in turn on the same unit.
    for (int i = 0; i < 12; i++)
      in.append(" selectAlternative " + i + "\n getKey\n generateDesign\n getStreamVar tops\n getHTRVar Qc\n evaluate\n");
    String out = Run.input(in + "end\n");
    // 3 keys x 2 pressures x 2 reflux factors; butane, the heaviest, has no heavy key
    assertTrue(out.contains(" = 12\n"));
    // The 4 failures are butane as key, at 2 pressures x 2 reflux factors.
    assertEquals(4, count(out, "DesignError: C3: Failed to define products"));
    // "R=" appears once for each successful design: 12 - 4 = 8.
    assertEquals(8, count(out, "R="));
    assertTrue(out.contains("(key=propane,P=4.0,rec=0.98,rrf=1.5)\n"));
    // C2 key: 98 C2 + 3 propane on top, i.e. 10 units of C2 at base 10 (component letters depend on the run)
    assertEquals(4, out.split("getStreamVar \\(tops\\) = l\\(10[A-Z]\\)\n", -1).length - 1);
    // a condenser for each design, none left from the one before a failed design
    assertEquals(8, count(out, "getHTRVar (Qc) = H"));
    // After a failed design Qc prints with no value; 8 + 4 = 12 lookups in all.
    assertEquals(4, count(out, "getHTRVar (Qc)\n"));
  }

  @Test
  public void mainListsAlternatives()
  {
    String[] main = new String[1];
    // The calls are nested so that main's output through Run.capture and its System.out output are
    // checked apart.
    String out = Run.stdout(() -> main[0] = Run.capture(() -> Distillation.Test.main(new String[0])));
    String printed = main[0];
    assertTrue(out.contains("Dist has 8 alternatives."));
    assertEquals(4, count(out, "Status of design: Design successful"));
    assertEquals(4, count(out, "Status of design: Design unsuccessful"));
    assertEquals(4, count(printed, "dist: Failed to define products"));
    assertEquals(4, count(printed, ":  Unit dist (Short-cut Distillation unit based on FUG)"));
  }
}
