package syridor.design.ps;

/**
 * Thrown when a function or its slope has no defined value.
 */
public class UndefinedValueException extends PSException {

    /**
     * Carries only the message; the message is the only diagnostic given.
     */
    public UndefinedValueException(String message) {
        super(message);
    }
}
