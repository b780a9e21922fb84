package syridor.design.ps;

/**
 * A set of utilities to heat or cool process streams.
 */
public abstract class Utilities extends syridor.base.EGO {

    /**
     * Picks a utility that can take a stream from Tin to Tout.
     * @param kind 0 for a heating utility (the stream is cold), 1 for a cooling utility.
     * @param Tin Stream inlet temperature [K].
     * @param Tout Stream outlet temperature [K].
     * @exception DesignError No utility of the set can.
     */
    public abstract Utility find(int kind, double Tin, double Tout) throws DesignError;
}
