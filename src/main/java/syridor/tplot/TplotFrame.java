package syridor.tplot;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * TplotFrame embeds a Tplot renderer in an awt Frame.
 *
 * Use it as
 * TplotFrame tf = new TplotFrame("My Plot", new Tplot());
 * tf.getTplot().draw(...);
 */
public class TplotFrame extends Frame implements Runnable {    
    /**
     * rcsid is our internal version control string.
     */
    private static String rcsid = "$Id: TplotFrame.java 2 2004-04-17 20:20:23Z devuser $";
    /**
     * The Tplot instance which is used to draw on.
     */
    private Tplot tplot;
    private boolean done=false;

    /**
     * Constructor, creates a new TplotFrame based on the given Tplot,
     * sized as per the defaults for this frame.
     * @param title the window title.
     * @param tplot the Tplot instance we work with.
     */
    public TplotFrame(String title,Tplot tplot) {
        // The default size is 300 by 300 pixels.
        this(title,tplot, 300, 300);
    }

    /**
     * Constructor.
     * @param title the string for the window title bar.
     * @param tplot the Tplot to display at frame construction.
     * @param width the window width in pixels.
     * @param height the window height in pixels.
     */
    public TplotFrame(String title,Tplot tplot, int width, int height) {
        super();

        this.tplot=tplot;
        this.setLayout(new BorderLayout());

        // set the window size
        this.setSize(width, height);

        // set the frame title
        this.setTitle(title);

        // add the graphics window
        this.add("Center", tplot);

        // hide the window on the window close action
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent we) {
            }
            public void windowClosing(WindowEvent e) {
                // Closing only hides the frame; it is not disposed and the program keeps running.
                setVisible(false);
            }});

        setVisible(true);

        // The thread is created but never started, so run is not executed by this constructor.
        new Thread(this);
    }

    public void run() {
        // done is never set to true in this class, so once started this loop only ends with the
        // thread.
        while(!done) {
            try{
                Thread.sleep(10);
            } catch (InterruptedException e){};
        }
    }

    public Tplot getTplot() {return tplot;}

    /**
     * commandline test method, can be run with
     * java TplotFrame
     * @param args the command line arguments.
     */
    static public void main(String[] args) {
        // create the Frame instance
        TplotFrame tf = new TplotFrame("Test Frame", new Tplot());
        Tplot tp=tf.getTplot();
        // The plot ranges 0 to 1 on both axes, so the line from (0.1,0.1) to (0.3,0.7) lies inside
        // it.
        tp.init(0,1,0,1);
        tp.move(0.1,0.1);
	    tp.draw(0.3,0.7);
        tp.setVisible(true);
    }
}
