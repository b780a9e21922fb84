package syridor.design.ps;

/**
 * A secondary feed stream: a unit that takes it is designed on its feed and this stream
 * together (each one adds a slot to the unit's feed array).
 *
 * @see QualifiedSolution#designUnit(Stream)
 */
public class FeedQualifier extends Qualifier {

    /**
     * Held as given. This class makes no copy.
     */
    protected Stream stream;

    public FeedQualifier(Stream s) {
        super();
        stream = s;
    }

    public Stream getStream() {
        return stream;
    }

    public String toString() {
        return "Feed " + stream;
    }
}
