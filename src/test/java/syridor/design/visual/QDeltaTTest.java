/*
 * Drives the Q x dT window through Swing events. It builds HEN views from input text, finds their
 * frames by title, walks the component tree for panels, boxes and text fields, and sends mouse and
 * key events on the event thread. The tests drag a stream box and check the resulting matches and
 * costs, split a stream into a child window, optimize and tune, step through discrete design
 * points and run the demo main. Each test is skipped without a screen, and every frame is disposed
 * afterwards so that title lookups see only the current test's windows.
 */
package syridor.design.visual;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;

public class QDeltaTTest
{
  // 5 kW and 1 K per pixel: Qtotal = 1.5*1000 over 300 px, T from 200 to 500 K over 300 px.
  // Both 200 px lines start at x = 20, so H1 lies above C1 all along: one exchanger.
  static final String STREAMS = "syridor.design.hen.HEN s\n htr cool 400 300 1000 1\n htr heat 250 330 1000 1\nend\n"
    + "syridor.design.visual.QDeltaT qdt\n width 300\n height 300\n hen s\n view\nend\n";

  @Before
  public void screen()
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void dispose()
  {
    for (Frame f : Frame.getFrames())
      f.dispose();
  }

  /**
   * Adds every descendant of c to l depth first, each component before its own children, and
   * returns l.
   */
  static List<Component> all(Container c, List<Component> l)
  {
    for (Component x : c.getComponents())
      {
        l.add(x);
        if (x instanceof Container)
          all((Container)x, l);
      }
    return l;
  }

  /**
   * Keeps the last showing frame whose title matches and fails the test when none does.
   */
  static JFrame frame(String title)
  {
    JFrame r = null;
    for (Frame f : Frame.getFrames())
      if (f.isShowing() && f.getTitle().equals(title))
        r = (JFrame)f;
    assertNotNull(title, r);
    return r;
  }

  /**
   * Filters the whole component tree of c by class, in the depth-first order given by all.
   */
  static <T> List<T> find(Container c, Class<T> k)
  {
    List<T> l = new ArrayList<T>();
    for (Component x : all(c, new ArrayList<Component>()))
      if (k.isInstance(x))
        l.add(k.cast(x));
    return l;
  }

  /**
   * Joins the text of every text field in tree order, each in brackets, so tests can compare or
   * search one string for cost values.
   */
  static String texts(JFrame f)
  {
    StringBuilder sb = new StringBuilder();
    for (JTextField t : find(f, JTextField.class))
      sb.append("[" + t.getText() + "]");
    return sb.toString();
  }

  static QDeltaT.QTPanel panel(JFrame f)
  {
    // The first QTPanel in tree order is the drawing panel that events are sent to.
    return find(f, QDeltaT.QTPanel.class).get(0);
  }

