package syridor.ui;

import java.io.IOException;
import java.io.InputStreamReader;

import syridor.base.EGO;
import syridor.base.Settings;

/**
 * The start of the Syridor program: runs the input files named on the
 * command line, or standard input when none is named.
 */
public class Input
{
  public static void main(String[] args)
  {
    EGO.printIntroductionMessage();
    // All inputs share the parser's static globals and objects, so later files see what earlier
    // ones defined.
    if (args.length == 0)
      new Parser(new InputStreamReader(System.in), "standard input").run();
    for (String file : args)
      try
        {
          new Parser(file).run();
        }
      catch (IOException e)
        {
          // An unreadable file is reported, and the files after it still run.
          Settings.output.println("** Unable to read input file "+file+": "+e.getMessage());
        }
  }

  /// Ends the program after a fatal error.
  public static void quit()
  {
    Settings.output.println("** Syridor stopped after a fatal error.");
    // The exit status is 1.
    System.exit(1);
  }
}
