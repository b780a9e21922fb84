package syridor.design.ps;

/**
 * A function of one variable, f(x), with a Newton-Raphson root finder
 * that uses a numerical derivative.
 */
public abstract class Function {

    private static final int MAXITER = 100;
    private static final double TOLERANCE = 1e-10;

    public abstract double f(double x) throws PSException;

    /**
     * Root of f(x) = 0 by Newton-Raphson from x0, with a forward-difference
     * slope. A step is at most half of max(|x|,1), so a positive x (a temperature)
     * stays positive, and a step that does not make |f| smaller is halved, up to 30 times.
     * @exception UndefinedValueException if f or its slope is undefined (NaN, or zero slope)
     * @exception ConvergenceFailure if no step improves f, or after MAXITER iterations
     */
    public double NR_solve(double x0) throws PSException {
        double x = x0;
        double fx = f(x);
        for (int iter = 0; iter < MAXITER; iter++) {
            if (Double.isNaN(fx)) throw new UndefinedValueException("Function undefined at x=" + x);
            if (fx == 0.0) return x;
            // The difference step is relative to |x|, floored at 1e-7 near zero. For x = 300 it is
            // 3e-5.
            double h = 1e-7 * Math.max(Math.abs(x), 1.0);
            double slope = (f(x + h) - fx) / h;
            if (slope == 0.0 || Double.isNaN(slope) || Double.isInfinite(slope))
                throw new UndefinedValueException("Zero or undefined slope at x=" + x + " (f=" + fx + ")");
            // Capping the step at half of max(|x|,1) keeps a positive x positive. For x = 400 and
            // fx/slope = 500 the step becomes 200, giving x = 200 rather than -100.
            double step = fx / slope, limit = 0.5 * Math.max(Math.abs(x), 1.0);
            if (Math.abs(step) > limit) step = Math.copySign(limit, step);
            double xn = x - step, fn = f(xn);
            // The negated test also loops when fn is NaN, so an undefined trial point is halved
            // away, never accepted.
            for (int half = 0; !(Math.abs(fn) < Math.abs(fx)); half++) {
                if (half == 30) {
                    // After 30 halvings the step is 2^-30 of the first. An |f| already below 1e-8
                    // is accepted as a root.
                    if (Math.abs(fx) < 1e-8) return x;
                    throw new ConvergenceFailure("Newton-Raphson cannot improve f=" + fx + " at x=" + x);
                }
                step /= 2.0;
                xn = x - step;
                fn = f(xn);
            }
            x = xn;
            fx = fn;
            // This is a relative step test. At x = 400 it stops once the step is at most 4e-8,
            // after x and fx take the improved point.
            if (Math.abs(step) <= TOLERANCE * Math.max(Math.abs(x), 1.0)) return x;
        }
        throw new ConvergenceFailure("Newton-Raphson did not converge from " + x0 + " in " + MAXITER
                + " iterations: x=" + x + " f=" + fx);
    }
}
