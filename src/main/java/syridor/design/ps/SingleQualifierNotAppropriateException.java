package syridor.design.ps;

/**
 * This exception is raised when a qualifier is not appropriate for a given
 * decision process.
 *
 */
public class SingleQualifierNotAppropriateException extends PSException {

    public static final String rcsid = "$Id: SingleQualifierNotAppropriateException.java 2 2004-04-17 20:20:23Z devuser $";

    /**
     * The inappropriate qualifier that triggered the object. Maybe you can
     * reinforce the commandments of why they were inappropriate.
     * 
     *
     */
    private Qualifier q;

    /**
     * Create me from a qualifier.
     * 
     * @param q
     *            QUALIFIER TO BLAME!!!
     * 
     *
     */
    public SingleQualifierNotAppropriateException(Qualifier q) {
        // The message uses q's toString, and a null q prints as "null".
        super("Inappropriate utility qualifier = " + q);

        // The reference is kept so handlers can get the offending qualifier back.
        this.q = q;
    }

    /**
     * Give the qualifier back to the laughing crown.
     * 
     * @return The qualifier that originated the exception.
     * 
     *
     */
    public Qualifier getQualifier() {
        return (q);
    }
}
