package syridor.design.visual;

import syridor.design.ps.DesignError;
import syridor.design.ps.HeatExchanger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * This is a general class for exchanger matches.
 */
public abstract class QTMatch implements Serializable {
  
  /**
   * Version control string
   */
  public static final String rcsid =
    "$Id: QTMatch.java 2 2004-04-17 20:20:23Z ucecesf $";
  
  /**
   * Heat exchanger duty.
   */
  protected double duty;
  
  /**
   * Costs of this matches
   */
  protected double[] costs = null;
  
  /**
   * HeatExchanger design
   */
  protected HeatExchanger hex = null;
  
  /**
   * Constructor method
   */
  public QTMatch(double duty) {
    this.duty = duty;
  }
  
  /**
   * Gets the in-diagram radius of the circle.
   * 
   * @param spacing Horizontal spacing between matches
   * @param rowHeight Vertical height between streams
   * @return The radius to use
   */
  public final int calculateRadius(int spacing, int rowHeight) {
    // A quarter of the smaller cell dimension, at most 10. For example, spacing 40 and rowHeight 28 give a
    // radius of 7.
    int r = Math.min(spacing, rowHeight) / 4;
    if (r > 10) r = 10;
    return r;
  }
  
  /**
   * Designs the heat exchanger.
   * 
   * @exception DesignError Incomplete design or physical error
   */
  protected abstract void design() throws DesignError;
  
  /**
   * Draws the component in the given column
   * @param hen HEN component being drawn
   * @param g2 Graphics object to draw to
   * @param x X coordinate to draw
   * @param spacing Column spacing
   * @param rowHeight Height of each row
   * @param hotCount Number of hot streams
   * @param coldCount Number of cold streams
   */
  public abstract void draw(HEN hen, Graphics2D g2, int x, int spacing,
      int rowHeight, int hotCount, int coldCount);
  
  /**
   * Draws a nice filled circle.
   * 
   * @param g2 Graphics object to draw to
   * @param fillColour Colour to fill with
   * @param lineColour Colour of the border
   * @param x X coordinate
   * @param y Y coordinate
   * @param r Circle radius
   */
  protected void drawFilledCircle(Graphics2D g2, Color fillColour,
     Color lineColour, int x, int y, int r) {
     
     g2.setColor(fillColour);
     Ellipse2D.Double r1 = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
     // The fill comes before the outline so the outline is not covered.
     g2.fill(r1);
     
     g2.setColor(lineColour);
     g2.draw(r1);
     
  }
  
  /**
   * Gets the costs for this exchanger.
   * It calls design() if this was not done previously.
   * 
   * @return The costs array
   * @exception DesignError Incomplete design or physical error
   */
  public double[] getCosts() throws DesignError {
    
    // The design runs on first request and its result is cached. If design throws, costs stays
    // null and the next call tries again.
    if (costs == null) design();
    return costs;
    
  }
  
  /**
   * Gets the duty for this match.
   * 
   * @return Heat exchanger duty
   */
  public double getDuty() {
    return duty;
  }
  
  /**
   * Merges the match into this one. Used when exchangers between same two
   * streams should be merged.
   * 
   * @param match Match to merge with
   * @exception IllegalArgumentException if the match is to merge is not same
   *            type
   */
  public abstract void merge(QTMatch match);
  
  /**
   * Prints the component.
   * 
   * @param ptr Where to print
   * @param indent Indent to use for printing
   */
  public void print(PrintWriter ptr, String indent) {
    
    // Triggers the design if needed. A design failure is printed instead of being thrown.
    try {
      
      // Costs
      if (costs == null) design();
      if (costs != null) {
        ptr.print(": costs: ");
        for (int i = 0; i < costs.length; i++)
          ptr.print(costs[i] + " ");
        ptr.println();
      }
      
      // Heat exchanger
      if (hex != null) hex.print(ptr, indent + "*");
      else ptr.println(": No heat exchanger design available.");
      
    }
    
    catch (DesignError e) {
      ptr.println("Error evaluating match: " + e.getMessage());
    }
    
  }
  
}
