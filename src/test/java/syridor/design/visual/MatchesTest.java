package syridor.design.visual;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.TitledBorder;

import org.junit.Test;

import syridor.Run;
import syridor.base.Settings;
import syridor.design.ps.HTR;

public class MatchesTest
{
  @Test
  public void henFromCodeMergesCostsAndPrintsWithoutScreen() throws Exception
  {
    HTR hot = new HTR(1, 400, 330, 1, 600, 1, 0, 0), cold = new HTR(0, 290, 350, 1, 600, 1, 0, 0);
    HTR opt = new HTR(0, 300, 310, 1, 50, 1, 0, 0);
    opt.setOptional(true);
    hot.setName("H1");
    cold.setName("C1");
    opt.setName("C2");
    // The QT boxes are made without a panel here, so nothing needs a screen.
    QT h = new QT(1, hot, null), c = new QT(1, cold, null), o = new QT(2, opt, null);
    HEN hen = new HEN();
    hen.setStreams(new QT[] {h, c, o});
    List<QTMatch> m = new ArrayList<QTMatch>();
    // Two slices of 300 kW between the same streams, then an optional stream
    m.add(new ProcessMatch(h, 365, 330, c, 290, 320, 300));
    m.add(new ProcessMatch(h, 400, 365, c, 320, 350, 300));
    m.add(new UtilityMatch(o, 300, 310, 50));
    hen.setMatches(m);
    // setMatches merges the two slices between h and c within the given list itself. That leaves
    // the merged match and the utility match of the optional stream.
    assertEquals(2, m.size());
    // One exchanger H1 400->330 x C1 290->350, 600 kW: dT 40 and 50, LMTD = 10/ln(1.25) = 44.814 K,
    // U = 1/(1/1+1/1) = 0.5, A = 600/0.5/44.814 = 26.777 m2, capital = 3.39*9000*(A/92.1)^0.65
    // = 13668.5; no utility, no operating cost. The optional stream costs nothing.
    double[] costs = hen.getCosts().get();
    assertEquals(13668.5, costs[0], 0.1);
    assertEquals(0.0, costs[1], 1e-9);
    // Printing goes through Settings.output and works without a display.
    String out = Run.capture(() -> hen.print(Settings.output, "*"));
    assertTrue(out, out.contains("|   1 |   H1 |       C1 |     600.00 |    13668.5 |"));
    // The optional stream has no partner ("?") and costs nothing.
    assertTrue(out, out.contains("|   2 |   C2 |        ? |      50.00 |    0.00000 |"));
    assertTrue(out, out.contains("Integrated exchanger from stream H1 to stream C1"));
    assertTrue(out, out.contains("*Total HEN costs: 13668.5"));
  }

  @Test
  public void streamsShowTheirLabelsAndAreDrawnBeforeAnyMatch()
  {
    HTR hot = new HTR(1, 400, 330, 1, 600, 1, 0, 0);
    hot.setName("H1");
    QT h = new QT(1, hot, null);
    assertEquals("H1", ((TitledBorder)h.getBorder()).getTitle());
    HEN hen = new HEN();
    hen.setStreams(new QT[] {h});
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    // Painting into a BufferedImage needs no screen. 66 = 200/3 in integer division.
    hen.paint(image.getGraphics());
    // One stream: rows of 200/3 = 66 px, the red line on the first
    assertEquals(Color.red.getRGB(), image.getRGB(100, 66));
  }
}
