package syridor.design.units.vle;

import static org.junit.Assert.*;
import static syridor.design.units.vle.DistillationTest.value;

import java.io.StringReader;

import org.junit.After;
import org.junit.Test;

import syridor.Run;
import syridor.design.ps.Criteria;
import syridor.design.ps.Data;
import syridor.design.ps.PStream;
import syridor.design.ps.Phase;
import syridor.design.units.UnitModel;
import syridor.ui.Parser;

public class ReactorTest
{
  /**
   * JUnit makes a new instance for each test, so this holds the criteria in force before the test.
   * reactorForEachConversion replaces them through a Data block.
   */
  private final Criteria criteria = Data.criteria;

  @After
  public void restoreCriteria()
  {
    Data.criteria = criteria;
  }

  /**
   * The text stops inside R1's block, so callers append their own lines and "end\n".
   */
  static final String REACTOR = "syridor.design.ps.PseudoComponent a\nend\nsyridor.design.ps.PseudoComponent b\nend\n"
    + "syridor.design.ps.PseudoComponent c\nend\nsyridor.design.ps.PseudoComponent d\nend\n"
    + "syridor.design.ps.Phase rfph\n add a 10\n add b 10\n add d 20\nend\nsyridor.design.ps.PStream rfeed\n add rfph\nend\n"
    + "syridor.design.units.vle.Reaction r1\n comps a b c\n stoich -1 -1 2\n rate 10\n limitequil\nend\n"
    + "syridor.design.units.vle.Reactor R1\n reaction r1\n Real conversion 0.7 0.95 2\n Real ldratio 2 2 1\n"
    + " setAndCheckFeed rfeed\n nAlternatives\n";

  static double flow(UnitModel u, String var, int i)
  {
    return ((PStream) u.getStreamVar(var)).coallesce().cflow(i);
  }

  @Test
  public void reactorForEachConversion()
  {
    String out = Run.input(REACTOR + " selectAlternative 1\n generateDesign\n print\nend\n");
    // " = 2" comes from 2 conversions x 1 ldratio.
    assertTrue(out.contains(" = 2\n"));
    UnitModel r = (UnitModel) new Parser(new StringReader(""), "x").getIdentifier("R1");
    // conversion 0.95 of a + b -> 2c on a 10, b 10, d 20: a 0.5, b 0.5, d 20, c 19 (output order a b d c)
    assertArrayEquals(new double[]{0.5, 0.5, 20, 19},
                      new double[]{flow(r, "output", 0), flow(r, "output", 1), flow(r, "output", 2), flow(r, "output", 3)}, 1e-9);
    assertNull(r.getStreamVar("makeup"));
    // V = extent/rate/(xa xb) = 9.5/10/(0.0125*0.0125) = 6080
    assertEquals(6080, value(out, "*V = "), 1e-6);
    r.selectAlternative(0);
    // Designing the same unit again on another alternative must not throw.
    try
      {
        r.generateDesign();
      }
    catch (Exception e)
      {
        fail(e.toString());
      }
    // conversion 0.7: a 3, b 3, c 14; V = 7/10/(0.075*0.075) = 124.444; D = (4V/(2 Pi))^(1/3) = 4.29489;
    // capcost = 1917*4.29489^1.066 = 9064.6
    assertEquals(14, flow(r, "output", 3), 1e-9);
    assertEquals(124.444, r.getExpressionVariables().get("V").get(0), 1e-3);
    assertEquals(4.29489, r.getExpressionVariables().get("D").get(0), 1e-5);
    // the criteria of the design data, from capcost of the reactor's own model equations
    Run.input("syridor.design.ps.Data d\n variables capcost opercost\n criterion annual capcost/3+opercost\n"
              + " criterion capital capcost\nend\n");
    // annual = 9064.6/3 + opercost = 3021.5, so opercost is about 0. The criteria come out in the
    // order they were declared.
    assertArrayEquals(new double[]{3021.5, 9064.6}, r.evaluate(), 0.1);
  }

  @Test
  public void reactionCloneKeepsItsOwnMinimumFlows()
  {
    Run.input(REACTOR + "end\n");
    Parser p = new Parser(new StringReader(""), "x");
    // The clone must carry its own table of minimum flows: changing it must not reach r1.
    Reaction r1 = (Reaction) p.getIdentifier("r1"), copy = (Reaction) r1.clone();
    // a minimum of 15 for a (10 in the feed) stops the copy only
    copy.setComponentMinimum((syridor.design.ps.Component) p.getIdentifier("a"), 15);
    assertFalse(copy.isSuitable());
    assertTrue(r1.isSuitable());
  }

  @Test
  public void mainsReactWithAndWithoutMakeup()
  {
    String[] printed = new String[2];
    String out = Run.stdout(() -> {
        printed[0] = Run.capture(() -> Reaction.Test.main(new String[0]));
        printed[1] = Run.capture(() -> Reactor.Test.main(new String[0]));
      });
    String reaction = printed[0], reactor = printed[1];
    // component keys are letters in the order the components were made in this JVM
    assertTrue(reaction.matches("(?s).*Reaction is :1[A-Z] \\+ 1[A-Z] -> 2[A-Z]\nFeed is suitable for reaction\n.*"));
    assertTrue(reaction.contains("Reaction product:   1: 0.35 of c = 14.0 kmol/s"));
    // makeup: a 10, b made up to 10, conversion 0.85: a 1.5, b 1.5, c 17 out, b 10 in the makeup
    assertTrue(reaction.contains("r3 output:   1: 0.85 of c = 17.0 kmol/s"));
    assertTrue(reaction.contains("r3 makeup:   1: 1.0 of b = 10.0 kmol/s"));
    assertTrue(out.contains("Unit reactor has 2 alternatives."));
    assertTrue(out.contains("Makeup reactor unit: 1 alternatives"));
    // conversion 0.8 with makeup: a 2, b 2, c 16 of 20; V = 8/20/(0.1*0.1) = 40
    assertEquals(40, value(reactor.substring(reactor.indexOf("(With makeup)")), "*V = "), 1e-9);
    assertTrue(reactor.contains("makeup = l(10"));
  }
}
