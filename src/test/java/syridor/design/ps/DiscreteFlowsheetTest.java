/*
 * Builds a DiscreteFlowsheet from a script in which each unit lists design points, each a pair of
 * criteria values followed by the heat streams of that point. It then checks stream naming,
 * evaluation and stepping between points. Evaluation adds up, criterion by criterion, the current
 * point of each unit: R1's first point [10,2] plus C1's [20,5] gives [30,7]. After R1 moves to its
 * second point [12,1], the sum is [32,6].
 */
package syridor.design.ps;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;
import syridor.util.opt.Infeasibility;

public class DiscreteFlowsheetTest
{
  @Test
  public void designPointsFromInput() throws Exception
  {
    String out = Run.input("syridor.design.ps.DiscreteFlowsheet plant\n unit R1\n point [10,2]\n htr cool 390 330 1500 1.5\n"
                           + " point [12,1]\n htr cool 420 330 1800 1.5\n point [1,2,3]\n unit C1\n point [20,5]\n"
                           + " htr heat 350 450 1000 0.5\n htr hot2 cool 480 400 800 1\n htr cool 470 390 900 1\n"
                           + " unit T\nend\n");
    // The point [1,2,3] has three values and is refused; the script goes on.
    assertTrue(out, out.contains("A design point needs 2 criteria values"));
    DiscreteFlowsheet d = (DiscreteFlowsheet)new Parser(new StringReader(""), "x").getIdentifier("plant");
    // Unnamed streams are numbered by kind across the units: R1's H1, then C1's C1 and H3
    assertEquals("[H1]", names(d, 0));
    assertEquals("[C1, hot2, H3]", names(d, 1));
    assertEquals(1, d.getUnits().get(1).getID());
    try
      {
        d.evaluate();
        fail("T has no design point");
      }
    catch (Infeasibility e)
      {
        assertTrue(e.getMessage().contains("Unit T"));
      }
    // Unit T has no design point, so evaluation fails until it is removed.
    d.getUnits().remove(2);
    assertArrayEquals(new double[] {30, 7}, d.evaluate().get(), 0);
    // Steps stop at the ends of a unit's list
    d.previousDesign(0);
    d.nextDesign(0);
    d.nextDesign(0);
    assertArrayEquals(new double[] {32, 6}, d.evaluate().get(), 0);
    // R1's second point holds the 1800 kW stream.
    assertEquals(1800, d.getHTRS(0).get(0).getDuty(), 0);
    assertEquals("plant [R1 2/2, C1 1/1]", d.toString());
  }

  static String names(DiscreteFlowsheet d, int u)
  {
    StringBuilder sb = new StringBuilder();
    for (HTR h : d.getHTRS(u))
      sb.append(sb.length() == 0 ? "[" : ", ").append(h.getName());
    return sb.append("]").toString();
  }
}
