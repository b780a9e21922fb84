/*
 * Tests of the separation synthesis, run by feeding text commands to Run.input and reading the
 * printed output back with regular expressions. The output of the synthesis.in resource is made
 * once before all tests and shared; other tests build their own input with problem(), which resets
 * a problem named p on FEED, then pick table rows with row() and count text with count(). Some
 * tests also look the parsed objects up by name through Parser.getIdentifier to call their methods
 * directly. One test draws a flowsheet window and only runs its screen check on a display.
 */
package syridor.design.ps;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;
import syridor.util.GraphPlot;

/** Synthesis of a separation of A, B and C (src/test/resources/synthesis.in) by two columns and a product tank. */
public class SynthesisTest
{
  /**
   * Output of the synthesis.in run, set once before any test and read by several tests, which
   * compare their own runs against it.
   */
  static String example;

  @BeforeClass
  public static void solveExample() throws Exception
  {
    // The whole resource is read as UTF-8 text and the stream is closed by try-with-resources.
    try (InputStream in = SynthesisTest.class.getResourceAsStream("/synthesis.in"))
      {
        example = Run.input(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
  }

  /** Input that makes a problem of class cls on FEED, after a reset. */
  static String problem(String cls, String commands)
  {
    // The reset comes before the commands so each test starts from cleared results; the problem is
    // named p, which later tests look up by that name.
    return "syridor.design.ps." + cls + " p\n reset\n stream FEED\n" + commands + "end\n";
  }

  /** The table row of the given criterion and rank: {capital, annual, key}. */
  static String[] row(String out, String criterion, int rank)
  {
    // Matches a row such as "| annual |   1 |  469500| -2.21e+06| [A + [B + C]] |": capital and
    // annual are the non-space tokens after padding, and the key is taken lazily up to the
    // trailing spaces. find() takes the first match, so if the output holds several tables the
    // earliest one is used.
    Matcher m = Pattern.compile("\\| " + criterion + " +\\| +" + rank + " \\| +(\\S+)\\| +(\\S+)\\| (.+?) +\\|\n").matcher(out);
    assertTrue(criterion + " " + rank, m.find());
    return new String[] { m.group(1), m.group(2), m.group(3) };
  }

  static int count(String out, String s)
  {
    // The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "xAyA"
    // split on "A" gives {"x", "y", ""}, 3 pieces, 2 occurrences. Pattern.quote keeps "(" or "."
    // in s literal.
    return out.split(Pattern.quote(s), -1).length - 1;
  }

  @Test
  public void separationRankedPerCriterion()
  {
    assertTrue(example.contains("Syridor synthesis procedure has finished."));
    // product tank alone: capital 0, annual -1e6
    assertArrayEquals(new String[] { "0.00000", "-1.00000e+06", "ABC" }, row(example, "capital", 1));
    assertEquals("[A + BC]", row(example, "capital", 2)[2]);
    // C2 on ABC also gives [A + BC] (capital 210304): a duplicate, so rank 3 is the next structure
    assertArrayEquals(new String[] { "304102", "-1.39295e+06", "[AB + C]" }, row(example, "capital", 3));
    String[] best = row(example, "annual", 1), second = row(example, "annual", 2);
    assertEquals("[A + [B + C]]", best[2]);
    assertEquals("[[A + B] + C]", second[2]);
    // Lower annual ranks first; the values here are negative, so the best is the more negative
    // one.
    assertTrue(Double.parseDouble(best[1]) < Double.parseDouble(second[1]));
    // The flowsheet of the best: the criteria of its 2 columns, 4 exchangers and 3 tanks add up to the solution's.
    String fs = example.substring(example.indexOf("Flowsheet of solution [A + [B + C]] for criterion annual"));
    // (?m) lets ^ and $ match at each line; group 2 (the kW duty) is set only on exchanger lines,
    // which is how the loop tells exchangers from columns.
    Matcher m = Pattern.compile("(?m)^- (C1|tank|exchanger for C1\\.Q[cr] \\((\\S+) kW\\)) :: capital=(\\S+), annual=(\\S+)$").matcher(fs);
    double capital = 0, annual = 0;
    int parts = 0;
    while (m.find())
      {
        // Group 3 is capital and group 4 is annual on every matched line.
        double c = Double.parseDouble(m.group(3)), a = Double.parseDouble(m.group(4));
        capital += c;
        annual += a;
        parts++;
        // Each tank carries the same annual -1e6 seen for the tank-alone solution in the table.
        if (m.group(1).startsWith("tank"))
          assertEquals(-1e6, a, 0);
        else if (m.group(2) != null)
          {
            // exchanger: annual = capcost/3 + Cu*Q*hr*hpy, Cu 8e-7 (steam, reboiler) or 2e-6 (brine, condenser)
            double cu = m.group(1).contains("Qr") ? 8e-7 : 2e-6;
            // For a 100 kW reboiler the utility term is 8e-7 * 100 * 3600 * 8000 = 2304 per year
            // on top of a third of the capital; the check allows 0.2%.
            assertEquals(c / 3 + cu * Double.parseDouble(m.group(2)) * 3600 * 8000, a, 0.002 * a);
          }
        else
          assertEquals(c / 3, a, 1e-3 * a);   // column: opercost 0
      }
    // 2 columns + 4 exchangers + 3 tanks = 9 lines, so no part is missed or counted twice.
    assertEquals(9, parts);
    assertEquals(Double.parseDouble(best[0]), capital, 1e-3 * capital);
    // The annual sum is negative, so the tolerance is negated to keep the delta positive.
    assertEquals(Double.parseDouble(best[1]), annual, -1e-3 * annual);
    // The total line is printed to four significant digits.
    assertTrue(fs.contains("- Total :: capital=4.695E05, annual=-2.210E06"));
  }

  @Test
  public void solutionTreesWithUnitsDesignedAgain()
  {
    // One solve, then short, long and dump printouts in one run, so all three work on the same
    // solutions.
    String out = Run.input(problem("PS_Problem", " solve\n print short\n print long\n dump\n"));
    String shrt = out.substring(out.indexOf("Solutions ranked according to annual criterion"));
    assertTrue(shrt.contains("*** Solution 1 ([A + [B + C]]) structure: \n: C1 unit (unitid=1, design alternative=1)\n"));
    assertTrue(shrt.contains(": +--> Stream l(15B10C)\n:      is processed by C1 unit (unitid=1, design alternative=1)\n"));
    // print long and dump design every node again on its own feed, the root on FEED
    assertEquals(0, count(out, "Unable to see feed") + count(out, "No unit design available"));
    String lng = out.substring(out.indexOf("1 best solution for criterion annual"), out.indexOf("2 best solution for criterion annual"));
    // The rank-1 annual section alone holds 5 unit designs.
    assertEquals(5, count(lng, "process node unit design"));
    assertTrue(lng.contains("    feed = l(10A15B10C) (Feed stream to unit)"));
    assertTrue(lng.contains("    feed = l(15B10C) (Feed stream to unit)"));
    String dump = out.substring(out.indexOf("Solution dumps for criterion 2"));
    assertTrue(dump.contains("---- root node l(10A15B10C)(0) ----"));
    // capital: 1 + 3 + 3 nodes, annual: 5 + 5 + 3, in print long and in dump
    assertEquals(2 * (7 + 13), count(out, "process node unit design"));
  }

  @Test
  public void flowsheetPrintedAndDrawn() throws Exception
  {
    // viewsolution is only added when a display exists, so headless runs still check the printed
    // flowsheet.
    boolean window = !GraphicsEnvironment.isHeadless();
    String out = Run.input(problem("PS_Problem", " solve\n printsolution 0 1\n" + (window ? " viewsolution 1 0\n" : "")));
    String fs = out.substring(out.indexOf("** Flowsheet of solution [A + BC] for criterion capital"));
    assertTrue(fs.contains("- Product 1 :: l(10A) to tank\n- Product 2 :: l(15B10C) to tank\n"));
    assertTrue(fs.contains("- Total :: capital=1.958E05, annual=-1.701E06"));
    // On a headless machine the rest is skipped, not failed.
    Assume.assumeTrue(window);
    assertFalse(out, out.contains("Error"));
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals("Flowsheet 0") && f.isShowing())
        {
          GraphPlot g = (GraphPlot) f.getComponent(0);
          // The pause gives the window time to be shown and painted before the screen is captured.
          Thread.sleep(500);
          g.repaint();
          Point at = g.getLocationOnScreen();
          // The capture uses the plot's on-screen bounds, so only the plot's pixels are counted.
          BufferedImage img = new Robot().createScreenCapture(new Rectangle(at.x, at.y, g.getWidth(), g.getHeight()));
          // The window is closed right after the capture, before any assertion can fail.
          f.dispose();
          int red = 0;
          for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
              if ((img.getRGB(x, y) & 0xffffff) == 0xff0000) red++;
          // five unit boxes, at least their outlines
          assertTrue("red pixels " + red, red > 5 * 4 * 30);
          // Only the first showing frame titled "Flowsheet 0" is checked.
          return;
        }
    fail("no flowsheet window");
  }

  @Test
  public void searchOptionsKeepTheBest()
  {
    // With alternatives representation, the keys name the unit and design alternative of each
    // node.
    String out = Run.input(problem("PS_Problem", " bounding false\n representation alternatives\n solve\n print\n"));
    assertEquals("u1(0)[A + u1(0)[B + C]]", row(out, "annual", 1)[2]);
    // C2 designs count as other structures now
    assertEquals("u2(0)[A + u1(0)[B + C]]", row(out, "annual", 2)[2]);
    String[] unbounded = row(out, "annual", 1);
    out = Run.input(problem("PS_Problem", " bounding true\n representation units\n sud true\n solve\n print\n show\n"));
    // Bounding on gives the same best annual cost as bounding off, so pruning by cost drops no
    // better structure here.
    assertEquals(unbounded[1], row(out, "annual", 1)[1]);
    assertEquals("u1[A + u1[B + C]]", row(out, "annual", 1)[2]);
    assertTrue(out.contains("  - save unit designs: true\n"));
    // The final print goes to a temporary file, so the output only carries the redirect notice.
    out = Run.input(problem("PS_Problem", " udc 4 2\n representation leaf\n solve\n print\n show\n print " + tmp() + "\n"));
    assertTrue(out.contains("Unit design cache will be used as size has been specified."));
    assertTrue(out.contains("  - save unit designs: true\n  - structure representation: structure alone\n"
                            + "  - unit design cache size: 4\n"));
    // leaf nodes keyed by unit number: the tank is unit 3
    assertEquals("[3 + [3 + 3]]", row(out, "annual", 1)[2]);
    assertEquals(unbounded[1], row(out, "annual", 1)[1]);
    assertTrue(out.contains("Output being redirected to file"));
    // with the tank first, leaf pruning stops every problem at the tank
    out = Run.input("syridor.design.ps.Data d2\n units tank C1 C2\nend\n"
                    + problem("PS_Problem", " leafprune true\n solve\n print\n")
                    + "syridor.design.ps.Data d3\n units C1 C2 tank\nend\n");
    // Only the unprocessed feed at the tank remains ranked.
    assertEquals("ABC", row(out, "annual", 1)[2]);
    // No second annual row is printed.
    assertFalse(out.contains("| annual       |     2"));
    // Two invalid settings; the test expects an error text for each.
    out = Run.input(problem("PS_Problem", " representation boxes\n udc 2 4\n"));
    assertTrue(out.contains("boxes not valid"));
    assertTrue(out.contains("CLEAR <= MAX"));
  }

  static String tmp()
  {
    try
      {
        // deleteOnExit removes the file when the JVM exits.
        java.io.File f = java.io.File.createTempFile("synthesis", ".org");
        f.deleteOnExit();
        return f.getPath();
      }
    catch (java.io.IOException e)
      {
        // The checked IOException is wrapped so tmp() can be called inside a string expression.
        throw new RuntimeException(e);
      }
  }

  @Test
  public void hierarchicalRanking()
  {
    String out = Run.input("syridor.design.ps.Hierarchy h1\n notech 4\nend\n"
                           + problem("HPS_Problem", " hierarchy h1\n solve\n print short\n"));
    String cap = out.substring(out.indexOf("Solutions ranked according to capital"), out.indexOf("Solutions ranked according to annual"));
    // feasible first; as solutions differ by status, one feasible, then the unprocessed feed (notech 4),
    // then a column whose A has no solution of that rank (0 + nosolution 6 + 0)
    assertTrue(cap.contains("*** Solution 1 (ABC) structure: \n: tank unit"));
    assertTrue(cap.contains("*** Solution 2 (...) structure: \n:  \n: Solution is not feasible with status value 4\n"));
    assertTrue(cap.contains("*** Solution 3 ([? + BC]) structure: \n"));
    assertTrue(cap.contains("Solution is not feasible with status value 6\n"));
    // differby is set before a reset and again after it, to show what reset does to the setting
    // and that an unknown hierarchy is rejected.
    out = Run.input(problem("HPS_Problem", " differby structure\n reset\n show\n hierarchy nosuch\n differby structure\n solve\n print\n show\n"));
    // After the reset the difference criterion is back to status.
    assertTrue(out.contains("  - hierarchy: P:0 C:4 NU:3 NT:5 UNU:7\n  - solutions differ by: status\n"));
    assertTrue(out.contains("No hierarchy nosuch"));
    // by structure, the feasible ones by cost
    assertEquals("ABC", row(out, "capital", 1)[2]);
    assertEquals("[A + BC]", row(out, "capital", 2)[2]);
    assertEquals("[AB + C]", row(out, "capital", 3)[2]);
    assertTrue(out.contains("  - solutions differ by: structure\n"));
  }

  @Test
  public void secondSolveAfterResetGivesTheSame()
  {
    String out = Run.input(problem("PS_Problem", " show\n help\n solve\n print\n reset\n solve\n print\n"));
    assertTrue(out.contains("- PS_Problem class settings ::\n  - cost bounding: true\n"));
    assertTrue(out.contains("The following is a list of the commands available for class syridor.design.ps.PS_Problem"));
    // The second table is cut to the length of the first, whose end is its first blank line.
    int first = out.indexOf("Tabular summary"), second = out.indexOf("Tabular summary", first + 1);
    String a = out.substring(first, out.indexOf("\n\n", first)), b = out.substring(second, second + a.length());
    assertEquals(a, b);
    // A fresh run matches the shared resource run as well, so results do not depend on earlier
    // problems.
    assertEquals(a, example.substring(example.indexOf("Tabular summary")).substring(0, a.length()));
  }

  @Test
  public void flowsheetOfASolutionFromInput() throws Exception
  {
    String out = Run.input(problem("HPS_Problem", " solve\n") + "syridor.design.ps.Flowsheet fs\n solution p 1 0\nend\n"
                           + "syridor.design.ps.Flowsheet bad\n solution FEED 0 0\nend\n");
    // FEED names a stream, not a solved problem, so the flowsheet bad is refused.
    assertTrue(out.contains("No solution 0 0 of a solved problem FEED"));
    Flowsheet fs = (Flowsheet) new Parser(new StringReader(""), "x").getIdentifier("fs");
    assertEquals(5, fs.getUnits().size());
    assertEquals("C1", ((syridor.design.units.UnitModel) fs.getNodes().elementAt(0).get()).getName());
    double[] c = fs.getCosts();
    // units alone: capital 176800 + 251400 of the columns; exchangers add 41290
    assertEquals(c[0] - 41290, fs.getUnitCosts().get(0), 100);
    // Evaluating the flowsheet again must reproduce the costs it was built with.
    Run.capture(() -> { try { fs.evaluate(); } catch (PSException e) { fail(e.getMessage()); } });
    assertArrayEquals(c, fs.getCosts(), 1e-6);
    // the unprocessed A of rank 2 goes back to the column and grows on each pass: no settling
    HPS_Problem p = (HPS_Problem) new Parser(new StringReader(""), "x").getIdentifier("p");
    Flowsheet r = new Flowsheet(p.getStream(), (PS_Solution) p.getSolution(1, 1), 1);
    assertEquals("[... + [B + C]]", p.getSolution(1, 1).getKey());
    // The unprocessed A is connected back as a recycle; without this no iteration would take
    // place.
    r.connectUnprocessedStreams();
    r.setEvaluationMethod(Flowsheet.EvaluationMethod.ITERATIVE);
    // At most 3 passes with a 5% tolerance: too few for a stream that keeps growing.
    r.setMaximumIterations(3);
    r.setTolerance(0.05);
    try
      {
        // The lambda cannot throw the checked PSException, so it is wrapped and the message is
        // read back through getCause.
        Run.capture(() -> { try { r.evaluate(); } catch (PSException e) { throw new RuntimeException(e); } });
        fail("recycle settled");
      }
    catch (RuntimeException e)
      {
        assertTrue(e.getCause().getMessage().contains("not settled in 3 iterations"));
      }
    // print still works after the failed evaluation and shows the recycle.
    out = Run.capture(() -> r.print());
    assertTrue(out, out.contains("recycled to C1"));
  }
}
