package syridor.design.ps;

/**
 * Thrown when an iterative solver does not converge.
 */
public class ConvergenceFailure extends PSException {

    public ConvergenceFailure(String message) {
        super(message);
    }
}
