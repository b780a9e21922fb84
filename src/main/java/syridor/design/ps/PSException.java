package syridor.design.ps;

/**
 * Base of the checked exceptions of the process synthesis package.
 */
public class PSException extends Exception {

    public PSException() {
        super();
    }

    /**
     * Messages in this package name the offending value and object.
     */
    public PSException(String message) {
        super(message);
    }
}
