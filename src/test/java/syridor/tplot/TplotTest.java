/*
 * Checks the plotting code in three ways. Two demo programs must open windows whose plots, painted
 * offscreen, show enough dark pixels. The point classes must step their coordinates and widen
 * ranges outward. A plot canvas placed below a button must map world coordinates onto its own
 * area, and flat data must still get a usable range.
 */
package syridor.tplot;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.Assume;
import org.junit.Test;

/** Needs a display: run under Xvfb. */
public class TplotTest
{
  /**
   * Finds the showing frame with this title and paints its first child into an RGB image. It then
   * counts the pixels whose low byte (the blue channel) is under 128, so dark strokes count and a
   * white background does not. The frame is disposed before returning, so a later search cannot
   * find it again. Returns -1 when no such frame is showing, which fails both thresholds below.
   */
  private static int darkPixels(String title)
  {
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals(title) && f.isShowing())
        {
          Component plot = f.getComponent(0);
          BufferedImage img = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
          plot.paint(img.getGraphics());
          int dark = 0;
          for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
              if ((img.getRGB(x, y) & 0xff) < 128)
                dark++;
          f.dispose();
          return dark;
        }
    return -1;
  }

  @Test
  public void testProgramsShowTheirPlots() throws Exception
  {
    // Frames need a display, so the test is skipped rather than failed on a headless machine.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    Tplot.main(new String[0]);
    assertTrue(darkPixels("Tplot test") > 1000);
    TplotFrame.main(new String[0]);
    assertTrue(darkPixels("Test Frame") > 10);
  }

  @Test
  public void testPointsStepAndRescaleOutward()
  {
    Point3D p = new Point3D(0, 0, 0);
    p.inc(2, 1.5);
    p.inc(-3, 2);
    assertEquals(1.5, p.y, 0);
    assertEquals(-2, p.z, 0);
    // Both bounds negative: -47..-3 widens to -50..0, not -50..-10.
    Point2D r = new Point2D(-47, -3);
    // Both ends move away from the middle, so the range only grows.
    r.rescale();
    assertEquals(-50, r.x, 0);
    assertEquals(0, r.y, 0);
  }

  @Test
  public void testWorldFillsACanvasBelowAButtonAndFlatDataHaveARange()
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    Frame f = new Frame("Offset");
    f.add("North", new Button("above"));
    Tplot tp = new Tplot();
    f.add("Center", tp);
    f.setSize(300, 300);
    f.setVisible(true);
    try
      {
        // World 0..1 spans the whole canvas (the 2D perspective widens it by 0.25%).
        tp.init(0, 1, 0, 1);
        // A positive y shows the canvas sits below the button, so the mapping must use the
        // canvas's own origin and not the frame's.
        assertTrue(tp.getY() > 0);
        // Screen y grows downward, so the top-left pixel maps to the top of the world, y = 1, and
        // the bottom-right pixel maps to y = 0.
        assertEquals(1, tp.unmap(0, 0).y, 0.01);
        assertEquals(0, tp.unmap(tp.getWidth(), tp.getHeight()).y, 0.01);
        // y all 2: data range 0.5..3.5, with margins -0.4..4.1, whose middle is 1.85.
        tp.graph(new double[]{0, 1, 2}, "x", new double[]{2, 2, 2}, "y");
        assertEquals(1.85, tp.unmap(tp.getWidth()/2, tp.getHeight()/2).y, 0.05);
      }
    finally
      {
        f.dispose();
      }
  }
}