  static void mouse(Component c, int id, int x, int y) throws Exception
  {
    // Dispatches a left-button event at (x, y) on the event thread and waits, so its effects are
    // visible when the call returns.
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  static void key(Component c, int code, char ch) throws Exception
  {
    // An upper-case character adds the shift mask, so 's' and 'S' reach the panel as different
    // commands.
    int mod = Character.isUpperCase(ch) ? InputEvent.SHIFT_DOWN_MASK : 0;
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, mod, code, ch)));
  }

  static String print(JFrame f) throws Exception
  {
    // Returns what the first item of the frame's first menu prints, which here is the HEN table.
    return Run.capture(() -> {
        try { SwingUtilities.invokeAndWait(() -> f.getJMenuBar().getMenu(0).getItem(0).doClick()); }
        catch (Exception e) { throw new RuntimeException(e); }
      });
  }

  static QT box(Container c, String label)
  {
    // Returns the first box with that label, or null when none has it.
    for (QT q : find(c, QT.class))
      if (q.getLabel().equals(label))
        return q;
    return null;
  }

  @Test
  public void viewOfHenStreamsMovedBoxesAndSplits() throws Exception
  {
    // Matching "rror" catches both "Error" and "error" in the transcript.
    assertFalse(Run.input(STREAMS).contains("rror"));
    JFrame f = frame("qdt (Q dT HEN)");
    assertEquals(1, find(f, HEN.class).size());
    assertEquals(2, find(f, QT.class).size());
    List<String> labels = new ArrayList<String>();
    for (JLabel l : find(f, JLabel.class))
      labels.add(l.getText());
    assertTrue(labels.toString(), labels.containsAll(List.of("Resolution", "capital", "operating", "Units", "HEN", "Total")));
    // H1 400->300 x C1 250->330, 1000 kW: dT 50 and 70, LMTD = 20/ln(1.4) = 59.44 K, U = 0.5,
    // A = 33.647 m2, capital = 3.39*9000*(A/92.1)^0.65 = 15855.9; no utility
    assertTrue(texts(f), texts(f).startsWith("[5.0][1.0][][][1.586E04][0.000E00][][]"));

    // Drag H1 100 px right: C1 250->290 on steam, H1 300->350 x C1 290->330 (500 kW), H1 350->400 on water.
    // The match: dT 10 and 20, LMTD = 10/ln 2 = 14.427 K, A = 500/0.5/14.427 = 69.315 m2, capital 25363.5
    QDeltaT.QTPanel p = panel(f);
    // Press on H1 at x = 120, drag and release at 220: the box moves right by 100 px.
    mouse(p, MouseEvent.MOUSE_PRESSED, 120, 120);
    mouse(p, MouseEvent.MOUSE_DRAGGED, 170, 120);
    mouse(p, MouseEvent.MOUSE_RELEASED, 220, 120);
    // After the 100 px move the box sits at x = 110.
    assertEquals(110, box(p, "H1").getX());
    String out = print(f);
    // 100 px at 5 kW per pixel is 500 kW for each of the three rows: steam, the match and water.
    assertTrue(out, out.contains("|   1 |   C1 |    steam |     500.00 |"));
    assertTrue(out, out.contains("|   2 |   H1 |       C1 |     500.00 |    25363.5 |"));
    assertTrue(out, out.contains("|   3 |   H1 |    water |     500.00 |"));
    assertTrue(out, out.contains("Total HEN costs: "));
    // One pixel left: the match takes 101 px, 505 kW
    key(p, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    assertTrue(print(f).contains("|   2 |   H1 |       C1 |     505.00 |"));

    // Click H1 a quarter along (x = 119 + 50) and split it: s in parallel, S in series at 325 K
    mouse(p, MouseEvent.MOUSE_PRESSED, 169, 120);
    mouse(p, MouseEvent.MOUSE_RELEASED, 169, 120);
    mouse(p, MouseEvent.MOUSE_CLICKED, 169, 120);
    // Lower-case s splits H1 in parallel into H1a and H1b, shown in a child window titled after
    // the parent view and the stream.
    key(p, KeyEvent.VK_S, 's');
    JFrame child = frame("qdt>H1 (Q dT HEN)");
    QT a = box(child, "H1a"), b = box(child, "H1b");
    // Clicked a quarter along, the split gives 750 kW to H1a and 250 kW to H1b, and in parallel
    // each keeps the full 400 to 300 K range.
    assertEquals(750, a.getQ(), 1e-9);
    assertEquals(250, b.getQ(), 1e-9);
    assertEquals(400, b.getHTR().getTin(), 1e-9);
    assertEquals(300, b.getHTR().getTout(), 1e-9);
    // Both halves stay at the moved box's position, 109 after the one-pixel step left.
    assertEquals(109, a.getX());
    assertEquals(109, b.getX());
    // The child's matches follow the boxes where they were moved to
    assertEquals(119, panel(child).processMatches.get(0).xpoints[0]);
    // Upper-case S splits in series: 750 kW at 0.1 K per kW takes H1A from 400 down to 325 K, and
    // H1B carries the remaining 250 kW from 325 K.
    key(p, KeyEvent.VK_S, 'S');
    // Looked up again so the checks read the window showing after the second split.
    child = frame("qdt>H1 (Q dT HEN)");
    a = box(child, "H1A");
    b = box(child, "H1B");
    assertEquals(750, a.getQ(), 1e-9);
    assertEquals(325, a.getHTR().getTout(), 1e-9);
    assertEquals(325, b.getHTR().getTin(), 1e-9);
    assertEquals(250, b.getQ(), 1e-9);
  }

  @Test
  public void optimizeAndTuneOnTheCriterionGiven() throws Exception
  {
    // Three streams; criterion 2 selects the second of the view's two criteria for optimize.
    Run.input("syridor.design.hen.HEN t\n htr heat 350 450 1000 0.5\n htr cool 390 330 1500 1.5\n"
              + " htr cool 480 400 800 1.0\nend\n"
              + "syridor.design.visual.QDeltaT q\n width 600\n criterion 2\n hen t\n view\nend\n");
    Parser parser = new Parser(new StringReader(""), "x");
    QDeltaT q = (QDeltaT)parser.getIdentifier("q");
    assertEquals(2, q.getNF());
    double[] start = q.evaluate(q.getCurrentPoint());
    // optimize goes through parseLine as if read from input, with its output captured.
    String out = Run.capture(() -> q.parseLine(new String[] {"optimize"}, parser));
    double[] end = q.evaluate(q.getCurrentPoint());
    assertFalse(out, out.contains("rror"));
    // Optimizing must not raise the second criterion.
    assertTrue(end[1] <= start[1]);
    out = Run.capture(() -> {
        // Criterion 1 is accepted; the 3 on the next line exceeds the two criteria.
        q.parseLine(new String[] {"criterion", "1"}, parser);
        q.parseLine(new String[] {"criterion", "3"}, parser);
        q.parseLine(new String[] {"tune"}, parser);
      });
    // the refused criterion leaves the first
    assertEquals(out, 1, out.split("rror").length - 1);
    assertTrue(out.contains("Criterion must be between 1 and 2"));
    // Tuning on criterion 1 must not raise it above where optimize left it.
    assertTrue(q.evaluate(q.getCurrentPoint())[0] <= end[0]);
  }

  @Test
  public void designPointsStepWithTheArrowKeys() throws Exception
  {
    // R1 has two design points, each with a cost pair and one cooled stream; C1 has one point with
    // a heated stream.
    Run.input("syridor.design.ps.DiscreteFlowsheet plant\n unit R1\n point [10000,2000]\n htr cool 390 330 1500 1.5\n"
              + " point [12000,1500]\n htr cool 420 330 1800 1.5\n unit C1\n point [20000,5000]\n"
              + " htr heat 350 450 1000 0.5\nend\n"
              + "syridor.design.visual.QDeltaT qd\n discreteFlowsheet plant\n view\nend\n");
    JFrame f = frame("qd (Q dT HEN)");
    QDeltaT.QTPanel p = panel(f);
    // At the first points the totals are 10000+20000 = 30000 and 2000+5000 = 7000.
    assertTrue(texts(f), texts(f).contains("[3.000E04][7.000E03]"));
    key(p, KeyEvent.VK_N, 'n');
    // n selects H1, R1's cooled stream.
    assertEquals("H1", p.selected.getLabel());
    // R1 at its second point: 12000+20000 and 1500+5000; the box takes 1800 kW
    key(p, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
    assertTrue(texts(f), texts(f).contains("[3.200E04][6.500E03]"));
    assertEquals(1800, p.selected.getQ(), 1e-9);
    assertTrue(find(frame("plant (design points)"), javax.swing.JList.class).get(0).getSelectedIndex() == 0);
    // After two down steps R1 is back at its first point's costs.
    key(p, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    key(p, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    assertTrue(texts(f), texts(f).contains("[3.000E04][7.000E03]"));
  }

  @Test
  public void testMainShowsTwoCrossingStreams() throws Exception
  {
    // The demo main opens its own frame, titled noname.
    Run.capture(() -> QDeltaT.Test.main(new String[0]));
    JFrame f = frame("noname (Q dT HEN)");
    assertEquals(2, find(f, QT.class).size());
    // They cross, so both go to utilities: no process match
    assertTrue(panel(f).processMatches.isEmpty());
    // The cost fields must hold no asterisks.
    assertFalse(texts(f).contains("**"));
  }
}
