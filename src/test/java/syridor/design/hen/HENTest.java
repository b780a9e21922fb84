package syridor.design.hen;

import static org.junit.Assert.*;

import org.junit.Test;

import syridor.Run;

public class HENTest
{
  @Test
  public void streamsFromHtrLinesCriterionAndPrint()
  {
    // Unnamed streams are numbered like print's labels after the named ones of their kind;
    // the block goes on past its htr lines (criterion, print and the errors are its own).
    String out = Run.input("syridor.design.hen.HEN p\n htr C1 heat 360 440 240 0.5\n"
                           + " htr heat 300 340 100 0.5\n htr cool 400 320 160 0.5\n criterion 2\n print\n"
                           + " criterion 3\n criterion 0\nend\n");
    assertTrue(out.contains("- C1 :: C1: cold stream from 360.0 to 440.0 K, 240.0 kW"));
    assertTrue(out.contains("- C2 :: C2: cold stream from 300.0 to 340.0 K, 100.0 kW"));
    assertTrue(out.contains("- H1 :: H1: hot stream from 400.0 to 320.0 K, 160.0 kW"));
    // Criteria are numbered from 1 (capital, operating): 2 is the last, 3 and 0 are refused.
    assertTrue(out.contains(" Optimizing using criterion 2\n"));
    // With limit -1, split keeps trailing empty pieces, so pieces minus one counts every
    // occurrence: one each for criterion 3 and criterion 0.
    assertEquals(2, out.split("Criterion value must be between 1 and 2", -1).length - 1);
    assertFalse(out.contains("Unrecognized command"));

    // The streams of HEN.Test are named by kind letter and inlet-outlet temperatures, and each
    // must appear after its label.
    out = Run.capture(() -> HEN.Test.main(new String[0]));
    for (String s : new String[] {"C1 :: C402.6-403.2", "H1 :: H368.6-368.1", "C2 :: C377.4-377.7",
                                  "H2 :: H339.1-336.8", "C3 :: C408.4-414.8", "H3 :: H374.7-368.1",
                                  "C4 :: C359.2-359.3", "H4 :: H328.6-314.4"})
      assertTrue(s, out.contains("- " + s + ": "));
  }
}
