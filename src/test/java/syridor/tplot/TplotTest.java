package syridor.tplot;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.Assume;
import org.junit.Test;

/** Needs a display: run under Xvfb. */
public class TplotTest
{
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
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    Tplot.main(new String[0]);
    assertTrue(darkPixels("Tplot test") > 1000);
    TplotFrame.main(new String[0]);
    assertTrue(darkPixels("Test Frame") > 10);
  }
}
