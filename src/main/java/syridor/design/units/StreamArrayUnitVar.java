/*
 * Holds a unit's variable-length list of streams, read from stream names that the parser already
 * knows. Copying duplicates the array, so the two variables can be resized or refilled
 * independently while still sharing the Stream objects.
 */
package syridor.design.units;

import syridor.design.ps.Stream;
import syridor.ui.Parser;

/**
 * A set of streams of a unit, e.g. a variable number of products.
 * Input: <code>StreamArray NAME [STREAM...]</code>.
 */
public class StreamArrayUnitVar extends UnitVar {

  protected Stream[] value = null;

  public StreamArrayUnitVar() {
    super();
  }

  public Stream[] getArray() {
    return value;
  }

  public void set(UnitVar other) {
    Stream[] s = ((StreamArrayUnitVar) other).getArray();
    // Cloning the array copies only the references: the same streams are reached from both
    // variables.
    value = s == null ? null : s.clone();
  }

  public void parseSingleLine(String[] words, Parser parser) {
    if (words.length >= 2) {
      name = words[1];
      // A line with a name and no streams leaves the value null rather than an empty array.
      value = words.length > 2 ? new Stream[words.length - 2] : null;
      for (int i = 2; i < words.length; i++) {
        Object o = parser.getIdentifier(words[i]);
        // A name that is not a Stream reports an error and leaves its slot null.
        if (o instanceof Stream) value[i - 2] = (Stream) o;
        else parser.error(words[i] + " is not a Stream object.");
      }
    } else {
      parser.error("Definition of " + words[0] + " requires: name [streams]");
    }
  }

  public String generateSingleLine() {
    StringBuilder sb = new StringBuilder("StreamArray " + getName());
    // A null slot is written as "?", so a line from a failed parse still lists one entry per slot.
    if (value != null) for (Stream s : value) sb.append(" ").append(s == null ? "?" : s.getName());
    return sb.toString();
  }

  public String toString() {
    return value == null ? "undefined" : java.util.Arrays.toString(value);
  }
}
