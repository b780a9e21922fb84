/*
 * Covers a single unit model from start to end. A distillation column is defined with new
 * variables, constraints and a cost model, then printed, saved and reloaded, and its feeds are
 * checked before it is designed and costed. Boolean, component and real variables are also tested,
 * with their alternatives. COMPONENTS is the shared input that defines three components and the
 * feeds bin and ter; other test classes reuse it, get and print. Objects come from text fed to
 * Run.input and are then looked up by name, so a later input that reuses a name makes get return
 * the new object.
 */
package syridor.design.units;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import syridor.Run;
import syridor.design.ps.PSException;
import syridor.design.ps.Stream;
import syridor.ui.Parser;

public class UnitModelTest
{
  /** C2, propane and butane (Kistiakowski), the binary feed bin (250 C2, 100 propane), the ternary ter. */
  public static final String COMPONENTS = "msindex = 1000\n"
    + "syridor.design.ps.KistaComponent C2\n bp 184.3\n cpv 5.409 0.1781 -6.94e-5 0\n lhtc 500\n vhtc 5000\n base 10\nend\n"
    + "syridor.design.ps.KistaComponent propane\n bp 230.8\n cpv -4.224 0.3062 -1.586e-4 3.214e-8\n lhtc 500\n vhtc 5000\n"
    + " base 10\nend\n"
    + "syridor.design.ps.KistaComponent butane\n bp 272.7\n cpv 9.487 0.3313 -1.108e-4 -2.822e-9\n lhtc 500\n vhtc 5000\n"
    + " base 10\nend\n"
    + "syridor.design.ps.Phase binph\n add C2 250\n add propane 100\n phase liquid\nend\n"
    + "syridor.design.ps.PStream bin\n add binph\nend\n"
    + "syridor.design.ps.Phase terph\n add C2 100\n add propane 150\n add butane 100\n phase liquid\nend\n"
    + "syridor.design.ps.PStream ter\n add terph\nend\n";

  @BeforeClass
  public static void components()
  {
    // small totals 90 (50 C2, 40 propane), below the F > 100 feed condition of C1.
    Run.input(COMPONENTS + "syridor.design.ps.Phase smallph\n add C2 50\n add propane 40\nend\n"
              + "syridor.design.ps.PStream small\n add smallph\nend\n");
  }

  static Object get(String name)
  {
    // Builds a parser over empty input only to look up, by name, an object defined by an earlier
    // Run.input.
    return new Parser(new StringReader(""), "x").getIdentifier(name);
  }

  static String print(UnitModel u)
  {
    // Captures what print writes as a string, so two prints can be compared.
    return Run.capture(() -> u.print());
  }

  @Test
  public void unitDefinedPrintedSavedAndReloaded() throws Exception
  {
    // Temporary file, removed on exit, that receives the unit's save output.
    File f = File.createTempFile("unit", ".in");
    f.deleteOnExit();
    // new takes a flag number, a description, a type, a name and values; Real values are low,
    // high, count and current value, and flag 64 marks a parameter as checked in the other test.
    String out = Run.input("syridor.design.units.vle.Distillation C1\n description \"C2 splitter\"\n"
      + " new 64 \"Labour cost per stage [$]\" Real labour 100 200 2 150\n"
      + " new 1 \"Reboiler pump installed\" Boolean pump true\n new 128 \"Spare stages\" Int spare 2\n"
      + " Component key C2\n LogReal P 1 1 1\n Boolean sfa true\n constraint \"S < 20\"\n"
      + " feedconditions\n  F > 100\n end\n pre \"z < 0.9\"\n"
      + " model\n  colcost = 1000*S\n  capcost = colcost + labour*(ns+spare) + 5000*pump\n  opercost = 0.1*capcost\n end\n"
      + " interesting\n print\n save " + f.getPath() + "\nend\n");
    assertFalse(out, out.contains("Error"));
    assertTrue(out.contains("Unit C1 (C2 splitter)") && out.contains("interesting: true"));
    assertTrue(out.contains(": S < 20") && out.contains(": F > 100") && out.contains(": z < 0.9"));
    // Real variables print their current value, range and count as doubles.
    assertTrue(out.contains("Labour cost per stage [$]: labour = 150.0 from [100.0, 200.0] (2 values)"));
    UnitModel c1 = (UnitModel) get("C1");
    String saved = new String(Files.readAllBytes(f.toPath()));
    // Saving writes every number as a double, indented two spaces, in a form that Run.input can
    // read back.
    assertTrue(saved, saved.contains("  new 64 \"Labour cost per stage [$]\" Real labour 100.0 200.0 2 150.0\n"));
    // LogReal saves its count as an integer and adds its current value after it.
    assertTrue(saved.contains("  LogReal P 1.0 1.0 1 1.0\n") && saved.contains("  Boolean sfa true\n"));
    String before = print(c1);
    // Loading the saved text defines a new C1, whose print must match the one taken before.
    Run.input(saved);
    UnitModel again = (UnitModel) get("C1");
    assertNotSame(c1, again);
    assertEquals(before, print(again));
    // feed conditions: F = 90 fails, F = 350 passes
    assertFalse(again.setAndCheckFeed((Stream) get("small")));
    assertTrue(again.setAndCheckFeed((Stream) get("bin")));
    again.generateDesign();
    // Smin 3.13765 and Rmin 0.095891 (see DistillationTest); R = 1.2 Rmin = 0.115069,
    // Gilliland x = 0.017199, y = 0.5039 - 0.5968x - 0.0908 log10(x) = 0.65385, S = (Smin+y)/(1-y) = 10.9534;
    // ns = 11: capcost = 10953.4 + 150*(11+2) + 5000 = 17903.4, opercost = 1790.34
    assertArrayEquals(new double[]{17903.4, 1790.34}, again.evaluate(), 0.1);
    // the constraint S < 5 fails after the design
    Run.input("syridor.design.units.vle.Distillation C1b\n Component key C2\n LogReal P 1 1 1\n constraint \"S < 5\"\nend\n");
    UnitModel c1b = (UnitModel) get("C1b");
    // The feed passes, because the constraint is only checked inside generateDesign.
    assertTrue(c1b.setAndCheckFeed((Stream) get("bin")));
    try
      {
        c1b.generateDesign();
        fail("constraint passed");
      }
    catch (PSException e)
      {
        assertEquals("Constraints failed for unit C1b", e.getMessage());
      }
    // The status stays ConstraintFailed after generateDesign has thrown.
    assertSame(UnitModel.Status.ConstraintFailed, c1b.getDesignStatus());
    // the design data list the units that synthesis uses
    assertTrue(Run.input("syridor.design.ps.Data d\n units C1 C1b nosuch\nend\n").contains("No unit model nosuch"));
    // Data.units keeps the listed order, with C1 resolved to the reloaded object.
    assertArrayEquals(new UnitModel[]{again, c1b}, syridor.design.ps.Data.units);
  }

