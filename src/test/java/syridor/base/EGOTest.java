/*
 * Runs input scripts through Run.input and checks the printed text, the files written by print and
 * save, and the output of two demo mains.
 */
package syridor.base;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;

public class EGOTest
{
  @Test
  public void commandsEveryObjectHas() throws Exception
  {
    File org = File.createTempFile("ego", ".org"), saved = File.createTempFile("ego", ".in");
    String out = Run.input("factor = 4\nsyridor.base.Probe other\nend\nsyridor.base.Probe p\n"
                           + "  scale factor/2\n  describe 3.9 yes \"a word\"\n  describe 2 True x\n"
                           + "  total [1,2,factor]\n  count [5,6,7]\n  partner other\n  partner nobody\n"
                           + "  show\n  help\n  print " + org + "\n  save " + saved + "\n  frobnicate\nend\n");
    assertTrue(out.contains("describe (3.9, yes, a word) = 3 true a word"));
    assertTrue(out.contains("describe (2, True, x) = 2 false x"));
    assertTrue(out.contains("total ([1,2,factor]) = 14.0"));
    assertTrue(out.contains("count ([5,6,7]) = 3"));
    assertTrue(out.contains("partner (other) = partner other"));
    assertTrue(out.contains("General data for p (syridor.base.Probe)"));
    assertTrue(out.contains(" echo S       - display message on screen"));
    assertTrue(out.contains("line 16: Unrecognized command for class ego"));
    assertTrue(out.contains("line 11: Unrecognized command for class ego"));
    assertTrue(Files.readString(org.toPath()).startsWith("# -*- mode: org;"));
    assertTrue(Files.readString(org.toPath()).contains("#+TITLE: Syridor object p (class syridor.base.Probe)"));

    // Reloading the saved text under another name checks that it rebuilds an object of the same
    // class.
    String again = Files.readString(saved.toPath()).replace("syridor.base.Probe p", "syridor.base.Probe copy");
    Run.input(again);
    // The test expects a fresh Parser to find copy, so names defined by an earlier run stay
    // visible to it.
    Object copy = new Parser(new java.io.StringReader(""), "x").getIdentifier("copy");
    assertEquals(Probe.class, copy.getClass());
  }

  @Test
  public void modelAndPrint()
  {
    // The model sets a = 3 and b = a^2, so evaluateModel is expected to print 9.0.
    String out = Run.input("syridor.base.EGO m\n  model\n    a = 3\n    b = a^2\n  end\n  print\n  evaluateModel\nend\n");
    assertTrue(out.contains("** m [class syridor.base.EGO]"));
    assertTrue(out.contains("**b = a^2"));
    assertTrue(out.contains(" = 9.0"));
    // The run is expected to leave the org heading level back at one star.
    assertEquals("*", Settings.orgLevel);
    out = Run.input("syridor.base.EGO bad\n  model fortran\nend\n");
    assertTrue(out.contains("the language you have specified is not known"));
  }

  @Test
  public void demos()
  {
    // With no arguments EGO.main is expected to print nothing on Settings.output.
    String out = Run.capture(() -> EGO.main(new String[0]));
    assertEquals("", out);
    // ISODate.main prints on standard output, expected as 14 digits between > and <.
    assertTrue(Run.stdout(() -> ISODate.main(new String[0])).matches("date is >\\d{14}<\\s*"));
  }
}
