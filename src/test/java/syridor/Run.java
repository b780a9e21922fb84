/*
 * Test helpers that redirect an output, run code and return what it printed, restoring the
 * previous output in finally even when the code throws. capture swaps Settings.output, stdout
 * swaps System.out, and input runs text through a Parser inside capture.
 */
package syridor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import syridor.base.Settings;
import syridor.ui.Parser;

/** Runs input text through the parser and returns what it printed. */
public class Run
{
  public static String input(String text)
  {
    return capture(() -> new Parser(new StringReader(text), "test").run());
  }

  public static String capture(Runnable r)
  {
    // Restored afterwards so that later tests print to the usual output.
    PrintWriter saved = Settings.output;
    StringWriter out = new StringWriter();
    Settings.output = new PrintWriter(out, true);
    try
      {
        r.run();
      }
    finally
      {
        Settings.output = saved;
      }
    return out.toString();
  }

  /** Captures standard output, where the mains print, around r. */
  public static String stdout(Runnable r)
  {
    PrintStream saved = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
      {
        r.run();
      }
    finally
      {
        System.setOut(saved);
      }
    return buf.toString();
  }
}
