package syridor.design.visual;

import syridor.design.ps.Data;
import syridor.design.ps.DesignError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.PrintWriter;

/**
 * This class represents a match between process streams on both sides
 * of the pinch.
 */
public class ProcessMatch extends QTMatch {
   
    /**
     * Version control string
     */
    public static final String rcsid =
        "$Id: ProcessMatch.java 53 2005-07-28 10:46:35Z ucecesf $";
  
    /**
     * Cold stream entering temperature.
     */
    private double Tcin;
    
    /**
     * Cold stream exiting temperature.
     */
    private double Tcout;
    
    /**
     * Hot stream entering temperature.
     */
    private double Thin;
    
    /**
     * Hot stream exiting temperature.
     */
    private double Thout;
    
    /**
     * Cold stream.
     */
    private QT cold;
    
    /**
     * Hot stream.
     */
    private QT hot;
    
    /**
     * Constructor.
     * params are self explanatory.
     * 
     * @param hot
     * @param Thin
     * @param Thout
     * @param cold
     * @param Tcin
     * @param Tcout
     * @param duty
     */
    public ProcessMatch(QT hot, double Thin, double Thout,
    		QT cold, double Tcin, double Tcout,
    		double duty) {
    	
    	super(duty);
    	
    	this.hot = hot;
    	this.Thin = Thin;
    	this.Thout = Thout;
    	
    	this.cold = cold;
    	this.Tcin = Tcin;
    	this.Tcout = Tcout;
    	
    }
    
    /**
     * Designs the heat exchanger.
     */
    protected void design() throws DesignError {
    	
    	// Design the exchanger
    	
    	hex = Data.getHEX();
    	// The cold stream is given as the process stream and the hot stream as the other stream.
    	hex.setProcessStream(Tcin, Tcout, cold.getHeatTransferCoefficient(),
    			1.0, duty);
    	hex.setOtherStream(Thin, Thout, hot.getHeatTransferCoefficient());
    	
    	hex.design();
    	
       	// Costs
    	costs = hex.evaluate();
       	
    }
    
    /**
     * Draws the component.
     * 
     * @param g Graphics object to draw to
     * @param x X coordinate to draw
     * @param spacing Column spacing
     * @param rowHeight Number of vertical positions
     * @param hotCount Number of hot streams
     * @param coldCount Number of cold streams
     */
    public void draw(HEN hen, Graphics2D g2, int x, int spacing,
         int rowHeight, int hotCount, int coldCount) {

       // Actual hot and cold positions
       int hotPosition = getHot().getID(),
          coldPosition = getCold().getID();
        
       // Draw cold and hot connections (lines)
       g2.setStroke(hen.wideStroke);
       // A wide line in the current colour is drawn first, then a thin green line over it, which
       // gives the connection an edge.
       g2.drawLine(x, hotPosition * rowHeight, x,
           (coldPosition + hotCount) * rowHeight);
       g2.setStroke(hen.stroke);
       g2.setColor(Color.green);
       g2.drawLine(x, hotPosition * rowHeight, x,
           (coldPosition + hotCount) * rowHeight);
           
       // These are positioned above the hot and cold streams
       int r = calculateRadius(spacing, rowHeight);
       drawFilledCircle(g2, Color.white, Color.black,
          x, hotPosition * rowHeight, r);
       // Each end circle is recorded, so a click on either one returns this match.
       hen.recordLocation(this, x, hotPosition * rowHeight, r);
       drawFilledCircle(g2, Color.white, Color.black,
          x, (coldPosition + hotCount) * rowHeight, r);
       hen.recordLocation(this, x, (coldPosition + hotCount) * rowHeight, r);
       
    }
    
    /**
     * Gets the cold stream.
     */
    public QT getCold() {
    	return cold;
    }
    
    /**
     * Gets the hot stream.
     */
    public QT getHot() {
    	return hot;
    }
    
    /**
     * Merges with match. Used when multiple matches were found between
     * same exchangers.
     * 
     * @param match Match with which to merge
     */
    public void merge(QTMatch match) {
       
       if (!(match instanceof ProcessMatch)) {
          throw new IllegalArgumentException("Attempt to merge " + this
             + " with " + match);
       }
       
       ProcessMatch pm = (ProcessMatch) match;
       // The streams are compared by identity, so both matches must refer to the same QT objects.
       if (hot != pm.hot || cold != pm.cold) {
          throw new IllegalArgumentException("Attempt to merge " + this
             + " with " + match);
       }
       
       // The later match is merged into the earlier one. The cold side keeps this match's inlet
       // and takes the other's outlet, while the hot side takes the other's inlet and keeps this
       // outlet. The combined exchanger therefore spans both in counter-current order.
       duty += pm.duty;
       Tcout = pm.Tcout;
       Thin = pm.Thin;
       
    }
    
    /**
     * Prints the component.
     * 
     * @param ptr Where to print
     * @param indent Indent to use for printing
     */
    public void print(PrintWriter ptr, String indent) {
    	
    	ptr.printf("Integrated exchanger from stream %s to stream %s:\n",
    			hot, cold);
    	super.print(ptr, indent);
    	
    }
    
    /**
     * Gets a nice string representation of this object
     */
    public String toString() {
       return duty + " kW (" + hot + " x " + cold + ")";
    }
    
}
