package syridor.design.ps;

import java.util.Vector;

/**
 * The two qualifiers that turn a dependency (a stream left unprocessed) into a recycle: one
 * that makes the stream a feed the unit must take, and one that lets the stream, when it
 * appears again downstream, be recycled back.
 *
 * @see IDP
 */
public class ARBQualifierPair {

    protected MustUseQualifier mustuse;
    protected RecycleQualifier recycle;

    /**
     * @param dependency The stream to recycle.
     * @param quals The qualifiers already in force; the recycle is located after them.
     */
    public ARBQualifierPair(Stream dependency, Vector<Qualifier> quals) {
        // The recycle is located just after the qualifiers in force.
        recycle = new RecycleQualifier(dependency, quals.size());
        // Built from the recycle's stream, so the recycle must be created first.
        mustuse = new MustUseQualifier(recycle.getStream());
    }

    public Qualifier getMustUseQualifier() {
        return mustuse;
    }

    public RecycleQualifier getRecycleQualifier() {
        return recycle;
    }

    public String toString() {
        return mustuse + " / " + recycle;
    }
}
