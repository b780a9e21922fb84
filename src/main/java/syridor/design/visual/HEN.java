package syridor.design.visual;

import syridor.base.Settings;
import syridor.design.ps.Data;
import syridor.design.ps.DesignError;
import syridor.util.DoubleArray;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * This HEN component represents the HEN in abstract form for the GRPS
 * interface.
 * 
 */

public class HEN extends JComponent {

  /**
   * Version control string
   */
  public static final String rcsid =
    "$Id: HEN.java 2 2004-04-17 20:20:23Z ucecesf $";

  /**
   * Border for drawing
   */
  public static final int BORDER = 10;

  /**
   * Cold streams
   */
  private QT[] coldStreams;

  /**
   * Costs for the current design
   */
  private DoubleArray costs = null;

  /**
   * Height for drawing
   */
  private static final int HEIGHT = 200;

  /**
   * Height per each row
   */
  private int rowHeight;

  /**
   * Hot streams
   */
  private QT[] hotStreams;

  /**
   * Label width
   */
  private static final int LABEL_WIDTH = 20;

  /**
   * Locations of the matches
   */
  private List<Location> locations = null;

  /**
   * List of matches
   */
  private List matches;

  /**
   * Number of cold streams
   */
  private int coldCount = 0;

  /**
   * Number of hot streams
   */
  private int hotCount = 0;

  /**
   * Stroke for drawing thin lines
   */
  transient Stroke stroke = null;

  /**
   * Stroke for drawing wide lines
   */
  transient Stroke wideStroke = null;

  /**
   * Width for drawing
   */
  private static final int WIDTH = 200;

