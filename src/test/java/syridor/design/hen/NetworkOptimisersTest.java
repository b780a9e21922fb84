package syridor.design.hen;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import syridor.Run;
import syridor.ui.Parser;
import syridor.util.opt.GA;
import syridor.util.opt.Hybrid;
import syridor.util.opt.Variables;

public class NetworkOptimisersTest
{
  /// C1 360->440 K (3 kW/K), H1 450->330 K (2 kW/K), C2 300->340 K (2.5 kW/K), H2 400->320 K (2 kW/K),
  /// matched C1-H1 in X1 and C2-H2 in X2.
  public static final String P2 = "syridor.design.hen.HEN p2\n htr C1 heat 360 440 240 0.5\n htr H1 cool 450 330 240 0.5\n"
    + " htr C2 heat 300 340 100 0.5\n htr H2 cool 400 320 160 0.5\nend\n";

  static Object get(String name)
  {
    // A parser over empty text is used only to look up the objects that the earlier input defined.
    return new Parser(new StringReader(""), "x").getIdentifier(name);
  }

  @Test
  public void hookeHybridAndGAMinimiseTheOperatingCostOfANetwork() throws Exception
  {
    String out = Run.input(P2 + "syridor.design.hen.Network n2\n hen p2\n penaltyFunction [1e6*ninf+Q,1e6*ninf+Q]\n"
      + " C1 X1 c1a H1\n H1 X1 h1a\n C2 X2 c2a H2\n H2 X2 h2a\n evaluate [0,0]\nend\n"
      + "syridor.util.opt.Hooke hj\n objectiveFunction n2\n criterion 2\n solve\nend\n"
      + "syridor.util.opt.GeneralEncoding e\nend\n"
      + "syridor.util.opt.VariableEncodedChromosome seed\n encoding e\n objectiveFunction n2\nend\n"
      + "syridor.util.opt.Population pop\n chromosome seed\n size 10\nend\n"
      + "syridor.util.opt.GA ga\n population pop\n criterion 2\n ngen 5\n outputlevel 2\n evolve\nend\n"
      + "syridor.util.opt.Hooke hh\n criterion 2\nend\n"
      + "syridor.util.opt.GAOptimizer gao\n population pop\n criterion 2\n ngen 3\nend\n"
      + "syridor.util.opt.Hybrid hy\n objectiveFunction n2\n criterion 2\n add hh\n add gao\n solve\nend\n");
    // At the start all by utilities: 8e-7*340 kW*3600*8000 + 7e-8*400*2.88e7 = 7833.6 + 806.4.
    assertTrue(out.contains("f([0.0, 0.0]) = [ 22568.1, 8640.00 ]"));
    // Least operating cost: X2 takes all C2 (100 kW), X1 up to H1 leaving at C1's 360 K (180 kW,
    // x=0.75, where the area is no longer finite): 25.056*(240-180) + 7e-8*2.88e7*(160-100) = 1624.32.
    Network n2 = (Network)get("n2");
    // This takes the first bracketed pair printed alone after " = " as the Hooke solution.
    Matcher m = Pattern.compile("\n = \\[(\\S+), (\\S+)\\]\n").matcher(out);
    assertTrue(m.find());
    double[] x = {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    // Index 1 is criterion 2, the operating cost. Re-evaluating at the printed point must give the
    // least cost within 0.5.
    assertEquals(1624.32, n2.evaluate(new Variables(x))[1], 0.5);
    assertEquals(1624.32, n2.evaluate(((Hybrid)get("hy")).getSolution())[1], 0.5);
    assertTrue(out.contains("** GA evolution output\n#+name: popevolutiontable\n"));
    // Five generations of ten must already beat 8640, the cost with no exchange at all.
    assertTrue(((GA)get("ga")).getPopulation().getBest().get(1) < 8640);
  }
}
