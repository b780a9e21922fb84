package syridor.design.ps;

/**
 * A design that cannot be made: a unit, heat exchanger or heat exchanger network whose
 * design fails, so that its economic model does not apply.
 */
public class DesignError extends PSException {

    /**
     * Thrown, among other places, by DiscreteUtilities.find when no utility fits.
     */
    public DesignError(String message) {
        super(message);
    }
}
