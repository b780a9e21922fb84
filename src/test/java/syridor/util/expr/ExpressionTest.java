/*
 * Tests expressions over vector variables: multi-line equations with nested if blocks and built-in
 * functions, operator precedence, and which exception each kind of bad input raises.
 */
package syridor.util.expr;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExpressionTest
{
  private static double value(String text, Variables v)
  {
    return new Expression(text).evaluate(v).get(0);
  }

  @Test
  public void equationsWithGlobalsVectorsIfAndFunctions()
  {
    Variables v = syridor.ui.Parser.getGlobalVariables().copy();
    v.set("x", new double[]{1, 4, 9});
    v.set("P", 12);
    // The equation set evaluates to its last assignment, area = Pi. With x = {1,4,9}, s = 6 + 20 -
    // 1 = 25, and c doubles to 200 because P = 12.
    CompiledExpression e = new Equations(new String[]{
        "r = sqrt(x)", "s = sum(r) + max(x, 20) - min(3, x)", "c = 100",
        "if P > 10.2", "  c = c*2", "  if P > 100", "    c = 0", "  endif", "endif",
        "t = abs(-2)*exp(0)*log10(100)*log(exp(1))", "area = Pi*1^2"}).getCompiledExpression();
    assertEquals(Math.PI, e.evaluate(v).get(0), 1e-12);
    assertArrayEquals(new double[]{1, 2, 3}, v.get("r").get(), 0);
    assertEquals(6 + 20 - 1, v.get("s").get(0), 0);
    assertEquals(200, v.get("c").get(0), 0);
    assertEquals(4, v.get("t").get(0), 1e-12);
    assertEquals(Math.PI, v.get("area").get(0), 1e-12);
    // With P = 1 the if block is skipped, so c keeps 100.
    v.set("P", 1);
    e.evaluate(v);
    assertEquals(100, v.get("c").get(0), 0);
    try
      {
        value("y + 1", v);
        fail();
      }
    catch (VariableException ex)
      {
        assertTrue(ex.getMessage().contains("y"));
      }
  }

  @Test
  public void operatorRules()
  {
    Variables v = new Variables();
    // Power binds tighter than unary minus (-(2^2) = -4) and groups right to left (2^(3^2) = 512).
    assertEquals(-4, value("-2^2", v), 0);
    assertEquals(512, value("2^3^2", v), 0);
    assertEquals(7, value("1+2*3", v), 0);
    assertEquals(1, value("3 >= 3 && !(2 == 3) || 0", v), 0);
    assertEquals(0, value("1 < 2 && 2 < 1", v), 0);
    assertEquals(1.5e-3, value("1.5e-3", v), 0);
    assertArrayEquals(new double[]{2, 4}, new Expression("[1, 2]*2").evaluate(v).get(), 0);
    assertEquals(3, new CompiledExpression("a = 1; b = a + 2").evaluate(v).get(0), 0);
  }

  @Test
  public void errors()
  {
    Variables v = new Variables();
    // Errors during evaluation throw ArithmeticException; malformed text fails when constructed,
    // with IllegalArgumentException.
    for (String bad : new String[]{"1/0", "log(0)", "sqrt(-1)", "[1,2]+[1,2,3]"})
      try
        {
          value(bad, v);
          fail(bad);
        }
      catch (ArithmeticException e)
        {
        }
    for (String bad : new String[]{"1 +", "(1", "2x", "foo(1)"})
      try
        {
          new Expression(bad);
          fail(bad);
        }
      catch (IllegalArgumentException e)
        {
        }
    // An if without endif and an endif without if are both rejected.
    for (String[] bad : new String[][]{{"if 1", "a = 1"}, {"endif"}})
      try
        {
          new CompiledExpression(bad);
          fail();
        }
      catch (IllegalArgumentException e)
        {
        }
    try
      {
        // A name starting with a digit is refused with VariableException.
        v.define("1a", "bad name");
        fail();
      }
    catch (VariableException e)
      {
      }
  }
}
