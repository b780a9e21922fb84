package syridor.design.visual;

import syridor.design.ps.Data;
import syridor.design.ps.DesignError;
import syridor.design.ps.Utility;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.PrintWriter;

/**
 * UtilityMatch represents a stream-to-utility match.
 */
public class UtilityMatch extends QTMatch {
    /**
     * rcsid, Id string for rcs, shows file version and date
     */
    public static final String rcsid = "$Id: UtilityMatch.java 53 2005-07-28 10:46:35Z devuser $";

    /**
     * stream is the stream being used in this match.
     */
    private QT stream;
    /**
     * util is the utility being used in this match.
     */
    private Utility util = null;
    /**
     * Tin is the initial temperature of the stream.
     */
    private double Tin;
    /**
     * Tout is the final temperature of the stream.
     */
    private double Tout;
    
    /**
     * Constructor, requires a QT stream to operate with.
     * @param stream the stream for this match.
     * @param tin the inlet temperature of the stream.
     * @param tout the exit temperature of the stream.
     * @param duty the duty of this match.
     */
    public UtilityMatch(QT stream,double tin,double tout,double duty) {
        super(duty);
        this.stream=stream;
        Tin=tin;
        Tout=tout;
    }

    /**
     * finds a suitable utility and designs a HEX for the duty of
     * this match.
     * @exception DesignError thrown on design problems.
     */
    protected void design() throws DesignError {
        /* if the stream is marked "optional" then it should
           not match any utility.
        */
        if (!stream.isOptional()) { // a non-optional stream.
            // Only a DesignError is caught; the rethrow keeps the message and drops the original
            // stack trace.
            try {
                /* find a utility of the appropriate type that
                   satisfies the stream parameters.  For a cold stream,
                   we want a hot utility, etc...
                   Having chosen the utility, rig up a HEX to use it.
                */
                util = Data.getUtilities().
                    find((stream.isCold() ? 0 : 1),
                         Tin,Tout);
                hex = Data.getHEX();
                
                // duty is the accumulated duty of this match, which merge adds to, so merges must
                // happen before design.
                hex.setProcessStream(Tin,Tout,stream.getHeatTransferCoefficient(),
                                     1.0,duty);
                hex.setOtherStream(util);

                hex.design();
                costs = hex.evaluate();

            } catch (DesignError e) {
                throw new DesignError(e.getMessage());
            }
        } else { // an optional stream.
            // An optional stream gets an all-zero cost vector, one entry per criterion, and util
            // stays null, so printing shows "undefined" and toString shows "?".
            costs = new double[Data.getCriteria().size()];
        }
    }

    /**
     * draw this match in the HEN at location (i,j).
     * @param hen the HEN to draw this match in.
     * @param g the graphics context to draw with.
     * @param x the x coordinate in hen to draw this match at.
     * @param spacing the spacing between matches.
     * @param rowHeight the height of each row.
     * @param hotCount the number of hot streams, whose rows come before the cold ones.
     * @param coldCount the number of cold streams.
     */
    public void draw(HEN hen, Graphics2D g, int x, int spacing, int rowHeight, int hotCount, int coldCount)
    {               
        int row = stream.getID();
        // Cold streams are drawn below the hot ones, so their row is shifted by hotCount.
        if (stream.isCold()) row += hotCount;

        /*
        The radius of the coloured circle is calculated from the
        match size and the spacing between streams.
        */
        int r=calculateRadius(spacing,rowHeight);

        /*
        The colour of the circle represents the utility type,
        and the outlining the line is always black.
        */
        drawFilledCircle(g,stream.isCold()?Color.red:Color.blue,
                             Color.black,x,row*rowHeight,r);
        // The location is recorded with the same centre and radius used for drawing, so
        // hit-testing matches what is shown.
        hen.recordLocation(this, x, row*rowHeight, r);

    }

    /**
     * Accessor for stream.
     * @return QT the stream being used in this match.
     */
    public QT getStream() { return stream; }

    /**
     * Accessor for util.
     * @return Utility the utility being used in this match.
     */
    public Utility getUtility() { return util; }

    /**
     * merge match into this one.  Requires that the match is a
     * UtilityMatch, and uses the same stream.
     * @param match the QTMatch to merge in.
     */
    public void merge(QTMatch match) {
        if (!(match instanceof UtilityMatch)) {
            throw new IllegalArgumentException("Attempt to merge "+this+" with "+match);
        }

        UtilityMatch um = (UtilityMatch)match;
        // Streams are compared by identity, not equality, so only matches built on the same QT
        // instance merge.
        if(stream == um.stream) {
            duty += um.duty;
            // A cold stream takes the other match's outlet temperature and a hot stream its inlet,
            // so the merged match covers both temperature spans.
            if (stream.isCold()) Tout = um.Tout;
            else Tin = um.Tin;
        } else {
            // Both a non-UtilityMatch and a match on a different stream are rejected with the same
            // exception, leaving this match unchanged.
            throw new IllegalArgumentException("Attempt to merge "+this+" with "+match);
        }
    }

    /**
     * printing function.
     * @param out the stream to output to.
     * @param prompt the prompt to put before progress output.
     */
    public void print(PrintWriter out, String prompt) {
        out.printf("Utility exchanger between stream %s and utility %s\n", 
                   stream,(util!=null?util.getName():"undefined"));
        super.print(out,prompt);
    }

    /**
     * printing as a String. Format is 'duty (str x u)' where
     * 'u' is the match utility and 'str' the stream.
     * @return String a string describing this match.
     */
    public String toString() {
        String u_name = (util!=null?util.getName():"?");
        return duty+" kW ("+(stream!=null?stream:"?")+" x "+u_name+")";
    }
}
