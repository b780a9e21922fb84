package syridor.design.visual;

import syridor.base.Settings;
import syridor.design.ps.HTR;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Class representing a quasi three component heat curve with associated
 * methods for GUI.
 */
public class QT extends JComponent {

  /**
   * Border
   */
  private TitledBorder border;

  /**
   * Whether the stream is cold stream.
   */
  private boolean cold;

  /**
   * Connection
   */
  private QDeltaT.Connection connection;

  /**
   * Default line border
   */
  private Border emptyBorder;

  /**
   * Associated HTR.
   */
  private HTR htr;

  /**
   * Stream ID.
   */
  private int id;

  /**
   * Whether the stream is moved.
   */
  private boolean inMotion = false;

  /**
   * Heat load of the stream
   */
  private double Q;

  /**
   * Whether the connection is selected.
   */
  private boolean selected = false;

  /**
   * Selected line border
   */
  private static final Border selectedLineBorder = BorderFactory
    .createLineBorder(Color.darkGray);

  /**
   * Used for drawing lines.
   */
  private static transient Stroke stroke = null;

  /**
   * Temperatures
   */
  private double Tin, Tout;

  /**
   * Whether this is a trivial stream
   */
  private boolean trivial;

  /**
   * Unselected line border
   */
  private static final Border unselectedLineBorder = BorderFactory
    .createLineBorder(Color.white);

  /**
   * Width for the component.
   */
  private int width;

  /**
   * Height for the component.
   */
  private int height;

  /**
   * Constructor
   * 
   * @param id Stream number
   * @param htr HTR associated
   * @param connection Stream connection
   */
  public QT(int id, HTR htr, QDeltaT.Connection connection) {

    // Identifier
    this.id = id;

    this.connection = connection;

    setOpaque(false);
    setSize(40, 40);

    // Border, initial
    border = BorderFactory.createTitledBorder("?");
    // The border must exist before set(htr), which writes its title and position.
    border.setBorder(unselectedLineBorder);
    setBorder(border);

    // Associated HTR properties
    set(htr);

  }

  /**
   * Prints debugging information about the component.
   */
  public void dump() {
    Settings.output.println("  : " + this + " at (" + getX() + "," + getY()
      + ") - (" + (getX() + getWidth()) + "," + (getY() + getHeight())
      + ") [w=" + getWidth() + " h=" + getHeight() + "]");
  }

  /*
   * Whether this is a cold stream.
   */
  public boolean isCold() {
    return cold;
  }

  /**
   * Whether this is a trivial (added internally) QT.
   */
  public boolean isTrivial() {
    // This is recomputed from the current geometry, a span under 1 px, and replaces the value set
    // from the duty in set().
    if (getX2() - getX1() < 1) trivial = true;
    else trivial = false;
    return trivial;
  }

  /**
   * Gets the connection
   * 
   * @return Connection to HEN
   */
  public QDeltaT.Connection getConnection() {
    return connection;
  }

  /**
   * Gets a full (human-readable) description for this heat curve.
   * 
   * @return A short description of this heat curve.
   */
  public String getDescription() {
    return getLabel() + ": " + Settings.Tformat.format(Tin) + "->"
      + Settings.Tformat.format(Tout) + " K for " + Settings.Qformat.format(Q)
      + " kW";
  }

  /**
   * Gets the heat transfer coefficient
   */
  public final double getHeatTransferCoefficient() {
    return htr.getHeatTransferCoefficient();
  }

  /**
   * Gets the HTR
   */
  final public HTR getHTR() {
    return htr;
  }

  /**
   * Gets the stream ID
   */
  final public int getID() {
    return id;
  }

  /**
   * Gets label
   */
  final public String getLabel() {
    return htr.getName();
  }

  /**
   * Gets the heat load
   */
  final public double getQ() {
    return Q;
  }

  /**
   * Gets temperature at an x location.
   * 
   * @param x X location
   * @return The temperature, K
   */
  public final double getT(int x) {
    // Linear over the drawn span. X1 maps to Tmin and X2 to Tmax. For a 40 px wide component the
    // span is 20 px, so x = X1 + 10 gives the midpoint temperature. When the span is zero the
    // double division gives no finite result.
    double p = ((double) x - getX1()) / (getX2() - getX1());
    return getTmin() + p * (getTmax() - getTmin());
  }

  /**
   * Gets minimum temperature
   */
  public double getTmin() {
    // A cold stream heats from Tin to Tout, while a hot stream cools from Tin to Tout.
    return cold ? Tin : Tout;
  }

  /**
   * Gets maximum temperature
   */
  public double getTmax() {
    return cold ? Tout : Tin;
  }

  /**
   * Gets starting x coordinate.
   */
  public int getX1() {
    // The 10 px insets match the endpoints of the line drawn in paintComponent.
    return getX() + 10;
  }

  /**
   * Gets ending x coordinate.
   */
  public int getX2() {
    return getX() + getWidth() - 10;
  }

  /**
   * Gets y coordinate.
   */
  public int getY(int x) {
    int y = getY() + 10, len = getX2() - getX1();
    // The line rises to the right, so y falls from getY() + height - 10 at X1 to getY() + 10 at
    // X2. For a 40x40 component, x = X1 gives getY() + 30. The integer arithmetic truncates.
    if (len > 0) y += (getHeight() - 20) * (getX2() - x) / len;
    return y;
  }

  /**
   * Whether the stream is optional.
   */
  final public boolean isOptional() {
    return htr.isOptional();
  }

  /**
   * Draws this component.
   */
  public void paintComponent(Graphics g) {

    super.paintComponent(g);

    // Get graphics object
    Graphics2D g2 = (Graphics2D) g;

    // Anti-aliasing
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    // Draw a line
    if (stroke == null) stroke = new BasicStroke(QDeltaT.lineWidth);
    // The stroke is static, so one stroke with the line width at first paint is shared by every
    // QT.
    g2.setStroke(stroke);
    g2.setColor(cold ? Color.blue : Color.red);
    g2.drawLine(10, getHeight() - 10, getWidth() - 10, 10);

    // Inner border, if necessary
    if (selected) {
      g2.setColor(Color.lightGray);
      g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

  }

  /**
   * Sets the underlying HTR values. Also does character of drawing.
   * 
   * @param htr HTR class reference
   */
  public void set(HTR htr) {

    // Copy the HTR elements
    this.htr = htr;
    Q = htr.getDuty();
    Tin = htr.getTin();
    Tout = htr.getTout();

    // Set whether trivial and whether cold
    if (Q > 1e-8) trivial = false;
    else trivial = true;
    cold = htr.isCold();

    // Set border
    border.setTitle(getLabel());
    border.setTitleJustification(TitledBorder.CENTER);
    // Cold stream labels go below and hot stream labels go above.
    if (cold) border.setTitlePosition(TitledBorder.ABOVE_BOTTOM);
    else border.setTitlePosition(TitledBorder.BELOW_TOP);

  }

  /**
   * Sets the stream ID
   * 
   * @param id New ID
   */
  final public void setID(int id) {
    this.id = id;
  }

  public void setInMotion(boolean inMotion) {
    this.inMotion = inMotion;
  }

  public void setSelected(boolean flag) {

    // Update selection flag
    selected = flag;

    // Update border
    if (selected) border.setBorder(selectedLineBorder);
    else border.setBorder(unselectedLineBorder);

    // Repaint
    repaint();

  }

  /**
   * Gets some nice string representation of itself.
   */
  public String toString() {
    return getLabel();
  }

}
