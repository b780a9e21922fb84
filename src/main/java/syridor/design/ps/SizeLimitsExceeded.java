package syridor.design.ps;

/**
 * Used for cases where an undeviatable index limit is hit.
 *
 * @see PSException
 *
 */
public class SizeLimitsExceeded extends PSException {

    /**
     * The constructor without parameters. Does nothing.
     * 
     *
     */
    public SizeLimitsExceeded() {
        super();
    }

    /**
     * Standard constructor.
     * 
     * @param s
     *            The detail message.
     * 
     *
     */
    public SizeLimitsExceeded(String s) {
        // Reaction throws this when comps is null or when the comps, stoich and makeups lengths
        // disagree.
        super(s);
    }
}
