/*
 * Loads the synthesis example from the test resources, widens its column pressures to three
 * values, designs the flowsheet and opens its Q x dT view. Pressing n and then up on the panel
 * must step the selected unit's pressure and refresh the cost fields. It reuses the window helpers
 * of QDeltaTTest and is skipped without a screen.
 */
package syridor.design.visual;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import syridor.Run;
import syridor.design.ps.Data;
import syridor.design.ps.Flowsheet;
import syridor.design.units.RealUnitVar;
import syridor.design.units.UnitModel;
import syridor.ui.Parser;
import syridor.util.DoubleArray;

/** The flowsheet of the synthesis example, its columns at 5, 10 or 20 atm, in the Q x dT window. */
public class QDeltaTFlowsheetTest
{
  @After
  public void dispose()
  {
    // Disposing every frame keeps this test's windows out of the title lookups of later tests.
    for (Frame f : Frame.getFrames())
      f.dispose();
  }

  @Test
  public void upKeyStepsAUnitsTunableVariables() throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    String in;
    try (InputStream s = QDeltaTFlowsheetTest.class.getResourceAsStream("/synthesis.in"))
      {
        in = new String(s.readAllBytes(), StandardCharsets.UTF_8);
      }
    in = in.replace("LogReal P 10 10 1", "LogReal P 5 20 3").replaceAll(" print.*\n", "")
      + "syridor.design.ps.Flowsheet fs\n solution ps 1 0\nend\n"
      + "syridor.design.visual.QDeltaT qdt\n flowsheet fs\n print\n view\nend\n";
    // The input runs with its print lines removed, P set to 5, 10 and 20 atm, and a flowsheet fs
    // built from solution ps 1 0 and shown by qdt.
    String out = Run.input(in);
    assertTrue(out, out.contains("** Q x Delta-T visualisation tool"));
    Parser p = new Parser(new StringReader(""), "x");
    Flowsheet fs = (Flowsheet)p.getIdentifier("fs");
    QDeltaT qdt = (QDeltaT)p.getIdentifier("qdt");
    JFrame f = QDeltaTTest.frame("qdt (Q dT HEN)");
    QDeltaT.QTPanel panel = QDeltaTTest.panel(f);
    UnitModel u = fs.getUnits().get(0);
    // p0 is the first unit's pressure before any key is pressed.
    double p0 = ((RealUnitVar)u.getVar("P")).get();
    String before = QDeltaTTest.texts(f);

    // n selects the next box, here one belonging to the first unit's Q streams.
    QDeltaTTest.key(panel, KeyEvent.VK_N, 'n');
    assertTrue(panel.selected.getLabel().startsWith(u.getName() + ".Q"));
    // key throws Exception, so it is wrapped to run inside the captured lambda.
    Run.capture(() -> {
        try { QDeltaTTest.key(panel, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED); }
        catch (Exception e) { throw new RuntimeException(e); }
      });
    // 5, 10, 20 atm: one step up doubles the pressure
    assertEquals(2*p0, ((RealUnitVar)u.getVar("P")).get(), 1e-9);
    DoubleArray units = fs.getUnitCosts(), hen = qdt.hen.getCosts(), total = new DoubleArray(units);
    total.add(hen);
    String now = QDeltaTTest.texts(f);
    assertNotEquals(before, now);
    // The expected fields are the unit costs, the HEN costs and their total, each for two
    // criteria, formatted as the window formats them.
    StringBuilder sb = new StringBuilder();
    for (DoubleArray a : new DoubleArray[] {units, hen, total})
      for (int i = 0; i < 2; i++)
        sb.append("[" + Data.getCriteria().format(i, a.get(i)) + "]");
    // The fields shown after the step must contain those six values in that order.
    assertTrue(now, now.contains(sb));
  }
}
