/*
 * Holds one stream of a unit, usually a feed or a product chosen by its flags. It is given by the
 * name of a stream defined earlier. The stream object itself is referenced, not copied, so setting
 * from another variable makes both refer to the same stream.
 */
package syridor.design.units;

import syridor.design.ps.Stream;
import syridor.ui.Parser;

import java.io.PrintWriter;

/**
 * A stream of a unit: a feed (flag 4) or a product (flag 8).
 * Input: <code>Stream NAME [STREAM]</code>, STREAM a stream defined before.
 */
public class StreamUnitVar extends UnitVar {

  protected Stream value = null;

  public StreamUnitVar() {
    super();
  }

  public StreamUnitVar(String name, String desc, int flags) {
    super(name, desc, flags);
  }

  public Stream get() {
    return value;
  }

  public void set(Stream s) {
    value = s;
  }

  public void set(UnitVar other) {
    set(((StreamUnitVar) other).get());
  }

  public void parseSingleLine(String[] words, Parser parser) {
    // The stream is optional: a line with only a name leaves the value null, to be set later by
    // the design.
    if (words.length == 2 || words.length == 3) {
      name = words[1];
      if (words.length == 3) {
        Object o = parser.getIdentifier(words[2]);
        // If the name does not resolve to a Stream, an error is reported and the previous value is
        // left in place.
        if (o instanceof Stream) set((Stream) o);
        else parser.error(words[2] + " is not a Stream object.");
      }
    } else {
      parser.error("Definition of " + words[0] + " requires: name [stream]");
    }
  }

  public String generateSingleLine() {
    // The stream is written by its name, which parseSingleLine resolves again through the parser.
    return "Stream " + getName() + (value != null ? " " + value.getName() : "");
  }

  public void print(PrintWriter out, String margin) {
    // The usual line comes first, and then the stream's own listing indented two spaces further.
    super.print(out, margin);
    if (value != null) value.print(out, margin + "  ");
  }

  public String toString() {
    return value == null ? "undefined" : value.toString();
  }
}
