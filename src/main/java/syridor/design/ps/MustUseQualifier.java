package syridor.design.ps;

/**
 * A secondary feed stream that the solutions of a {@link MustUseProblem} must take: a stream
 * recycled from downstream, to be given back there.
 *
 * @see ARBQualifierPair
 */
public class MustUseQualifier extends FeedQualifier {

    public MustUseQualifier(Stream s) {
        // The stream is held by FeedQualifier and is given back by getStream.
        super(s);
    }

    public String toString() {
        return "Must use " + stream;
    }
}