  @Test
  public void booleanAndComponentVariables()
  {
    assertEquals("Alternative 0: H2\nAlternative 1: HCN\nAlternative 2: C2\n",
                 Run.stdout(() -> ComponentUnitVar.Test.main(new String[0])));
    // new creates side and key2; the plain Boolean, Component and Real lines update variables the
    // column already has, setRealVar sets rec over 0.9 to 0.99 in 2 values, and Boolean nosuch
    // names no variable, so it is refused.
    String out = Run.input("syridor.design.units.vle.Distillation C4\n new 1 \"Side stream\" Boolean side false\n"
      + " new 1 \"Second key\" Component key2 butane\n Boolean sfa true\n Component key propane\n Boolean nosuch true\n"
      + " Real rrf 1.1 1.5 3\n setRealVar rec 0.9 0.99 2\n Boolean side T\nend\n"
      + "syridor.design.units.ComponentUnitVar keys\n value ter\n nAlternatives\nend\n"
      + "syridor.design.units.BooleanUnitVar flag\n value T\n value maybe\nend\n");
    UnitModel c4 = (UnitModel) get("C4");
    // updates keep the flags: sfa a parameter (64), rrf and P specifications (1)
    assertTrue(c4.getVar("sfa").is(64) && c4.getBooleanVar("sfa"));
    assertTrue(c4.getVar("rrf").is(1) && c4.getVar("rrf").is(2));
    assertEquals("propane", c4.getComponentVar("key").getName());
    assertEquals("butane", c4.getComponentVar("key2").getName());
    // Boolean lines take only "true" as true
    assertFalse(c4.getBooleanVar("side"));
    assertTrue(out.contains("Unit variable not known; use NEW to create new unit variables."));
    // alternatives: key 1 x P 4 x rec 2 x rrf 3 x side 1 x key2 1; key varies fastest, then P
    assertEquals(24, c4.nAlternatives());
    // 12 = 0 (key) + 1*0 (P) + 4*1 (rec) + 8*1 (rrf): P 1, rec 0.99, rrf 1.3
    c4.selectAlternative(12);
    // getKey lists each variable as name=value in alternative order; checking prefix and suffix
    // avoids depending on how rrf is printed.
    assertTrue(c4.getKey(), c4.getKey().startsWith("C4:(key=propane,P=1.0,rec=0.99"));
    assertTrue(c4.getKey().endsWith(",side=false,key2=butane)"));
    assertEquals(0.99, c4.getRealVar("rec"), 1e-12);
    // The selected rrf, 1.3, is read back through the expression variables.
    assertEquals(1.3, c4.getExpressionVariables().get("rrf").get(0), 1e-12);
    try
      {
        // A value outside the bounds throws OutOfBoundsException, naming the value, the variable
        // and its range.
        c4.setRealVar("rrf", 2.0);
        fail("out of bounds");
      }
    catch (UnitVar.OutOfBoundsException e)
      {
        assertEquals("Value 2.0 of rrf outside its range [1.1, 1.5]", e.getMessage());
      }
    // object blocks: a component variable over a stream's components, a Boolean with "value"
    assertTrue(out.contains(" = 3\n"));
    // Unlike the Boolean line of a unit, the value line takes T as true; the later value maybe is
    // refused with the message checked below.
    assertTrue(((BooleanUnitVar) get("flag")).get());
    assertTrue(out.contains("Value must be either 'true' or 'false'"));
  }
}
