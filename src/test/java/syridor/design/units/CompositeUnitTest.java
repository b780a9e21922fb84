/*
 * Checks unit models built from other units: a splitter and a feed tank on the ternary feed ter,
 * and a composite unit that wires two distillation columns into a train. The class setup reloads
 * the shared components and adds the second feed ter2. Each test feeds input text through
 * Run.input, looks up the objects it made by name with get, and reads product flows through phase.
 */
package syridor.design.units;

import static org.junit.Assert.*;
import static syridor.design.units.UnitModelTest.get;

import org.junit.BeforeClass;
import org.junit.Test;

import syridor.Run;
import syridor.design.ps.PStream;
import syridor.design.ps.Phase;
import syridor.design.ps.Stream;

public class CompositeUnitTest
{
  @BeforeClass
  public static void components()
  {
    // ter2 holds 200 C2, 150 propane and 100 butane, twice the C2 of ter, so a clone designed on
    // it gives results that can be told apart from the original's.
    Run.input(UnitModelTest.COMPONENTS + "syridor.design.ps.Phase ter2ph\n add C2 200\n add propane 150\n add butane 100\nend\n"
              + "syridor.design.ps.PStream ter2\n add ter2ph\nend\n");
  }

  static Phase phase(UnitModel u, String var)
  {
    // Merges the phases of a product stream into one Phase so that per-component flows can be read
    // with cflow; the cast requires the variable to hold a PStream.
    return ((PStream) u.getStreamVar(var)).coallesce();
  }

  @Test
  public void splitterAndFeedTank()
  {
    // The ratio line gives low 0.25, high 0.75, 3 values and current value 0.75; nProducts prints
    // the feed tank's product count.
    String out = Run.input("syridor.design.units.vle.Splitter S1\n Real ratio 0.25 0.75 3 0.75\n setAndCheckFeed ter\n"
                           + " generateDesign\nend\n"
                           + "syridor.design.units.vle.FeedTank F1\n Stream feed ter\n generateDesign\n nProducts\nend\n");
    // Passing out as the message shows the whole transcript if any line reported an error.
    assertFalse(out, out.contains("Error"));
    UnitModel s1 = (UnitModel) get("S1");
    // ratio 0.75 of 350: output0 87.5 (25 C2, 37.5 propane, 25 butane), output1 262.5, both 2:3:2
    Phase o0 = phase(s1, "output0"), o1 = phase(s1, "output1");
    assertArrayEquals(new double[]{25, 37.5, 25, 87.5}, new double[]{o0.cflow(0), o0.cflow(1), o0.cflow(2), o0.getFlow()}, 1e-9);
    assertArrayEquals(new double[]{75, 112.5, 75, 262.5}, new double[]{o1.cflow(0), o1.cflow(1), o1.cflow(2), o1.getFlow()}, 1e-9);
    // The splitter's feed is ter itself, so it carries the full 100 of C2.
    assertEquals(100, phase(s1, "feed").cflow(0), 1e-9);
    // the feed tank takes no feed and gives its feed as its product
    UnitModel f1 = (UnitModel) get("F1");
    // Matches the line printed by F1's nProducts, one product.
    assertTrue(out.contains(" = 1\n"));
    assertSame(get("ter"), f1.getProducts()[0]);
    // The feed tank reports a refused feed by returning false, not by throwing.
    assertFalse(f1.setAndCheckFeed((Stream) get("ter")));
  }

  @Test
  public void compositeDesignedAsOneUnitAndCloned() throws Exception
  {
    // CA splits on C2 and CB on propane at 1 atm; the train feeds CA, sends CA bottoms to CB,
    // exposes lights, middle, heavies and condA as its own variables, and sums capcost and
    // opercost over its units.
    String out = Run.input("syridor.design.units.vle.Distillation CA\n Component key C2\n LogReal P 1 1 1\n Boolean sfa true\nend\n"
      + "syridor.design.units.vle.Distillation CB\n Component key propane\n LogReal P 1 1 1\n Boolean sfa true\nend\n"
      + "syridor.design.units.CompositeUnit train\n add CA\n add CB\n connect feedtank feed CA feed\n"
      + " connect CA bottoms CB feed\n connect lights CA tops\n connect middle CB tops\n connect heavies CB bottoms\n"
      + " connect condA CA Qc\n model\n  capcost = sum(capcost.units)\n  opercost = sum(opercost.units)\n end\n"
      + " initialize\n setAndCheckFeed ter\n generateDesign\n print\nend\n");
    assertFalse(out, out.contains("Error"));
    UnitModel train = (UnitModel) get("train"), ca = (UnitModel) get("CA"), cb = (UnitModel) get("CB");
    assertSame(UnitModel.Status.DesignOK, train.getDesignStatus());
    // products: 98 C2 on top of CA; CA bottoms (2 C2, 147 propane, 100 butane) split by CB
    assertEquals(98, phase(train, "lights").cflow(0), 1e-9);
    // 144.06 is 0.98 of the 147 propane that CB receives.
    assertEquals(144.06, phase(train, "middle").cflow(1), 1e-9);
    assertEquals(98, phase(train, "heavies").cflow(2), 1e-9);
    // condA is the same HTR object as CA's Qc, not a separate one.
    assertSame(ca.getHTRVar("Qc"), train.getHTRVar("condA"));
    // its costs are those of its parts
    double capA = ca.getExpressionVariables().get("capcost").get(0), capB = cb.getExpressionVariables().get("capcost").get(0);
    assertTrue(capA > 0 && capB > 0);
    // The first value from evaluate equals the summed capital costs of the two columns.
    assertEquals(capA + capB, train.evaluate()[0], 1e-6);
    // a clone designs on another feed without touching the original or its units
    UnitModel copy = (UnitModel) train.clone();
    assertTrue(copy.setAndCheckFeed((Stream) get("ter2")));
    copy.generateDesign();
    // ter2 has 200 of C2, so the same 0.98 recovery puts 196 on top.
    assertEquals(196, phase(copy, "lights").cflow(0), 1e-9);
    assertEquals(98, phase(train, "lights").cflow(0), 1e-9);
    assertEquals(98, phase(ca, "tops").cflow(0), 1e-9);
    assertEquals(capA + capB, train.evaluate()[0], 1e-6);
    // The clone's costs differ from the original's by more than 1.0, so it did redesign its own
    // columns.
    assertNotEquals(capA + capB, copy.evaluate()[0], 1.0);
  }
}
