package syridor.design.units;

/**
 * A real unit variable whose n values are spaced evenly on a log scale: min, ..., max, e.g.
 * 1, 3.17, 10.08 and 32 for min 1, max 32 and n 4. Input: <code>LogReal NAME MIN MAX N [VALUE]</code>.
 */
public class LogRealUnitVar extends RealUnitVar {

  public LogRealUnitVar() {
    super();
  }

  public LogRealUnitVar(String name, String desc, int flags, double min, double max, int n) {
    super(name, desc, flags, min, max, n);
  }

  protected double alternative(double fraction) {
    // min and max must be positive and differ. For example, min 1, max 32 and fraction 1/3 give
    // 32^(1/3) = 3.17.
    return min * Math.pow(max / min, fraction);
  }

  protected double fraction(double v) {
    // This is the inverse of alternative: fraction(3.17) is about 1/3 for min 1 and max 32.
    return Math.log(v / min) / Math.log(max / min);
  }

  public String generateSingleLine() {
    return "Log" + super.generateSingleLine();
  }
}
