package syridor.util.opt;

import syridor.base.EGO;

/**
 * Test objective: reals in [-2,2], integers in [0,10] (commands reals N,
 * integers N); criterion 1 = sum (x-1)^2 + sum (y-3)^2, criterion 2 =
 * sum (x+1)^2 + sum (y-8)^2; infeasible where x0+x1 > 3.5.  Like QDeltaT's panel, it cannot be cloned.
 */
public class Bowl extends EGO implements ObjectiveFunction
{
  /**
   * Two reals and no integers unless set.
   */
  private int nx = 2, ny = 0;
  private Variables last;

  public void setReals(int n) { nx = n; }
  public void setIntegers(int n) { ny = n; }

  public double[] evaluate(Variables v) throws Infeasibility
  {
    // The point is kept before the feasibility check, so an infeasible point also becomes the
    // current point.
    last = v.copy();
    // The constraint applies only with at least two reals.
    if (nx > 1 && v.x[0]+v.x[1] > 3.5)
      throw new Infeasibility("x0+x1 > 3.5");
    double[] c = new double[2];
    for (int i = 0; i < nx; i++)
      {
        c[0] += (v.x[i]-1)*(v.x[i]-1);
        c[1] += (v.x[i]+1)*(v.x[i]+1);
      }
    for (int i = 0; i < ny; i++)
      {
        c[0] += (v.y[i]-3)*(v.y[i]-3);
        c[1] += (v.y[i]-8)*(v.y[i]-8);
      }
    return c;
  }

  private Variables bounds(double x, int y)
  {
    double[] vx = new double[nx];
    int[] vy = new int[ny];
    java.util.Arrays.fill(vx, x);
    java.util.Arrays.fill(vy, y);
    // A count of 0 gives null instead of an empty array.
    return new Variables(nx > 0 ? vx : null, ny > 0 ? vy : null);
  }

  public Variables getLowerBounds() { return bounds(-2, 0); }
  public Variables getUpperBounds() { return bounds(2, 10); }
  public Variables getCurrentPoint() { return last; }
  public int getNF() { return 2; }
  /**
   * Throws, so an optimiser that clones its objective cannot be used with Bowl.
   */
  public Object clone() { throw new IllegalArgumentException("Bowl is not cloned"); }
}
