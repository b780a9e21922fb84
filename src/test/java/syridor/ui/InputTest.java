/*
 * Runs the input parser on whole files and single strings. Bad lines are reported with their line
 * number while parsing goes on. Unknown classes skip their block, and end of input closes an open
 * block. Word splitting and expression evaluation are checked too, including their failure values
 * and messages.
 */
package syridor.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import syridor.Run;
import syridor.base.EGO;

public class InputTest
{
  @Test
  public void startRunsAFileAndGoesOnAfterABadLine() throws Exception
  {
    File f = File.createTempFile("start", ".in");
    Files.writeString(f.toPath(), "# globals\nk = 2\nk2 = k*3   # six\n"
                      + "syridor.base.EGO first object\n  echo k2 is \"here now\"\n  nonsense 1 2\nend\n"
                      + "stray\nsyridor.base.EGO second\nend\n");
    String out = Run.capture(() -> Input.main(new String[]{f.getPath()}));
    assertTrue(out.contains("Version and contact information"));
    assertTrue(out.contains("** k2 is here now"));
    assertTrue(out.contains("line 6: Unrecognized command for class ego"));
    assertTrue(out.contains("line 8: Unrecognized line: stray"));
    assertEquals(6.0, Parser.getGlobalVariables().get("k2").get(0), 0);
    // A new parser with empty input still finds objects made by the earlier run, so identifiers
    // persist across parsers.
    Parser p = new Parser(new java.io.StringReader(""), "x");
    assertEquals("first object", ((EGO)p.getIdentifier("first object")).getName());
    assertNotNull(p.getIdentifier("second"));
  }

  @Test
  public void unknownClassSkipsItsBlockAndEndOfFileEndsABlock()
  {
    String out = Run.input("syridor.base.Nothing n\n  print\nend\nsyridor.base.EGO open\n  echo last\n");
    assertTrue(out.contains("line 1: Unable to create object n of class syridor.base.Nothing"));
    assertFalse(out.contains("Unrecognized"));
    assertTrue(out.contains("** last"));
    assertTrue(out.contains("line 5: End of input inside an object definition"));
  }

  @Test
  public void wordsQuotesCommentsAndValues()
  {
    // Quotes keep spaces and # inside a word, "" gives an empty word, and an unquoted # ends the
    // line.
    assertArrayEquals(new String[]{"a", "two words", "", "b#c"}, Parser.split("a \"two words\" \"\" \"b#c\" # rest"));
    Parser p = new Parser(new java.io.StringReader(""), "values");
    String out = Run.capture(() -> {
        assertEquals(7.0, p.evaluate("1+2*3"), 0);
        // 1.9 becomes 1, so integer vectors truncate.
        assertArrayEquals(new int[]{1, 2}, p.integerVectorEvaluate("[1.9,2]"));
        assertTrue(Double.isNaN(p.evaluate("nosuchname")));
        assertEquals(0, p.vectorEvaluate("[1,").size());
      });
    assertTrue(out.contains("values, line 0: Unable to evaluate nosuchname: Undefined variable: nosuchname"));
    assertTrue(out.contains("Unable to evaluate [1,"));
    assertNull(p.createEGO("NoSuchUnitVar"));
  }
}