  /**
   * Constructor
   */
  public HEN() {

    //
    // Superclass constructor
    super();

    //
    // No layout manager
    setLayout(null);

    // Set size
    Dimension sizeThis = getPreferredSize();
    setSize(sizeThis);

    // Register to returns matches on mouse clicks
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        QTMatch m = findMatch(e.getX(), e.getY());
        // Clicks hit only the locations recorded by the most recent paint.
        if (m != null) m.print(Settings.output, "");
      }
      public void mouseEntered(MouseEvent e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      public void mouseExited(MouseEvent e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    });

  }

  /**
   * Draws the matches, consecutive utility matches sharing a column.
   * 
   * @param spacing Horizontal spacing between the matches
   */
  private void drawMatches(Graphics2D g2, int spacing) {

    int col = -1; // Current column number
    locations = null; // Reset the locations
    boolean misc = false; // Last was a miscellaneous utility match

    for (Iterator it = matches.iterator(); it.hasNext();) {

      // Get the current match
      QTMatch match = (QTMatch) it.next();

      // Update column if necessary
      if (!misc || !(match instanceof UtilityMatch)) col++;

      // Draw and set the last
      match.draw(this, g2, BORDER + col * spacing, spacing, rowHeight,
        hotCount, coldCount);
      misc = match instanceof UtilityMatch;

    }

  }

  /**
   * Draws a stream line.
   * 
   * @param g2 The graphics object do draw to
   * @param length Drawing length
   * @param i Stream number
   * @param qt QT Component to draw
   */
  private final void drawStream(Graphics2D g2, int length, int i, QT qt) {

    // Vertical position
    int y = (i + 1) * rowHeight;

    // Colour
    if (qt.isCold()) g2.setColor(Color.blue);
    else g2.setColor(Color.red);

    // Drawing strokes, if necessary
    if (stroke == null) stroke = new BasicStroke(QDeltaT.lineWidth);
    // The strokes are created lazily on the first stream drawn and kept for later paints.
    if (wideStroke == null) wideStroke = new BasicStroke(1.5f
      * QDeltaT.lineWidth);

    // Draw a line
    g2.setStroke(stroke);
    g2.drawLine(BORDER, y, BORDER + length, y);
    // The label sits at x = 180, just below the line.
    g2.drawString(qt.toString(), WIDTH - LABEL_WIDTH, y + rowHeight / 3);

  }

  /**
   * Draws the streams.
   * 
   * @param g2 The graphics object do draw to
   */
  private final void drawStreams(Graphics2D g2, int length) {
    // Hot streams take rows 1..hotCount and cold streams follow below them. ProcessMatch.draw
    // relies on this by placing a stream with ID k at k * rowHeight if hot and at (k + hotCount) *
    // rowHeight if cold.
    for (int i = 0; i < hotCount; i++) {
      drawStream(g2, length, i, hotStreams[i]);
    }
    for (int i = 0; i < coldCount; i++) {
      drawStream(g2, length, hotCount + i, coldStreams[i]);
    }
  }

  /**
   * Draws the matches
   * 
   * @param g2 The graphics object to draw to
   * @param spacing Horizontal spacing between the matches
   * @param draw Whether we should draw
   * @return The number of columns used
   */
  private final int drawMatches(Graphics2D g2, int spacing, boolean draw) {

    //
    // Arrays with matches not yet drawn
    // Also records which exchangers have been drawn in this column.

    // Hot side utilities
    boolean[] hotUtil = new boolean[hotCount];
    for (int i = 0; i < hotCount; i++) {
      hotUtil[i] = false;
    }

    // Cold utilities
    UtilityMatch[] coldUtil = new UtilityMatch[coldCount];
    for (int i = 0; i < coldCount; i++) {
      coldUtil[i] = null;
    }

    //
    // Go through the list of matches

    locations = null; // Reset locations
    boolean utilCol = false; // Utility column opened since the last process match
    int col = 0; // Current column number

    // Before the first setMatches there are no matches, and only the streams are drawn.
    for (Iterator it = (matches == null ? new ArrayList() : matches).iterator(); it.hasNext();) {

      // Get the current match
      QTMatch match = (QTMatch) it.next();

      //
      // Switch based on the type of exchanger
      // It is assumes that the hot side is downstream of the match (will be
      // drawn last), and the cold side above it (will be drawn first)

      if (match instanceof UtilityMatch) {

        UtilityMatch utilityMatch = (UtilityMatch) match;
        QT stream = utilityMatch.getStream();
        int id = stream.getID();

        if (stream.isCold()) {
          // Only one pending cold utility is held per stream.
          if (coldUtil[id - 1] != null) {
            // It should not happen that cold streams in matches are in a row
            System.err
              .println("Two cold stream utility exchangers in a row... should not happen");
            col++;
          }
          else coldUtil[id - 1] = utilityMatch;
        }
        else {

          if (hotUtil[id - 1]) {
            if (!utilCol) {
              col++; // We need new column
              utilCol = true;
            }
            if (draw) utilityMatch.draw(this, g2, BORDER + col * spacing,
              spacing, rowHeight, hotCount, coldCount);
          }
          else {
            // First match on this hot stream goes to the leftmost position
            hotUtil[id - 1] = true;
            if (draw) utilityMatch.draw(this, g2, BORDER, spacing, rowHeight,
              hotCount, coldCount);
          }
        }
      }
      else {

        ProcessMatch processMatch = (ProcessMatch) match;

        //
        // Draw the utility on that side, if necessary

        QT cold = processMatch.getCold();
        QT hot = processMatch.getHot();

        // Stream IDs are 1-based within their own hot or cold group and index these arrays
        // directly.
        if (coldUtil[cold.getID() - 1] != null) {

          if (!utilCol) {
            col++; // We need new column
          }

          if (draw) coldUtil[cold.getID() - 1].draw(this, g2, BORDER + col
            * spacing, spacing, rowHeight, hotCount, coldCount);

          coldUtil[cold.getID() - 1] = null;

        }

        // Hot side now can have non-utility match
        hotUtil[hot.getID() - 1] = true;

        //
        // Draw the process match

        col++; // Always need a new column
        utilCol = false;
        if (draw) processMatch.draw(this, g2, BORDER + col * spacing, spacing,
          rowHeight, hotCount, coldCount);

      }

    }

    //
    // Any remaining cold utilities to draw

    if (draw) {

      col++;
      int x = BORDER + col * spacing;

      for (int i = 0; i < coldCount; i++) {
        if (coldUtil[i] != null) coldUtil[i].draw(this, g2, x, spacing,
          rowHeight, hotCount, coldCount);
      }

    }
    else col++;

    return col;

  }

  /**
   * Finds the match.
   * 
   * @param x X coordinate of the mouse click
   * @param y Y coordinate of the mouse click
   * @return Match or null if not found
   */
  private final QTMatch findMatch(int x, int y) {

    QTMatch match = null;

    // Search
    if (locations != null) {
      // The first recorded location containing the point wins. It returns null before the first
      // paint.
      Iterator it = locations.iterator();
      while (it.hasNext() && match == null) {
        Location loc = (Location) it.next();
        if (loc.isIn(x, y)) match = loc.getMatch();
      }
    }

    return match;

  }

  /**
   * Gets the costs of the design. These are recalculated, if necessary
   * 
   * @return Costs array
   * @exception DesignError Incomplete design or physical error
   */
  public DoubleArray getCosts() throws DesignError {

    if (costs == null) {

      try {
        costs = new DoubleArray(Data.getCriteria().size());
        if (matches != null) {
          for (Iterator it = matches.iterator(); it.hasNext();) {
            QTMatch match = (QTMatch) it.next();
            Data.getCriteria().doOps(costs, match.getCosts());
          }
        }
      }
      catch (DesignError e) {
        costs = null; // So that they are recalculated next time
        throw e;
      }

    }

    return costs;

  }

  /**
   * Returns the preferred size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(WIDTH, HEIGHT);
  }

  /**
   * Draws the compnent.
   * 
   * @param g The graphics object to draw to.
   */
  public void paintComponent(Graphics g) {

    // Drawing object
    Graphics2D g2 = (Graphics2D) g;

    // Anti-aliasing
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    // Count the columns without drawing
    int cols = drawMatches(null, 0, false);

    // Spacing in the drawing
    int spacing = cols <= 1 ? WIDTH - LABEL_WIDTH - 2 * BORDER : (WIDTH
      - LABEL_WIDTH - 2 * BORDER)
      / cols;

    // Draw streams and matches
    drawStreams(g2, spacing * cols);
    drawMatches(g2, spacing, true);

  }

  /**
   * Prints output in human readable form.
   * 
   * @param ptr Where to print things
   * @param indent Indent to use
   */
  public void print(PrintWriter ptr, String indent) {

    int i = 0;

    ptr.printf("%s Heat exchange network design information\n", indent);

    if (matches != null) {

      // Header
      ptr.printf("| %3s | %4s | %8s | %10s | %10s |\n", "Id", "", "",
        "Duty (kW)", "Cost");

      // All matches
      double totCosts = 0, totDuty = 0;
      for (Iterator it = matches.iterator(); it.hasNext();) {

        QTMatch match = (QTMatch) it.next();

        String s1 = "?", s2 = "?";
        if (match instanceof UtilityMatch) {
          UtilityMatch um = (UtilityMatch) match;
          s1 = um.getStream().toString();
          s2 = um.getUtility() == null ? "?" : um.getUtility().getName();
        }
        else if (match instanceof ProcessMatch) {
          ProcessMatch pm = (ProcessMatch) match;
          s1 = pm.getHot().toString();
          s2 = pm.getCold().toString();
        }

        // A match whose design fails is listed with zero cost and adds nothing to the total.
        double costs = 0;
        try {
          costs = match.getCosts()[0];
        }
        catch (DesignError e) {
        }
        Object[] args = new Object[5];
        args[0] = ++i;
        args[1] = s1;
        args[2] = s2;
        args[3] = match.getDuty();
        args[4] = costs;
        ptr.printf("| %3d | %4s | %8s | %10.2f | %10g |\n", args);
        totDuty += match.getDuty();
        totCosts += costs;

      }

      // Ends the table
      ptr.printf("| %3s | %4s | %8s | %10.2f | %10g |\n", "", "", "",
        Double.valueOf(totDuty), Double.valueOf(totCosts));

      //
      // Print the data for the individual matches

      i = 0;
      for (Iterator it = matches.iterator(); it.hasNext();) {
        QTMatch match = (QTMatch) it.next();
        Object[] args = new Object[3];
        args[0] = indent + "*";
        args[1] = Integer.valueOf(++i);
        args[2] = match;
        ptr.printf("%s %d. Exchange %s \n", args);
        match.print(ptr, indent + "*");
      }

    }

    // Total costs
    try {
      ptr.print(indent + "Total HEN costs: ");
      double[] c = getCosts().get();
      for (int j = 0; j < c.length; j++) {
        ptr.print(c[j] + " ");
      }
      ptr.println();
    }
    catch (DesignError e) {
      ptr.println("Error evaluating costs: " + e.getMessage());
    }

  }

  /**
   * Records the location of the exchanger
   * 
   * @param x The X coordinate
   * @param y The Y coordinate
   * @param r The number of pixels away from the centre that still corresponds
   *          to the location
   * @param match The exchanger at this location
   */
  public final void recordLocation(QTMatch match, int x, int y, int r) {
    // Called from the match draw methods during the drawing pass of drawMatches.
    if (locations == null) locations = new ArrayList<Location>();
    locations.add(new Location(match, x, y, r));
  }

  /**
   * Sets the matches for this HEN. Consecutive matches between the same
   * streams are merged and removed from the list.
   * 
   * @param matches List with the new matches
   */
  public void setMatches(List matches) {

    costs = null; // Reset costs

    //
    // Arrays with the last match on each stream

    // Hot streams
    QTMatch[] lastHot = new QTMatch[hotCount];

    // Cold streams
    QTMatch[] lastCold = new QTMatch[coldCount];

    //
    // Go through the list of matches

    for (Iterator it = matches.iterator(); it.hasNext();) {

      // Get the current match
      QTMatch match = (QTMatch) it.next();

      //
      // Switch based on the type of exchanger
      // It is assumes that the hot side is downstream of the match (will be
      // drawn last), and the cold side above it (will be drawn first)

      if (match instanceof ProcessMatch) {

        ProcessMatch procMatch = (ProcessMatch) match;

        //
        // Find the data about neighbour matches, if any

        int iH = procMatch.getHot().getID() - 1;
        int iC = procMatch.getCold().getID() - 1;
        boolean merged = false;

        // A process match is merged only when the last match on its hot stream and the last on its
        // cold stream are both process matches between this same pair, with nothing in between on
        // either stream. The later match is folded into the earlier one.
        if (lastHot[iH] != null && lastHot[iH] instanceof ProcessMatch
          && lastCold[iC] != null && lastCold[iC] instanceof ProcessMatch
          && ((ProcessMatch) lastHot[iH]).getCold() == procMatch.getCold()
          && ((ProcessMatch) lastCold[iC]).getHot() == procMatch.getHot()) {

          //
          // Merged match

          lastHot[iH].merge(match); // Merge data
          merged = true;
          it.remove(); // Remove this from the list
        }

        //
        // If not merged, assign

        if (!merged) {
          // Both streams now record this match as their latest.
          lastHot[iH] = lastCold[iC] = match;
        }

      }
      else if (match instanceof UtilityMatch) {

        UtilityMatch utilityMatch = (UtilityMatch) match;
        QT stream = utilityMatch.getStream();
        int id = stream.getID() - 1;

        // Get the previous one
        QTMatch prev = (stream.isCold() ? lastCold[id]
          : lastHot[id]);

        boolean merged = true;

        // A utility match is folded into the previous match on the same stream only when that
        // match was also a utility.
        if (prev != null && prev instanceof UtilityMatch) {
          prev.merge(utilityMatch); // Merge the two
          it.remove();
        }
        else merged = false;

        // Merging did not take place
        if (!merged) {
          if (stream.isCold()) lastCold[id] = utilityMatch;
          else lastHot[id] = utilityMatch;
        }

      }
      else throw new IllegalArgumentException("A match is neither process"
        + " nor utility");

    }

    // Remember this, merged, so that painting sees only finished lists
    this.matches = matches;
    repaint();

  }

  /**
   * Sets the streams
   * 
   * @param qt Array of stream components
   */
  public void setStreams(QT[] qt) {

    // A null array keeps the previous streams and counts.
    if (qt != null) {

      int n = qt.length; // Number of streams

      //
      // Split into cold and hot streams

      List coldList = new ArrayList();
      List hotList = new ArrayList();

      for (int i = 0; i < n; i++) {
        if (qt[i].isCold()) coldList.add(qt[i]);
        else hotList.add(qt[i]);
      }

      // Convert them to arrays
      coldStreams = (QT[]) coldList.toArray(new QT[0]);
      hotStreams = (QT[]) hotList.toArray(new QT[0]);

      // Number of each
      coldCount = coldStreams.length;
      hotCount = hotStreams.length;

      // Drawing parameters
      rowHeight = HEIGHT / (coldCount + hotCount + 2); // These are rows

    }

    repaint();

  }

  /**
   * A class for storing locations of exchangers.
   */
  private class Location {

    /**
     * The match
     */
    private QTMatch match;

    /**
     * The coordinates
     */
    private int x, y, r;

    /**
     * Constructor
     * 
     * @param match Match
     * @param x X coordinate
     * @param y Y coordinate
     * @param r Radius around the centre
     */
    public Location(QTMatch match, int x, int y, int r) {
      this.match = match;
      this.x = x;
      this.y = y;
      this.r = r;
    }

    /**
     * Gets the match at the location.
     * 
     * @return The match
     */
    public final QTMatch getMatch() {
      return match;
    }

    /**
     * Checks if a certain location is associated with the match.
     * 
     * @param x3 X coordinate
     * @param y3 Y coordinate
     * @return Whether the location is at the match
     */
    public final boolean isIn(int x3, int y3) {
      // The hit area is a square of half-width r, not a circle.
      return (x3 >= (x - r) && x3 <= (x + r) && y3 >= (y - r) && y3 <= (y + r));
    }

    /**
     * String representation.
     */
    public String toString() {
      return match + " at (" + x + "," + y + "), r=" + r;
    }

  };

}
