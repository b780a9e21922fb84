package syridor.design.ps;

/**
 * A set of qualifiers to deal with the set of recycles available for this
 * process. These are complex qualifiers, because they leave a lot of
 * information passing through in the system. You can say that they are
 * substantially more complex than their parent <code>Qualifier</code>. With
 * these Qualifier objects we need:
 * <p>
 * <ul>
 * <li>the stream being recycled,
 * <li>the location of the stream, and the model of the stream
 * itself (of course),
 * </ul>
 * and those are also the fields of this beast. This however seems to be fine,
 * since some extra information is needed anyways.
 * </p>
 *
 * @see Stream
 *
 */
public class RecycleQualifier extends Qualifier {

    /**
     * Due to the nature of the Stream class, we're going to allow for
     * interchangeability of thenames given to the streams between two matches
     * for the cost. Therefore, each stream is identified by its location in the
     * list of Streams defined for the whole process.
     * 
     *
     */
    private int location;

    /**
     * The actual recycle stream.
     * 
     *
     */
    private Stream stream;

    /**
     * Constructor for a qualifier. It simply copies the stream for later use.
     * 
     * @param s
     *            The stream to be copied in.
     * @param i
     *            The location in the list of streams of the cost for this
     *            stream.
     * 
     *
     */
    public RecycleQualifier(Stream s, int i) {
        // super() assigns the id and adds this object to Qualifier.allQualifiers.
        super();

        // Keeps its own clone of s rather than s itself. A null s throws NullPointerException.
        stream = (Stream) s.clone();
        // location is not range-checked.
        location = i;
    }

    /**
     * Get the location ID of this stream in the stored cost definitions.
     * 
     * @return The value of location ID.
     * 
     *
     */
    public int getLocationID() {
        return (location);
    }

    /**
     * Get the cloned stream out of this object.
     * 
     * @return The stream that comes stored in this object. DO NOT ATTEMPT TO
     *         MODIFY!!!
     * 
     *
     */
    public Stream getStream() {
        // Returns the stored clone itself, so changes made through it alter this qualifier.
        return stream;
    }

    /**
     * A short description of what's going on in here (for debugging?) Tells you
     * the stream, that's all.
     * 
     * @return "Recycle" followed by the stream.
     * 
     *
     */
    public String toString() {
        // Replaces the id-based text, so dumpQualifiers and exception messages show the stream.
        return ("Recycle " + stream);
    }
}
