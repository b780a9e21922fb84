package syridor.design.ps;

import syridor.base.EGO;

/**
 * A process stream. Its key identifies its discretised contents; the key
 * is cached and rebuilt by generateKey once encoded is cleared.
 */
public abstract class Stream extends EGO {

    protected boolean encoded = false;   // Is key valid?
    protected String key = null;

    public Stream() {
        super();
        type = "stream";
    }

    public String getKey() {
        // Any change to the contents must clear encoded, or the previous key is returned.
        if (!encoded) generateKey();
        return key;
    }

    /** Builds key from the contents and sets encoded. */
    protected abstract void generateKey();

    public abstract Composition getComposition();

    /** Rounds the contents to whole discretisation units. */
    public abstract void mapToDiscrete();

    public String toString() {
        // Printing a stream rebuilds its key if it is not valid.
        return getKey();
    }
}
