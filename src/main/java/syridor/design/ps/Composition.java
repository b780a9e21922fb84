package syridor.design.ps;

/**
 * A composition: components with their amounts.
 */
public interface Composition {

    /** Adds the given composition into this one. */
    void combine(Composition c) throws PSException;

    /** The letters of the components present, e.g. AC. */
    String getTerseEncoding();
}
