/*
 * Shows heat-transfer requests as boxes on a duty (x) by temperature (y) panel, and turns the
 * boxes' horizontal positions into a heat exchanger network whose costs are displayed and offered
 * as an objective to a simulated annealing optimizer. The requests come from a Flowsheet, a
 * DiscreteFlowsheet or a plain HTR list. view() builds them in a fixed order: a new HEN, then the
 * ResolutionPanel, then a QTPanel, whose construction reads the requests, sizes the axes, places
 * the boxes and builds the first matches, and finally a QTFrame, which creates the CostPanel. The
 * outer fields boxes, Tmin, Tmax, Qtotal and utils are written by QTPanel and read by the other
 * inner classes. optimize and tune work only after view has created qtPanel and boxes. Connection
 * subclasses let up and down key presses step a unit through its design alternatives and then
 * resynchronise the boxes with the new HTRs.
 */
package syridor.design.visual;

import syridor.base.EGO;
import syridor.base.Method;
import syridor.base.Settings;
import syridor.design.ps.Criteria;
import syridor.design.ps.Data;
import syridor.design.ps.Debug;
import syridor.design.ps.DesignError;
import syridor.design.ps.DesignPointUnit;
import syridor.design.ps.DiscreteFlowsheet;
import syridor.design.ps.DiscreteUtilities;
import syridor.design.ps.Flowsheet;
import syridor.design.ps.HTR;
import syridor.design.ps.PSException;
import syridor.design.ps.Utilities;
import syridor.design.units.UnitModel;
import syridor.design.units.UnitVar;
import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.MultiDigitCounter;
import syridor.util.Node;
import syridor.util.RealVector;
import syridor.util.opt.Infeasibility;
import syridor.util.opt.ObjectiveFunction;
import syridor.util.opt.Optimizer;
import syridor.util.opt.SA;
import syridor.util.opt.Variables;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
   Objective function for optimizing designs according to a graphical
   evaluation of the heat exchanger network.  This class provides the
   main frame and container that will hold all other graphical
   objects.
*/

public class QDeltaT extends EGO 
  implements ObjectiveFunction {

  /**
   * Level passed to Debug.println for every diagnostic message printed by this class and its inner
   * classes.
   */
  public static final int debuglevel = 3;

  /**
   * Printed once by the static initializer below.
   */
  private static String version = "2014-06-07 11:47:04";

  public static final String infoText =
    "Syridor [Q x Delta-T] visualisation;  Alex Example.";

  static {
    // Runs once, when the class is loaded, and announces the tool on Settings.output.
    Settings.output.printf
      (": <%s> Q x Delta-T Heat exchanger network design by visualisation and interaction\n",
       version);
  }

  /**
   * One QT per heat-transfer request, in the order the requests were collected. The index into
   * this array is the optimizer's variable index. It stays null until a QTPanel is built, which is
   * why optimize and the bound getters test it.
   */
  private QT[] boxes = null;

  /**
   * Created only in the QTFrame constructor; QTPanel.evaluate() calls setCosts on it, so full
   * evaluations need the frame to exist.
   */
  private CostPanel costPanel;
	
  /**
   * Zero-based index into the cost vectors; the criterion command stores the user's 1-based number
   * minus one.
   */
  private int criterion;

  /**
   * Shared with the panel: doKeyPress swaps in a wait cursor while it handles a key, and
   * mouseEntered reapplies whatever this holds.
   */
  private Cursor cursor =
    Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);

  /**
   * Initial pixel size for new panels. QTPanel copies these when it is constructed, so later
   * height and width commands only affect panels made afterwards, and zoomOut never shrinks below
   * defaultHeight.
   */
  private int defaultHeight = 400;
  private int defaultWidth  = 400;

  /**
   * One of three possible sources. view and evaluate prefer flowsheet, then this, then htrs.
   */
  private DiscreteFlowsheet discreteFlowsheet = null;

  /**
   * Pixel border placed around every box: placeBoxes grows each box's bounds by GAP on every side,
   * and reMapBoxes strips the border before scaling.
   */
  public static final int GAP = 10;

  protected Flowsheet flowsheet = null;

  /**
   * Replaced by a new object on each view(); it receives the boxes as streams and the match list
   * from generateHEN.
   */
  protected HEN hen;

  protected List<HTR> htrs = null;

  /**
   * When true, determineTrange widens the temperature range to cover the discrete utilities, and
   * paintComponent draws each utility as a line.
   */
  private boolean includeUtilities = false;

  protected JTextField infoWindow;

  /**
   * Width of the lines drawn between boxes of one connection; read only when a connection first
   * creates its stroke.
   */
  public static float lineWidth = 2.0f;

  /**
   * Upper cap on Qtotal. The large default leaves the duty axis uncapped until the maxq command
   * sets a value.
   */
  private double maximumQ = 1.0e20;

  /**
   * Fill colour for the polygons that mark process-to-process matches.
   */
  public static final Color PROCESSMATCHCOLOUR = new Color(143,188,143);

  private QTPanel qtPanel;

  private ResolutionPanel resolutionPanel;

  /**
   * Filled by determineTrange, only when utilities are included and are discrete; paintComponent
   * reads it.
   */
  private DiscreteUtilities.DiscreteUtility[] utils = null;

  /**
   * Created lazily by paintComponent and marked transient, so it is rebuilt after deserialisation.
   */
  protected transient Stroke utilStroke = null;

  /**
   * Axis ranges shared by mapT, mapQ and mapX: temperature maps to y between Tmin and Tmax, and
   * duty maps to x from 0 to Qtotal across the panel width.
   */
  private double Tmin, Tmax, Qtotal;

  /**
   * Orders boxes by their left pixel x, i.e. by the order in which they are met along the duty
   * axis; plain subtraction is enough for pixel coordinates.
   */
  protected static final Comparator<QT> XCOMPARATOR =
    new Comparator<QT>() {
      @Override
      public int compare (QT one, QT two) {
	return one.getX() - two.getX();
      }
    };

  /**
   * A single static instance shared by all panels; its right end point must be set immediately
   * before each sort.
   */
  protected static final VerticalComparator verticalComparator =
    new VerticalComparator ();

  public QDeltaT ()
  {
    super();
    // Marks this object as a HEN design tool for the base class.
    type = "hens";
  }

  /**
     Create a Q x Delta-T visualisation tool with the specified
     default size and maximum duty axis range.
  */
  private QDeltaT (String name, int h, int w, double maxq)
  {
    // Used by split to open a child tool with the parent's panel size and duty cap.
    this();
    setName(name);
    defaultHeight = h;
    defaultWidth  = w;
    maximumQ = maxq;
  }


  /**
     Convenience method to allow different implementations of the HEN
     object used to hold the matches.
   */
  public HEN createHEN()
  {
    // Called by view() before the panel is created, because building the panel hands the boxes to
    // the HEN.
    return new HEN ();
  }


  /**
     Convenience method to allow different implementations of the
     panel used to create the display.
  */
  public QTPanel createPanel (DiscreteFlowsheet f)
  {
    return new QTPanel (this, discreteFlowsheet);
  }


  /**
     Convenience method to allow different implementations of the
     panel used to create the display.
  */
  public QTPanel createPanel (Flowsheet f)
  {
    return new QTPanel (this, f);
  }


  /**
     Convenience method to allow different implementations of the
     panel used to create the display.
  */
  public QTPanel createPanel (List<HTR> htrs)
  {
    return new QTPanel (this, htrs);
  }


	/**
	 * Method for optimization.
	 */
	@Override
	public double[] evaluate(Variables p) throws Infeasibility
	{
		// Delegates to the panel, so this needs a prior view(); the optimizer calls it once for
		// each trial point.
		return qtPanel.evaluate(p);
	}

	/**
	 * Method for optimization.
	 */
	@Override
	public final Variables getCurrentPoint()
	{
		return qtPanel.getCurrentPoint();
	}

	/**
	 * Method for optimization.
	 */
	@Override
	public Variables getLowerBounds()
	{
		return qtPanel.getLowerBounds();
	}

	@Override
	public Method[] getMethods()
	{
		// Adds the optimize, tune and view commands to those inherited from the base class.
		return combineMethods
			(super.getMethods(),
			 new Method []
			 {
				 new Method("optimize", 0, 0, true),
				 new Method("tune", 0, 0, true),
				 new Method("view", 0, 0, true)
			 });
	}

	/**
	 * Method for optimization.
	 */
	@Override
	public int getNF()
	{
		// The number of objective values equals the number of criteria defined in Data.
		return qtPanel.getNF();
	}

	/**
	 * Method for optimization.
	 */
	@Override
	public Variables getUpperBounds()
	{
		return qtPanel.getUpperBounds();
	}

	/**
	 * Method for optimization.
	 */
	public void optimize()
		throws 
		syridor.util.opt.Infeasibility,
		syridor.util.opt.Optimizer.ConvergenceException
	{
		try
		{
			// A full run starts the annealing from the current value of the chosen criterion and
			// passes 5000 as the run-length argument, whereas tune passes 500.
			optimize (qtPanel.evaluate()[criterion], 5000);
		}
		catch (Infeasibility i)
		{
			// Only the message of the infeasibility is carried into the rethrown exception.
			throw new Infeasibility (i.getMessage());
		}
	}

	private void optimize (double phi, int n)
		throws 
		syridor.util.opt.Infeasibility,
		syridor.util.opt.Optimizer.ConvergenceException
	{
		// Without a panel there are no boxes and so no variables, and the call does nothing.
		if (boxes != null)
		{
			// The panel itself is the objective, so every trial point moves the real boxes on
			// screen through QTPanel.evaluate(Variables).
			Optimizer o = new SA (qtPanel,
														phi,
														0.95, 10, 100, n);
			// The stored zero-based criterion is converted back to the 1-based number that the
			// criterion command accepts.
			o.setCriterion (criterion+1);
			// The start point is each box's current x, in boxes order, the same vector that
			// getCurrentPoint returns.
			int p[] = new int [boxes.length];
			for (int i = 0; i < p.length; i++)
			{
				p[i] = boxes[i].getX();
			}
			o.initialize (new Variables(p));
			o.solve();
		}
	}

	/**
		 Defines the commands used from the standard input stream.
	*/
	@Override
	protected boolean parseLine (String[] args, Parser p)
	{
		// Set to 1 whenever a command is recognised here, whether or not its argument was
		// accepted; 0 sends the line on to the base class.
		int mode = 0;

		// One-word commands are view and optimize; two-word commands set the criterion, the source
		// or the panel parameters.
		switch (args.length)
		{
		case 1:
			String arg0 = args[0];
			if (arg0.equals("view"))
			{
				mode = 1;
				// view needs at least one of the three sources to have been set.
				if ((flowsheet == null) && (htrs == null) && (discreteFlowsheet == null))
				{
					p.error ("Must define a flowsheet to use first.");
				}
				else
				{
					view ();
				}
			}
			else if (arg0.equals("optimize"))
			{
				mode = 1;
				// optimize needs a panel, which only view creates.
				if (qtPanel == null)
				{
					p.error ("Cannot optimize before creating a graphical display.");
				}
				else
				{
					try
					{
						optimize();
					}
					catch (Infeasibility i)
					{
						p.error ("Error in optimizer: " + i);
					}
					catch (Optimizer.ConvergenceException e)
					{
						p.error ("Error in optimizer: " + e);
					}
				}
			}
			break;
		case 2:
			arg0 = args[0];
			String arg1 = args[1];
			if (arg0.equals("criterion"))
			{
				mode = 1;
				// The user gives a 1-based criterion. It is stored 0-based and checked against the
				// number of criteria; a refused one leaves the previous criterion.
				int c = (int)p.evaluate(arg1) - 1;
				if ((c < 0) || (c >= Data.getCriteria().size()))
				{
					p.error ("Criterion must be between 1 and " + Data.getCriteria().size());
				}
				else
				{
					criterion = c;
				}
			}
			else if (arg0.equals("flowsheet"))
			{
				// A null result is reported as an error and the previous flowsheet is kept.
				Flowsheet f = (Flowsheet)p.get(arg1,"flowsheet");
				if (f != null)
				{
					setFlowsheet (f);
				}
				else
				{
					p.error ("FLOWSHEET command expects a flowsheet object");
				}
				mode = 1;
			}
			else if (arg0.equals("height"))
			{
				// The value is truncated to an int; zero or negative values are refused and the
				// old height is kept.
				int d = (int)p.evaluate (arg1);
				if (d > 0)
				{
					defaultHeight = d;
				}
				else
				{
					p.error ("Height of graphical panel must be positive");
				}
				mode = 1;
			}
			else if (arg0.equals("hen"))
			{
				// The local variable hides the field hen; only the HTR list of the named network
				// is copied into htrs, to be shown by the next view.
				syridor.design.hen.HEN hen = (syridor.design.hen.HEN)p.get(arg1, "hen");
				if (hen != null)
				{
					htrs = hen.getHTRS();
				}
				else
				{
					p.error ("HEN command expects an syridor.design.hen.HEN object");
				}
				mode = 1;
			}
			else if (arg0.equals("maxq"))
			{
				// A positive cap takes effect when the next panel computes Qtotal.
				double maxq = p.evaluate (arg1);
				if (maxq > 0)
				{
					maximumQ = maxq;
				}
				else
				{
					p.error ("MAXQ must be a positive quantity");
				}
				mode = 1;
			}
			else if (arg0.equals("width"))
			{
				// Same rule as height: truncated, and it must be positive.
				int d = (int)p.evaluate (arg1);
				if (d > 0)
				{
					defaultWidth = d;
				}
				else
				{
					p.error ("Width of graphical panel must be positive");
				}
				mode = 1;
			}
			break;
		}


		// If mode == 0, this means that the command was not parsed
		// above, in which case, send it on to the parent class for
		// processing.

		return (mode==0) ? super.parseLine(args, p) : false;
	}

  @Override
	public void print (java.io.PrintWriter pw, String indent)
	{
    // Connections are printed only when a panel exists and the source is a flowsheet or discrete
    // flowsheet; panels built from an HTR list print only the header and the HEN.
    pw.printf ("%s Q x Delta-T visualisation tool\n", indent);
    if (((flowsheet != null) || (discreteFlowsheet != null)) && (qtPanel != null))
    {
      List<Connection> cs = qtPanel.getConnections();
      if (cs != null)
      {
        for (Connection c : cs)
        {
          c.print (pw, indent);
        }
      }
    }
    if (hen != null)
    {
      // The HEN lines get an extra asterisk in their indent, which sets them apart from the
      // connection lines.
      hen.print (pw, indent + "*");
    }
  }


  public final void setDiscreteFlowsheet (DiscreteFlowsheet f)
  {
    // Takes effect only at the next view(), which builds a new panel from this source.
    discreteFlowsheet = f;
  }


  public final void setFlowsheet (Flowsheet f)
  {
    // As with the discrete setter, the running panel keeps its own flowsheet until view() is
    // called again.
    flowsheet = f;
  }


  /**
     Allow the user to tune the solution.
   */
  public void tune ()
  {
    try
    {
      // Tuning starts from one hundredth of the current criterion value and passes 500 as the
      // run-length argument. Failures are only printed, so callers never see them.
      optimize (qtPanel.evaluate()[criterion] / 100.0, 500);
    }
    catch (Infeasibility | Optimizer.ConvergenceException e)
    {
      Settings.output.println ("... Error: tuning failed: " + e.getMessage());
    }
  }

  /**
     Display the Q x Delta-T panel containing the current streams to
     design for and also create an initial heat exchanger network
     aligned as is.
   */
  @Override
  public void view ()
  {
    // Same check as the view command, repeated so that direct calls and split's child tool are
    // covered too.
    if ((flowsheet == null) && (htrs == null) && (discreteFlowsheet == null))
    {
      Settings.output.println
        ("... Error: cannot view QT Panel as no flowsheet or HTRs have been defined.");
      return;
    }

    // A new HEN on every view discards matches from any earlier panel.
    hen = createHEN ();

    // Must exist before the panel is created, because initializeBoxes writes the per-pixel
    // resolutions into it.
    resolutionPanel = new ResolutionPanel();

    // The source is chosen in the same order of preference that evaluate uses.
    if (flowsheet != null)
    {
      qtPanel = createPanel (flowsheet);
    }
    else if (discreteFlowsheet != null)
    {
      qtPanel = createPanel (discreteFlowsheet);
    }
    else
    {
      qtPanel = createPanel (htrs);
    }

    infoWindow = new JTextField (infoText);
    infoWindow.setEditable (false);

    // Initialise the main frame.

    new QTFrame (getName() + " (Q dT HEN)", qtPanel, hen, infoWindow);
  }



  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  /**
     Specialised JPanel object to hold an image displaying the Q x
     Delta-T values of a set of streams.
   */

  protected class QTPanel extends JPanel implements ObjectiveFunction
  {
    /**
     * Index into boxes of the box last pressed or stepped to with n/p. split treats it as the
     * index of the selected box.
     */
    protected int box = 0;
    /**
     * Holds the same QT objects as boxes, but generateHEN and alignBox re-sort it by x, which
     * leaves the boxes order, and so the optimizer variables, untouched.
     */
    protected List<QT>           boxList;
    /**
     * One connection per unit that has HTRs, or one per HTR when the input is a plain list.
     */
    protected List<Connection>   connections = null;
    protected DiscreteFlowsheet  discreteFlowsheet;
    protected Flowsheet          flowsheet;
    /**
     * Current pixel size of the drawing area; zoom doubles or halves it, which also changes the
     * duty per pixel used by mapX.
     */
    protected int height = defaultHeight;
    /**
     * True from a mouse press on a box until release, so drags that start off a box are ignored.
     */
    protected boolean inBox = false;
    private static final int INTERBOX_GAP = 20;
    /**
     * Position of the last left click on a box; split uses mouseX as the split point.
     */
    protected int mouseX, mouseY;
    /**
     * Running counts of cold and hot requests; they give each new QT its id within its own type.
     */
    protected int nc, nh;
    /**
     * A single preallocated instance thrown by findBox on every miss and caught locally by each
     * caller.
     */
    protected NoBoxFoundException noBoxFoundException =
      new NoBoxFoundException ();
    /**
     * Polygons from the latest generateHEN, filled behind the boxes in paintComponent.
     */
    protected List<Polygon> processMatches = null;
    /**
     * The owning tool; split reads its name for the child window title.
     */
    private QDeltaT qdeltat = null;
    /**
     * Reused by findBox for every hit test, which avoids creating a new Rectangle per box.
     */
    protected Rectangle rectangle = new Rectangle ();
    /**
     * The highlighted box that keyboard moves, split and profile act on; null when nothing is
     * selected.
     */
    protected QT selected = null;
    protected int width = defaultWidth;
        
    public QTPanel (QDeltaT qdt, DiscreteFlowsheet f)
    {
      init (qdt);
      setDiscreteFlowsheet (f);
    }

    public QTPanel (QDeltaT qdt, Flowsheet f)
    {
      init (qdt);
      setFlowsheet (f);
    }

    public QTPanel (QDeltaT qdt, List<HTR> h)
    {
      init (qdt);
      setHTRS (h);
    }

    private void addRequest (int id, HTR htr, List<QT> requests,
                             Connection c)
    {
      // The QT is added both to the panel's list and to its connection, so the connection's order
      // follows the order of the unit's HTRs; reInitialize pairs them again by that index.
      QT q = new QT (id, htr, c);
      requests.add (q);
      c.add (q);
    }


    /**
       Force this stream (using mouse-click with shift down) to be
       aligned with the left (using the left button) or right (using
       the right button) edge of the first box that does not overlap
       any existing ones.
    */
    private void alignBox (MouseEvent e)
    {
      try
      {
        // A click that misses every box ends in the outer catch and does nothing.
        int i = findBox (e.getX(), e.getY());
        boolean cold = boxes[i].isCold();
        int side;
        int limit;
        // Right-click moves the box right until its right edge meets the left edge of the next box
        // of the same kind; left-click moves it left until its left edge meets the nearest right
        // edge of a same-kind box before it.
        if (SwingUtilities.isRightMouseButton(e))
        {
          side = 0;
          limit = boxes[i].getX2();
        }
        else
        {
          side = 1;
          limit = boxes[i].getX1();
        }
        // The right-button search stops at the first box to the right, and the left search stops
        // early, so both rely on this order by x.
        Collections.sort (boxList, XCOMPARATOR);
        // Right alignment looks for the smallest left edge beyond limit, starting from the panel
        // width; left alignment looks for the largest right edge below limit, starting from 0.
        int c = (side == 0) ?  width : 0;
        QT pos = null;
        for (QT q : boxList)
        {
          // only consider streams of the same type
          if ((cold && q.isCold()) || (!cold && !q.isCold()))
          {
            if (side != 0)
            {
              if (q.getX2() > c)
              {
                if (q.getX2() < limit)
                {
                  c = q.getX2();
                  pos = q;
                }
                else if (q.getX1() > limit)
                {
                  break;
                }
              }
            }
            else
            {
              if (q.getX1() > limit)
              {
                pos = q;
                c = q.getX1();
                break;
              }
            }
          }
        }
        // With no neighbour in that direction the box stays put.
        if (pos != null)
        {
          int px = boxes[i].getX();
          // Shifting by c minus limit puts the chosen edge exactly on c. Example: a box spanning
          // 100 to 160 with a neighbour starting at 200 has limit 160 and c 200 on a right-click,
          // so it moves 40 pixels and its right edge lands on 200.
          boxes[i].setLocation
            (boxes[i].getX() - (limit - c), boxes[i].getY());
            
          try
          {
            evaluate();
          }
          catch (Infeasibility ifs)
          {
            // return to previous position if infeasible
            boxes[i].setLocation (px, boxes[i].getY());
            infoWindow.setText
              ("Error: " + ifs.getMessage());
          }

          repaint();
        }
      }
      catch (NoBoxFoundException nbfe) {}
    }


    private void changeView (JScrollPane sp, double zf)
    {
      // Keeps the point at the centre of the viewport at the centre after scaling. Example:
      // position (100,50) with extent 200x100 gives centre (200,100); zoom 2 gives centre
      // (400,200) and so position (300,150), with negative results clamped to 0.
      JViewport vp = sp.getViewport();
      Point vpp = vp.getViewPosition();
      Dimension vpd = vp.getExtentSize();
      vpp.x += vpd.width/2;
      vpp.y += vpd.height/2;
      vpp.x  = (int)(zf * vpp.x - vpd.width/2);
      if (vpp.x < 0)
      {
        vpp.x = 0;
      }
      vpp.y  = (int)(zf * vpp.y - vpd.height/2);
      if (vpp.y < 0)
      {
        vpp.y = 0;
      }
      vp.setViewPosition (vpp);
      sp.setViewport(vp);
    }

    @Override
	public Object clone ()
	{
		throw new IllegalArgumentException ("QDeltaT.cloneIO not implemented");
	}


    /**
       Determine min and max temperatures to display so that we can
       plot the streams.
    */
    private void determineTrange ()
    {
      // Sentinel values that any real temperature replaces on the first comparison.
      Tmin =  1e20;
      Tmax = -1e20;

      if (includeUtilities)
      {
        // Utilities count only when they are discrete; then both end temperatures of each widen
        // the range.
        Utilities u = Data.getUtilities ();
        if (u instanceof DiscreteUtilities)
        {
          ArrayList<DiscreteUtilities.DiscreteUtility> utils =
            ((DiscreteUtilities)u).getUtilities();
          for (DiscreteUtilities.DiscreteUtility d : utils)
          {
            double t = d.getTin();
            if (t < Tmin)
            {
              Tmin = t;
            }
            if (t > Tmax)
            {
              Tmax = t;
            }
            t = d.getTout();
            if (t < Tmin)
            {
              Tmin = t;
            }
            if (t > Tmax)
            {
              Tmax = t;
            }
          }
          // Kept in the outer field so paintComponent can draw the utility lines without calling
          // Data again.
          QDeltaT.this.utils =
            utils.toArray(new DiscreteUtilities.DiscreteUtility[0]);
        }
      }

      // Every box widens the range to its own minimum and maximum temperatures.
      for (int i = 0; i < boxes.length; i++)
      {
        if (boxes[i].getTmin() < Tmin)
        {
          Tmin = boxes[i].getTmin();
        }
        if (boxes[i].getTmax() > Tmax)
        {
          Tmax = boxes[i].getTmax();
        }
      }
      // Adds 10% of the span on each side. Example: streams from 330 to 450 give a span of 120 and
      // a padded range of 318 to 462.
      double dT = Tmax - Tmin;
      Tmin -= 0.1*dT;
      Tmax += 0.1*dT;
    }

    private void doKeyPress (KeyEvent e)
    {
      // A wait cursor is shown while the key is handled and the crosshair is restored afterwards.
      QDeltaT.this.cursor =
        Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR);
      setCursor (QDeltaT.this.cursor);

      switch (e.getKeyCode())
      {
      // Left and right arrows shift the selected box by one pixel; up and down step its
      // connection's design alternatives.
      case KeyEvent.VK_LEFT:
        moveBoxHorizontally (-1);
        break;
      case KeyEvent.VK_RIGHT:
        moveBoxHorizontally (1);
        break;
      case KeyEvent.VK_UP:
        moveBoxVertically (1);
        break;
      case KeyEvent.VK_DOWN:
        moveBoxVertically (-1);
        break;
      case KeyEvent.VK_N:
      case KeyEvent.VK_P:
        {
          if (e.getKeyCode() ==  KeyEvent.VK_N)
          {
            selectNextBox (1);
          }
          else
          {
            // Both cases share VK_P, so the typed character tells lowercase p (previous box) from
            // uppercase P.
            if (e.getKeyChar() == 'p')
            {
              selectNextBox (-1);
            }
            else
            {
              // this is really for 'P', i.e. generate profile
              generateProfile();
            }
          }
        }
        break;
      case KeyEvent.VK_Q:
        // Q ends the whole JVM, not just this window.
        System.exit(0);
        break;
      case KeyEvent.VK_S:
        // S/s key pressed.  split steam in specified way.
        split (e.getKeyChar() == 's');
        break;
      default:
        break;
      }

      QDeltaT.this.cursor =
        Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);
      setCursor (QDeltaT.this.cursor);
    }

	/**
	 * Print detailed information.
	 */
	public void dump ()
	{
		// Rebuilds the matches with verbose tracing to Settings.output; it does not refresh the
		// cost panel.
		this.generateHEN (true);
	}

	/**
	 * Evaluate the current design and return the appropriate
	 * criteria.
	 *
	 * @throws Infeasibility if the design is infeasible.
	 */
	public double[] evaluate()
		throws Infeasibility
	{
		// The match list is rebuilt from the current box positions, the cost panel is refreshed,
		// and then a cost vector is assembled: the flowsheet's unit costs or the discrete
		// flowsheet's evaluation, combined with the HEN costs through DoubleArray.add, or the HEN
		// costs alone for an HTR list.
		double result[] = null;
		try
		{
			generateHEN(false);
			costPanel.setCosts();
			result = null;
			if (flowsheet != null)
			{
				DoubleArray tc = new DoubleArray(flowsheet.getUnitCosts());
				tc.add (hen.getCosts());
				result = tc.get();
			}
			else if (discreteFlowsheet != null)
			{
				DoubleArray tc = new DoubleArray(discreteFlowsheet.evaluate().get());
				tc.add (hen.getCosts());
				result = tc.get();
			}
			else
			{
				result = hen.getCosts().get();
			}
		}
		catch (DesignError e)
		{
			// DesignError is converted so that the optimizer and the GUI handlers deal with one
			// exception type; the original message is replaced by a fixed one.
			throw new Infeasibility ("HEN evaluation");
		}

		return result;
	}

	/**
	 * Place the boxes at the given horizontal positions and evaluate
	 * the resulting design.
	 */
	@Override
	public double[] evaluate (Variables v)
		throws Infeasibility
	{
		double result[] = null;
		
		// The variables must be integer pixel positions, one per box in boxes order; each box
		// keeps its y and only x changes.
		int p[] = v.y;
		if (p != null)
		{
			final int n = p.length;
			if (n == boxes.length)
			{
				for (int i = 0; i < n; i++)
				{
					boxes[i].setLocation (p[i], boxes[i].getY());
				}
				// The repaint is only queued, so the screen shows the new positions after the
				// evaluation finishes.
				repaint();
				result = evaluate();
			}
			else
			{
				throw new IllegalArgumentException ("Wrong number of parameters for evaluation, n=" + n);
			}
		}
		else
		{
			throw new IllegalArgumentException ("Evaluate method expects array of integer values, got: " + v);
		}

		return result;
	}

    /**
     * Returns the first box, in boxes order, whose bounds, border included, contain the point;
     * where boxes overlap, the lower index wins.
     */
    private int findBox (int x, int y)
            throws QDeltaT.QTPanel.NoBoxFoundException
    {
      if (boxes == null)
      {
        throw noBoxFoundException;
      }
      final int n = boxes.length;
      for (int i = 0; i < n; i++)
      {
        boxes[i].getBounds (rectangle);
        if (rectangle.contains (x,y))
        {
          return i;
        }
      }
      // else run out so deal with the consequences
      throw noBoxFoundException;
    }


    /**
     * Sweeps the duty axis between consecutive box end points. In each slice the active boxes are
     * sorted top to bottom, i.e. hottest first, since mapT puts higher temperatures higher on
     * screen. Walking down that order, a hot box directly followed by a cold box below it on both
     * sides forms a process match; every other box in the slice gets its own utility match. The
     * duty of each match is the slice width converted by mapX.
     */
    @SuppressWarnings("boxing")
  protected void generateHEN (boolean verbose)
    {
      // first, sort columns in terms of increasing x coordinates
      Collections.sort (boxList, XCOMPARATOR);

      if (verbose)
      {
        Settings.output.println ("Stream order (x-axis sorting): " + boxList);
      }

      // second, create list of all end points and process matches

      Set<Integer> endpoints = new TreeSet<Integer> ();
      for (QT q : boxList)
      {
        if (!q.isTrivial())
        {
          endpoints.add (q.getX1());
          endpoints.add (q.getX2());
        }
      }

      if (verbose)
      {
        Settings.output.println ("End-point list: " + endpoints);
      }

      List<QTMatch> matches = new ArrayList<QTMatch> ();
      List<Polygon> polygons = new ArrayList<Polygon> ();

      Iterator<QT> qti = boxList.iterator ();
      QT q = null;
      if (qti.hasNext())
      {
        q = qti.next();
      }

      List<QT> activeStreams = new ArrayList<QT>();
      // x1 starts at the first end point, so the first pass of the loop handles the slice from the
      // first to the second end point.
      int x0 = 0;
      int x1 = 0;
      Iterator<Integer> ei = endpoints.iterator();
      if (ei.hasNext())
      {
        x1 = ei.next();
      }
      while (ei.hasNext())
      {
        x0 = x1;
        x1 = ei.next();

        if (verbose)
        {
          Settings.output.println ("Analysing interval " + x0 + " to " + x1);
        }

        // Example: a 50-pixel slice on a 400-pixel panel with Qtotal 2250 carries 50*2250/400 =
        // 281.25 of duty.
        double deltaQ = mapX (x1-x0);

        // eliminate those unwanted
        for (Iterator<QT> i = activeStreams.iterator(); i.hasNext();)
        {
          // A box whose right edge is at or before the slice start no longer covers the slice.
          if (i.next().getX2() <= x0)
          {
            i.remove();
          }
        }
        // add additional streams that start here or still to start
        while ((q != null) && (q.getX1() <= x0))
        {
          if (!q.isTrivial ())
          {
            activeStreams.add (q);
          }
          q = qti.hasNext() ? qti.next() : null;
        }

        if (verbose)
        {
          Settings.output.println (": Active list: " + activeStreams);
        }

        // now, vertically sort the streams in the current region
        verticalComparator.setRightEndPoint (x1);
        Collections.sort (activeStreams, verticalComparator);

        if (verbose)
        {
          Settings.output.println
            (": Active list (sorted by Y): " + activeStreams);
        }

        // now create the matches
        QT hotStream = null;
        // Example: active boxes H1 (y 50), C1 (y 80) and H2 (y 120) give a process match H1 with
        // C1, H1 is then released, and H2 is left pending and gets a utility match after the loop.
        for (QT str: activeStreams)
        {
          if (verbose)
          {
            str.dump();
            Settings.output.println
              ("  : " + str + " right hand y coordinate = " + str.getY(x1));
          }

          if (str.isCold())
          {
            // is there a previous hot stream?
            if (hotStream != null)
            {
              // The crossing test is made at both ends of the two boxes' common x range, not only
              // at this slice's ends.
              int left  = Math.max (hotStream.getX1(), str.getX1());
              int right = Math.min (hotStream.getX2(), str.getX2());
              if ((hotStream.getY(left) < str.getY(left)) &&
                  (hotStream.getY(right) < str.getY(right)))
              {
                // Hot temperatures are read from x1 back to x0 and cold ones from x0 to x1, so the
                // two streams run in opposite directions across the slice.
                QTMatch m = new ProcessMatch
                  (hotStream,  hotStream.getT(x1), hotStream.getT(x0),
                   str,       str.getT(x0),       str.getT(x1), deltaQ);
                matches.add (m);

                polygons.add
                  (new Polygon
                   (new int [] {x0, x0, x1, x1},
                    // -1 and +1 to avoid getting within QT rectangle
                    new int [] {str.getY(x0)-1, hotStream.getY(x0)+1,
                                hotStream.getY(x1)+1, str.getY(x1)-1},
                    4));

                if (verbose)
                {
                  Settings.output.println (": Match: " + m);
                }
              }
              else
              {
                if (verbose)
                {
                  Settings.output.println
                    ("  : hot and cold cross: " +
                     hotStream.getY(left) + ">" + str.getY(left) +
                     " or " +
                     hotStream.getY(right) + ">" + str.getY(right));
                  Settings.output.println
                    ("  : over interval (" + left + "," + right + ")");
                }
                // utility matches
                QTMatch m = new UtilityMatch
                  (hotStream, hotStream.getT(x1), hotStream.getT(x0), deltaQ);
                matches.add (m);
                if (verbose)
                {
                  Settings.output.println (": Util: " + m);
                }

                m = new UtilityMatch
                  (str, str.getT(x0), str.getT(x1), deltaQ);
                matches.add (m);
                if (verbose)
                {
                  Settings.output.println (": Util: " + m);
                }
              }
              // A hot box is used by at most one cold box per slice, matched or not.
              hotStream = null;
            }
            else
            {
              QTMatch m = new UtilityMatch
                (str, str.getT(x0), str.getT(x1), deltaQ);
              matches.add (m);
              if (verbose)
              {
                Settings.output.println (": Util: " + m);
              }
            }
          }
          else
          {
            // hot stream
            if (hotStream != null)
            {
              QTMatch m = new UtilityMatch
                (hotStream, hotStream.getT(x1), hotStream.getT(x0), deltaQ);
              matches.add (m);
              if (verbose)
              {
                Settings.output.println (": Util: " + m);
              }
            }
            hotStream = str;
          } // hot stream
        } // columns
        // A hot box still pending at the bottom of the slice also goes to a utility.
        if (hotStream != null)
        {
          QTMatch m = new UtilityMatch
            (hotStream, hotStream.getT(x1), hotStream.getT(x0), deltaQ);
          matches.add (m);
          if (verbose)
          {
            Settings.output.println ("Util: " + m);
          }
        }
      } // end points
      // The HEN is given the full match list of every slice, all rebuilt on each call. Painting
      // sees only finished lists.
      processMatches = polygons;
      hen.setMatches (matches);
    }

    private void generateProfile ()
    {
      if (selected != null)
      {
        int x = selected.getX();
        int w = selected.getWidth();
        // Every x position from 0 to width minus the box width is tried, and criterion 0 is
        // printed for each. The box is then put back where it was and evaluated there again.
        int iend = width - w;
        int y = selected.getY();
        for (int i = 0; i < iend; i++)
        {
          selected.setLocation(i,y);
          try
          {
            double p[] = evaluate();
            Settings.output.println(" " + i + " " + p[0]);
          }
          catch (Infeasibility ifs) {}
        }
        selected.setLocation(x,y);
        try
        {
          evaluate();
        }
        catch (Infeasibility ifs) {}
      }
    }


    public List<Connection> getConnections()
    {
      return connections;
    }


	/**
	 * Return the current solution in a suitable form for an
	 * optimizer.
	 */
	@Override
	public final Variables getCurrentPoint()
	{
		Variables p = null;
		// Null until boxes exist, as with both bound getters.
		if (boxes != null)
		{
			int n = boxes.length;
			int x[] = new int[n];
			for (int i = 0; i < n; i++)
			{
				x[i] = boxes[i].getX();
			}
			p = new Variables (x);
		}
		
		return p;
	}

	/**
	 * Needed for optimization.
	 */
	@Override
	public Variables getLowerBounds()
	{
		Variables p = null;
		if (boxes != null)
		{
			int n = boxes.length;
			int x[] = new int[n];
			for (int i = 0; i < n; i++)
			{
				// No box may start left of the panel edge.
				x[i] = 0;
			}
			p = new Variables (x);
		}
		return p;
	}

	/**
	 * Needed for optimization.
	 */
	@Override
	public int getNF()
	{
		return Data.getCriteria().size();
	}

	/**
	 * Return the design size.
	 */
	@Override
	public Dimension getPreferredSize ()
	{
		// The scroll pane follows zoom through this size, since zoom changes width and height.
		return new Dimension (width, height);
	}

	/**
	 * Needed for optimization.
	 */
	@Override
	public Variables getUpperBounds()
	{
		Variables p = null;
		if (boxes != null)
		{
			int n = boxes.length;
			int x[] = new int[n];
			for (int i = 0; i < n; i++)
			{
				// Keeps each box inside the panel. Example: width 400 and a box 70 pixels wide
				// give an upper bound of 330.
				x[i] = width - boxes[i].getWidth();
			}
			p = new Variables (x);
		}
		return p;
	}

    private void init (QDeltaT qdt)
    {
      qdeltat = qdt;
      setCursor(Cursor.getPredefinedCursor (java.awt.Cursor.CROSSHAIR_CURSOR));
      setBackground (Color.white);
      // With no layout manager, the QT child components keep exactly the bounds set by placeBoxes
      // and the move methods.
      setLayout (null);
      setSize (getPreferredSize());
      MyListener l = new MyListener();
      addMouseListener (l);
      addMouseMotionListener (l);
      // Key events reach this panel only when it has focus, which selectBox requests and
      // isFocusable allows.
      addKeyListener
        (new KeyAdapter ()
         {
           @Override
        public void keyPressed (KeyEvent e)
           {
             doKeyPress (e);
           }
         }
         );
    }


    private void initializeBoxes
      (List<QT> requests, double qh, double qc)
    {
      // now create boxes from all requests!
      boxes = requests.toArray (new QT[0]);
      // since we are "reading it off as is" in terms of heat
      // balance, we can simply take the larger of the total duty of
      // hot or cold streams
      Qtotal = 1.5 * Math.max (qh,qc);
      if (Qtotal > maximumQ)
      {
        Qtotal = maximumQ;
      }

      // determine temperature range
      determineTrange ();

      // map each request onto the appropriately sized box and
      // position it at the appropriate location
      placeBoxes ();

      // Temperature per pixel and duty per pixel. Example: a range of 300 to 500 on 400 pixels
      // gives 0.5 per pixel.
      resolutionPanel.setResolutions
        ((Tmax-Tmin)/height, Qtotal/width);

      // initialize the HEN
      initializeHEN ();

      // Builds the first matches without evaluating costs, because the cost panel does not exist
      // yet during view().
      generateHEN (false);
    }


    private void initializeHEN ()
    {
      // keep a separate list sorted by temperature
      boxList   = new ArrayList<QT>(Arrays.asList (boxes));
      // provide the HEN with this list also
      hen.setStreams (boxes);
    }


    @Override
    public boolean isFocusable ()
    {
      // Lets the panel take keyboard focus so the arrow, n, p, s and q keys reach doKeyPress.
      return true;
    }

    public int mapQ (double q)
    {
      // Rounded to the nearest pixel. Example: q 1500 with Qtotal 2250 on 400 pixels gives 266.67
      // + 0.5, truncated to 267.
      return (int)(q/Qtotal*width + 0.5);
    }

    public int mapT (double t)
    {
      // Inverted so higher temperatures are higher on screen. Example: Tmin 300, Tmax 500, height
      // 400, t 450 gives 300 pixels above the bottom, i.e. y 100.
      return height - (int)((t-Tmin) / (Tmax-Tmin) * height + 0.5);
    }

    public double mapX (int x)
    {
      // Converts a pixel width back to duty, without rounding; generateHEN uses it for slice
      // duties.
      return x*Qtotal/width;
    }

    private void moveBoxHorizontally (int dx)
    {
      if (selected != null)
      {
        // Infeasible positions are kept; only the evaluation result is ignored.
        selected.setLocation (selected.getX()+dx, selected.getY());

        try
        {
          evaluate();
        }
        catch (Infeasibility ifs) {}

        repaint();
      }
    }

    private void moveBoxVertically (int step)
    {
      Debug.println (debuglevel, "QdT: Moving " + selected + " vertically by " + step);
      if (selected != null)
      {
        Connection c = selected.getConnection();
        Debug.println (debuglevel, "QdT: connection is " + c);
        // The sign of step picks the direction and its magnitude the number of steps; each step
        // calls the connection's next or previous, which may already re-initialise the panel.
        boolean up = (step > 0);
        boolean incr = true;
        if (!up)
        {
          incr = false;
          step = -step;
        }
        for (int i = 0; i < step; i++)
        {
          if (incr)
          {
            c.next();
          }
          else
          {
            c.previous();
          }
        }

        try
        {
          evaluate();
        }
        catch (Infeasibility ifs) {}

        repaint();
      }
    }


    /**
     * I am assuming that Graphics is actually a Graphics2D object
     * (and thus cast it as such, below).  This is done since
     * Graphics2D is required for Paint etcetera.  The method is
     * overridden here to draw the actual HTRs and any connections.
     */
    @Override
	public void paintComponent (Graphics g1)
    {
      Graphics2D g = (Graphics2D)g1;
      super.paintComponent (g1);

      if (processMatches != null)
      {
        g.setColor (PROCESSMATCHCOLOUR);
        // Filled before Swing paints the child QT components, so the boxes sit on top of the match
        // areas.
        for (Polygon p : processMatches)
        {
          g.fill (p);
        }
      }

      g.setColor (Color.black);

      // Labels go near the top-right corner inside each box.
      for (int i = 0; i < boxes.length; i++)
      {
        g1.drawString
          (boxes[i].getLabel(),
           boxes[i].getX()+boxes[i].getWidth()-10,
           boxes[i].getY()+10);
      }

      for (Connection c : connections)
      {
        c.draw (g);
      }

      if (includeUtilities)
      {
        if (utilStroke == null)
        {
          utilStroke = new BasicStroke (0.1f);
        }
        if (utils != null)
        {
          int n = utils.length;
          for (int i = 0; i < n; i++)
          {
            double t1 = utils[i].getTin();
            double t2 = utils[i].getTout();
            // A getWhat() of 0 swaps the end temperatures before drawing; a value of 1 is drawn
            // blue and any other red.
            if (0 == utils[i].getWhat())
            {
              double t = t2;
              t2 = t1;
              t1 = t;
            }
            g.setColor
              ((utils[i].getWhat() == 1) ?
               Color.blue: Color.red);
            g.drawLine (10, mapT(t1), width-10, mapT(t2));
          }
        }
      }
    }


    /**
       Place the boxes according to the existing elements.
    */
    private void placeBoxes ()
    {
      // The temperature range is recomputed and rounded first, so the boxes map onto the rounded
      // axis.
      resetRanges ();
      // Hot and cold boxes form two separate rows laid left to right, each starting at
      // INTERBOX_GAP. Example: hot widths 267 and 178 give x positions 20 and 307.
      int xh = INTERBOX_GAP, xc = INTERBOX_GAP;

      for (int i = 0; i < boxes.length; i++)
      {
        int wi = mapQ  (boxes[i].getQ());
        int y1 = mapT  (boxes[i].getTmax());
        int y2 = mapT  (boxes[i].getTmin());
        // Converts the bottom edge into a pixel height.
        y2 -= y1;
        int x = boxes[i].isCold() ? xc : xh;
        if (boxes[i].isCold())
        {
          xc += wi + INTERBOX_GAP;
        }
        else
        {
          xh += wi + INTERBOX_GAP;
        }
        // set bounds applies border around each box
        boxes[i].setBounds (x-GAP, y1-GAP, wi+2*GAP, y2+2*GAP);
        // Making each box a child component lets it paint itself and be moved with setBounds.
        add (boxes[i]);
      }
    }

    private void reMapBoxes (double scale)
    {
      for (int i = 0; i < boxes.length; i++)
      {
        // The border is removed before scaling and added back afterwards, so GAP stays fixed.
        // Example: bounds x 10 with scale 2 give inner x 20 scaled to 40, then bounds x 30.
        int x = (int)(scale * (boxes[i].getX()+GAP));
        int w = (int)(scale * (boxes[i].getWidth()-2*GAP));
        int y = (int)(scale * (boxes[i].getY()+GAP));
        int h = (int)(scale * (boxes[i].getHeight()-2*GAP));
        boxes[i].setBounds (x-GAP, y-GAP, w+2*GAP, h+2*GAP);
      }
    }


    /**
       Reposition boxes in the vertical (temperature) direction.  This
       implies a change in temperature scales.
    */
    private void reMapBoxesVertically ()
    {
      // The x position, border included, is kept, while width and vertical placement are
      // recomputed from the new duties and temperatures.
      for (int i = 0; i < boxes.length; i++)
      {
        int wi = mapQ  (boxes[i].getQ());
        int y1 = mapT  (boxes[i].getTmax());
        int y2 = mapT  (boxes[i].getTmin());
        y2 -= y1;
        boxes[i].setBounds (boxes[i].getX(), y1-GAP, wi+2*GAP, y2+2*GAP);
      }
    }


    /**
       Recreate current settings ensuring that all information is up
       to date after some modification--this method should be called
       prior to repaint()ing the display panel.
    */
    public void reInitialize ()
    {
      // Checked only when assertions are enabled.
      assert ((flowsheet != null) || (discreteFlowsheet != null)) :
        "Some type of flowsheet needs to be defined!";

      // flowsheet needs to be reinitialized as well!
      try
      {
        if (flowsheet != null)
        {
          flowsheet.evaluate ();
        }
        else if (discreteFlowsheet != null)
        {
          try
          {
            // Infeasibility is ignored here so that the views of the discrete flowsheet are still
            // refreshed.
            discreteFlowsheet.evaluate();
          }
          catch (Infeasibility ifs) {}

          // Update view also in case there are graphical panels
          // open to show feedback information.
          discreteFlowsheet.view();
        }
      }
      catch (PSException e)
      {
        Settings.output.println ("... Error: flowsheet evaluation failed: " + e.getMessage());
      }

      // update all connections
      for (Connection c : connections)
      {
        c.reInitialize();
      }

      // The range is recomputed and rounded in the same way as when the boxes were first placed.
      determineTrange ();
      resetTrange ();

      resolutionPanel.setResolutions
        ((Tmax-Tmin)/height, Qtotal/width);

      reMapBoxesVertically();

      // The HEN receives the updated boxes; its matches are rebuilt by the next evaluate.
      hen.setStreams (boxes);
    }


    /**
      Once steams are sorted, we can relabel them in the original
      format.
    */
    private void relabelBoxes ()
    {
      int hot = 0, cool = 0;
      for (int i = 0; i < boxes.length; i++)
      {
        HTR htr = boxes[i].getHTR();
        if (htr.isCold())
        {
          cool++;
          boxes[i].setID (cool);
          htr.setName ("C" + cool);
        }
        else
        {
          hot++;
          boxes[i].setID (hot);
          htr.setName ("H" + hot);
        }
      }
    }


    /**
       Reset values of Tranges if necessary.
    */
    private void resetRanges ()
    {
      // The range is taken from the streams again, so that rounding it does not grow it.
      determineTrange ();
      resetTrange ();
    }


    /**
       Reset values of Trange to be comfortable.
    */
    private void resetTrange ()
    {
      // Rounds Tmin down and Tmax up to multiples of the largest power of ten not above the span.
      // Example: 318 to 462 spans 144, giving 100, so the range becomes 300 to 500. Tmax always
      // goes up by at least one step.
      double exponent = Math.pow (10.0, (int) (Math.log (Tmax-Tmin) / Math.log (10.0)));
      int k = (int)(Tmin / exponent); Tmin = k * exponent;
      k = (int)(Tmax / exponent) + 1; Tmax = k * exponent;
    }


    /**
       Select the specified stream as the currently selected stream.
    */
    private void selectBox (int index)
    {
      if (selected != null)
      {
        selected.setSelected (false);
      }
      // Only one box carries the selected flag at a time.
      boxes[index].setSelected (true);
      selected = boxes[index];
      // The connection can highlight its source data, and focus is requested so the keyboard
      // commands work.
      selected.getConnection().highlight();
      requestFocus();
    }


    /**
       Select the next (next < 0 for previous) stream in column box as
       the currently selected stream.
    */
    private void selectNextBox (int next)
    {
      // With nothing selected, selection starts at box 0; otherwise the index wraps around at both
      // ends. Example: with 3 boxes, box 2 and next 1 give box 0.
      if (selected == null)
      {
        box = 0;
      }
      else
      {
        selected.setSelected (false);
        box += next;
        if (box >= boxes.length)
        {
          box = 0;
        }
        else if (box < 0)
        {
          box = boxes.length - 1;
        }
      }
      boxes[box].setSelected (true);
      selected = boxes[box];
      selected.getConnection().highlight();
      // The info bar shows the description of the newly selected box.
      infoWindow.setText (selected.getDescription());
    }


    public void setActiveBox (int box)
    {
      this.box = box;
    }

    public void setDiscreteFlowsheet (DiscreteFlowsheet f)
    {
      // The flowsheet is evaluated once only to print its criteria; infeasibility is reported but
      // does not stop setup.
      Debug.println (debuglevel, "Setting discrete flowsheet to " + f);
      discreteFlowsheet = f;
      try
      {
        RealVector costs = discreteFlowsheet.evaluate ();
        Settings.output.println
          ("... flowsheet criteria values: ");
        Settings.output.println
          ("    units only: " + costs);
      }
      catch (Infeasibility ifs)
      {
            Settings.output.printf("... flowsheet infeasible\n");
      }
      ArrayList<DesignPointUnit> units = discreteFlowsheet.getUnits ();

      // collect all HTRs
      ArrayList<QT> htrList = new ArrayList<QT>();
      connections = new ArrayList<Connection> ();
      double qh = 0, qc = 0;
      nh = nc = 0;

      // Each unit with HTRs gets one connection. Hot and cold ids count across the whole
      // flowsheet, and the duties are summed per type for Qtotal.
      for (DesignPointUnit dpu : units)
      {
        ArrayList<HTR> uhtrs = dpu.getHTRS ();
        if (uhtrs.size() > 0)
        {
          DesignPointConnection dpc =
            new DesignPointConnection
            (this,discreteFlowsheet,dpu.getID());
          connections.add (dpc);
          for (HTR htr : uhtrs)
          {
            if (htr.isCold())
            {
              nc++;
              addRequest (nc,htr,htrList,dpc);
              qc += htr.getDuty();
            }
            else
            {
              nh++;
              addRequest (nh,htr,htrList,dpc);
              qh += htr.getDuty();
            }
          }
        }
      }
      initializeBoxes (htrList, qh, qc);
    }


    public void setFlowsheet (Flowsheet f)
    {
      flowsheet = f;
      try
      {
        // A failed evaluation is printed, and the streams are still collected from the nodes.
        flowsheet.evaluate();
        Settings.output.println
          ("... flowsheet criteria values: ");
        Settings.output.println
          ("    units only: " + flowsheet.getUnitCosts());
        double costs[] = flowsheet.getCosts();
        Settings.output.print
          ("         total: ");
        for (int i = 0; i < costs.length; i++)
        {
          Settings.output.print (" " + costs[i]);
        }
        Settings.output.println("");
      }
      catch (PSException e)
      {
        Settings.output.println ("Cannot evaluate flowsheet: " + e);
      }

      Enumeration units = f.getNodes().elements();

      // collect all HTRs
      ArrayList<QT> htrList = new ArrayList<QT>();
      connections = new ArrayList<Connection> ();
      double qh = 0, qc = 0;
      nh = nc = 0;

      while (units.hasMoreElements())
      {
        // Each flowsheet node holds a UnitModel, from which the heat-transfer requests are taken.
        UnitModel u = (UnitModel) ((Node) units.nextElement()).get();
        HTR uhtrs[] = u.getHTRS ();
        if ((uhtrs != null) && (uhtrs.length > 0))
        {
          UnitModelConnection umc = new UnitModelConnection (this, u);
          connections.add (umc);
          for (int i = 0; i < uhtrs.length; i++)
          {
            if (uhtrs[i].isCold())
            {
              nc++;
              addRequest (nc,uhtrs[i],htrList,umc);
              qc += uhtrs[i].getDuty();
            }
            else
            {
              nh++;
              addRequest (nh,uhtrs[i],htrList,umc);
              qh += uhtrs[i].getDuty();
            }
          }
        }
      }
      initializeBoxes (htrList, qh, qc);
    }



    private void setHTRS (List<HTR> h)
    {
      // collect all HTRs
      double qh = 0, qc = 0;
      nh = nc = 0;
      connections = new ArrayList<Connection> ();
      ArrayList<QT> htrList = new ArrayList<QT>();

      for (HTR htr : h)
      {
        // create connection
        UnitModelConnection umc = new UnitModelConnection (this, null);
        connections.add (umc);

        if (htr.isCold())
        {
          nc++;
          addRequest (nc,htr,htrList,umc);
          qc += htr.getDuty();
        }
        else
        {
          nh++;
          addRequest (nh,htr,htrList,umc);
          qh += htr.getDuty();
        }
      }
      initializeBoxes (htrList, qh, qc);
    }


    private void split (boolean parallel)
    {
      if (selected != null)
      {
        // determine ratio (integer division if both integers!)
        double ratio = (double)(mouseX - selected.getX1()) /
          (double)(selected.getX2() - selected.getX1());
        Settings.output.println ("Ratio for split is " + ratio);
        double q1 = ratio*selected.getQ();
        double q2 = selected.getQ()-q1;
        // The temperature under the click is where the series pieces meet.
        double t2 = selected.getT(mouseX);
        Settings.output.println
          ("Split " + selected.getQ() + " into " + q1 + " and " +
           q2 + " at T=" + t2);
        // create new list
        List<HTR> htrList = new ArrayList<HTR> ();
        for (int i = 0; i < boxes.length; i++)
        {
          if (i == box)
          {
            // first of two
            HTR htr = selected.getHTR();
            // In series mode the two pieces meet at t2; the piece that begins at Tin gets q1 for a
            // cold stream and q2 for a hot one. In parallel mode both pieces keep Tin and Tout and
            // divide the duty between them.
            HTR newh = new HTR
              (htr.isCold() ? 0 : 1,
               htr.getTin(), (parallel ? htr.getTout() : t2),
               1.0, (htr.isCold() ? q1 : q2),
               htr.getHeatTransferCoefficient(), 0.0,
               0);
            // Lowercase suffixes mark parallel pieces and uppercase ones series pieces.
            newh.setName (htr.getName() + (parallel ? "a" : "A"));
            htrList.add (newh);
            // second of two
            newh = new HTR
              (htr.isCold() ? 0 : 1,
               (parallel ? htr.getTin() : t2), htr.getTout(),
               1.0, (htr.isCold() ? q2 : q1),
               htr.getHeatTransferCoefficient(), 0.0,
               0);
            newh.setName (htr.getName() + (parallel ? "b" : "B"));
            htrList.add (newh);
          }
          else
          {
            htrList.add (boxes[i].getHTR());
          }
        }
        // open new panel
        System.out.println ("Name of tool is " + qdeltat.getName());
        // The split is shown in a new tool and window; this panel and its boxes stay unchanged.
        QDeltaT qdt = new QDeltaT
          (qdeltat.getName() + ">" + selected.getLabel(),
           defaultHeight, defaultWidth, maximumQ);
        qdt.htrs = htrList;
        qdt.view ();
        // Positions are copied across with the child index running one ahead after the split box,
        // so both pieces start at the original box's x.
        int i = 0;
        for (int j = 0; j < boxes.length; j++)
        {
          qdt.boxes[i].setLocation (boxes[j].getX(), qdt.boxes[i].getY());
          i++;
          if (j == box)
          {
            qdt.boxes[i].setLocation (boxes[j].getX(), qdt.boxes[i].getY());
            i++;
          }
        }
        // The child's HEN and costs follow the moved boxes.
        try
        {
          qdt.qtPanel.evaluate();
        }
        catch (Infeasibility ifs) {}
      }
      else
      {
        infoWindow.setText ("Select a stream to split first");
      }
    }


    private void zoom (JScrollPane sp, double scale)
    {
      // The sizes are ints, so scaling truncates. Example: 400 * 0.5 gives 200.
      height *= scale;
      width  *= scale;

      reMapBoxes (scale);
      changeView (sp, scale);

      repaint();
    }


    public void zoomIn (JScrollPane sp)
    {
      zoom (sp, 2.0);
    }


    public void zoomOut (JScrollPane sp)
    {
      // Zooming out is allowed only while the panel is larger than the default height, so it never
      // goes below the default size.
      if (height > defaultHeight)
      {
        zoom (sp, 0.5);
      }
    }



    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------

    /**
     * Event listener for mouse motion.  Most of the movement action
     * happens here.
     */

    class MyListener
      extends MouseInputAdapter

    {
      /**
       * Box location and mouse x at the press; drags move the box horizontally by the mouse offset
       * from startX.
       */
      Point origin = new Point();
      int startX;

      @Override
	public void mouseClicked (MouseEvent e)
        {
          // Shift-click aligns the box instead of selecting it.
          if (e.isShiftDown())
          {
            alignBox (e);
          }
          else
          {
            if (SwingUtilities.isLeftMouseButton(e))
            {
              int x = e.getX();
              int y = e.getY();
              try
              {
                int i = findBox (x, y);
                selectBox (i);
                mouseX = x;
                mouseY = y;
              }
              catch (NoBoxFoundException nbfe)
              {
                // Clicking empty space clears the selection and restores the default info text.
                if (selected != null)
                {
                  selected.setSelected (false);
                  selected = null;
                  infoWindow.setText (QDeltaT.infoText);
                }
              }
            }
            else if (SwingUtilities.isRightMouseButton(e))
            {
              Settings.output.println
                ("Right button pressed");
            }
          }
        }

      @Override
	public void mousePressed (MouseEvent e)
      {
        // Only an unshifted left press can start a drag; it also selects the box and records where
        // it started.
        if (SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown())
        {
          int x = e.getX();
          int y = e.getY();
          try
          {
            box = findBox (x, y);
            selectBox (box);
            inBox = true;
            boxes[box].setInMotion (true);
            boxes[box].getLocation (origin);
            startX = x;
            infoWindow.setText (boxes[box].getDescription());
          }
          catch (NoBoxFoundException nbfe)
          {
            inBox = false;
          }
        }
      }

      @Override
	public void mouseDragged (MouseEvent e)
      {
        if (inBox)
        {
          // Evaluating on every drag event keeps the matches and costs live while the box moves.
          updateAndMove(e);
          try
          {
            evaluate();
          }
          catch (Infeasibility ifs) {}
        }
      }

      @Override
	public void mouseEntered(MouseEvent e)
      {
        // Restores the shared cursor, which doKeyPress may have changed.
        setCursor(cursor);
      }

      @Override
	public void mouseExited(MouseEvent e)
      {
        setCursor(Cursor.getPredefinedCursor (java.awt.Cursor.DEFAULT_CURSOR));
      }

      @Override
	public void mouseReleased (MouseEvent e)
      {
        if (inBox) // ignore event if not in box
        {
          updateAndMove(e);
          // Clears the motion flag on the box once the drag has finished.
          boxes[box].setInMotion(false);
          try
          {
            evaluate();
          }
          catch (Infeasibility ifs) {}
          inBox = false;
        }
      }

      void updateAndMove (MouseEvent e)
      {
        int x = e.getX();
        // The y from the press is kept, so dragging never changes a box's temperature position.
        boxes[box].setLocation
          (((int) origin.getX() + (x - startX)),
           (int) origin.getY());
        repaint();
      }
    }

    /**
     * Signals that a point lies outside every box; only the single instance held by the panel is
     * thrown.
     */
    public class NoBoxFoundException
      extends Exception
    {
    }
  }

  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  /**
   * Inner class to display costs encountered.
   */
  private class CostPanel
    extends JPanel
  {
    /**
     * One field per criterion in each of the Units, HEN and Total rows.
     */
    private JTextField 
      unitcosts[],
      hencosts[],
      totalcosts[];

    private Criteria 
      criteria = Data.getCriteria();

    /**
     * Fixed when the panel is built, so setCosts refuses a HEN cost vector of any other length.
     */
    private int n = criteria.size();

    public CostPanel ()
    {
      super();
			
      // Maximum width grows by 75 pixels for each criterion beyond the first.
      setMaximumSize (new Dimension (200+(n-1)*75,200));
      // Four rows (names, units, HEN, total) and one column per criterion, plus one for the row
      // labels.
      setLayout (new GridLayout(4,n+1));
				
      unitcosts  = new JTextField[n];
      hencosts   = new JTextField[n];
      totalcosts = new JTextField[n];

      for (int i = 0 ; i < n; i++)
      {
        unitcosts[i]  = createCostField();
        hencosts[i]   = createCostField();
        totalcosts[i] = createCostField();
      }

      add (new JLabel ("Criteria:",SwingConstants.RIGHT));
      for (int i = 0 ; i < n; i++)
      {
        add (new JLabel (criteria.getName(i),SwingConstants.CENTER));
      }

      add (new JLabel ("Units"));
      for (int i = 0 ; i < n; i++)
      {
        add (unitcosts[i]);
      }

      add (new JLabel ("HEN"));
      for (int i = 0 ; i < n; i++)
      {
        add (hencosts[i]);
      }

      add (new JLabel ("Total"));
      for (int i = 0 ; i < n; i++)
      {
        add (totalcosts[i]);
      }

      // Filled in at once; the panel has already built its first matches by the time the frame
      // creates this.
      setCosts();
    }


		private JTextField createCostField ()
		{
			JTextField r = new JTextField (10);
			r.setHorizontalAlignment (SwingConstants.RIGHT);
			r.setEditable (false);
			r.setBackground (Color.white);
			return r;
		}


    public void setCosts ()
    {
      try
      {
        double[] tcosts = null;
        // tcosts stays null for an HTR-list panel, and then the Units and Total fields are left
        // untouched.
        if (flowsheet != null)
        {
          tcosts = flowsheet.getUnitCosts().get();
        }
        else if (discreteFlowsheet != null)
        {
          tcosts = discreteFlowsheet.getCosts().get();
        }
        double[] hcosts = hen.getCosts().get();
        // A length mismatch escapes as an unchecked exception; the catch below handles only
        // DesignError.
        if (n != hcosts.length)
        {
          throw new IllegalArgumentException
            ("Mismatch in number of criteria");
        }
        for (int i = 0; i < n; i++)
        {
          if ((flowsheet != null) || (discreteFlowsheet != null))
          {
            Debug.println
              (debuglevel, "Criterion " + i + " costs are " + tcosts[i]);
            unitcosts[i].setText (criteria.format(i, tcosts[i]));
          }
          hencosts[i].setText (criteria.format(i, hcosts[i]));
          if ((flowsheet != null) || (discreteFlowsheet != null))
          {
            totalcosts[i].setText
              (criteria.format(i, tcosts[i]+hcosts[i]));
          }
        }
      }
      catch (DesignError de)
      {
        Settings.output.println (de);
        for (int i = 0; i < hencosts.length; i++)
        {
          hencosts[i].setText ("**");
        }
      }
    }
  }


  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////


  private class QTFrame extends JFrame
  {
    private JScrollPane scrollpane;

    public QTFrame (String title, QTPanel qtpanel,
                    HEN hen, JTextField infoWindow)
    {
      super (title);
      addWindowListener
        (new WindowAdapter()
         {
           @Override
        public void windowClosing (WindowEvent e)
           {
             // Closing the window only hides it; the tool and its panel stay alive.
             QTFrame.this.setVisible(false);
           }
           @Override
        public void windowOpened (WindowEvent e) {}
         });

      // add menu
      setJMenuBar (createMenu());

      // Kept as a field because the zoom actions need the scroll pane to move its view.
      scrollpane = new JScrollPane (qtpanel);

      // initialize layout
      Container c = getContentPane();
      c.add (scrollpane,BorderLayout.CENTER);
      // The east column stacks the HEN display, the resolution panel and the cost panel, with glue
      // between them.
      Box eastPanel = Box.createVerticalBox();
      eastPanel.add (hen);
      eastPanel.add (Box.createVerticalGlue());

      Box b = Box.createHorizontalBox();
      b.add (resolutionPanel);
      b.add (Box.createHorizontalGlue());
      eastPanel.add (b);

      eastPanel.add (Box.createVerticalGlue());
      costPanel = new CostPanel();
      eastPanel.add (costPanel);

      c.add (eastPanel, BorderLayout.EAST);
      c.add (infoWindow,BorderLayout.SOUTH);
      // pack sizes the window from the preferred sizes, including the panel's width and height.
      pack();
      setVisible(true);
    }


    protected JMenuBar createMenu()
    {
      JMenuBar mb = new JMenuBar ();
      JMenu m = new JMenu ("File");
      m.setMnemonic  ('F');
      m.add (new AbstractAction ("Print")
          {
            @Override
            public void actionPerformed (ActionEvent e)
          {
            QDeltaT.this.print (Settings.orgLevel);
          }
        });
      m.add (new AbstractAction ("Close")
          {
            @Override
            public void actionPerformed (ActionEvent e)
          {
            QTFrame.this.setVisible(false);
          }
        });
      m.add (new AbstractAction ("Exit")
          {
            @Override
            public void actionPerformed (ActionEvent e)
          {
            // Exit ends the whole JVM, including any other open tools.
            System.exit(0);
          }
        });
      mb.add (m);

      m = new JMenu ("Optimize");
      m.setMnemonic  ('O');
      m.add (new AbstractAction ("Full")
          {
            @Override
            public void actionPerformed (ActionEvent e)
            {
              try
              {
                QDeltaT.this.optimize();
              }
              catch (Infeasibility | Optimizer.ConvergenceException ex)
              {
                infoWindow.setText ("Error: " + ex.getMessage());
              }
            }
          });
      m.add (new AbstractAction ("Tune")
          {
            @Override
            public void actionPerformed (ActionEvent e)
            {
              QDeltaT.this.tune();
            }
          });
      mb.add (m);

      m = new JMenu ("View");
      m.setMnemonic  ('V');
      m.add (new AbstractAction ("Dump match info")
          {
            @Override
            public void actionPerformed (ActionEvent e)
            {
              QDeltaT.this.qtPanel.dump();
            }
          });
      m.add (new AbstractAction ("Reset")
          {
            @Override
            public void actionPerformed (ActionEvent e)
            {
              // Puts every box back in its initial column position, with the temperature range
              // recomputed first.
              QDeltaT.this.qtPanel.placeBoxes();
            }
          });
      m.add (new AbstractAction ("Zoom in")
              {
                @Override
                public void actionPerformed (ActionEvent e)
                {
                  QDeltaT.this.qtPanel.zoomIn(scrollpane);
                }
              });
      m.add (new AbstractAction ("Zoom out")
              {
                @Override
                public void actionPerformed (ActionEvent e)
                {
                  QDeltaT.this.qtPanel.zoomOut(scrollpane);
                }
              });
      mb.add (m);

      return mb;
    }
  }


  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  private class ResolutionPanel
    extends JPanel
  {
    private JTextField temperature;
    private JTextField duty;

    public ResolutionPanel ()
    {
      super();

      setMaximumSize (new Dimension (200,200));
      // Rows: heading, duty per pixel, temperature per pixel, each followed by its unit label.
      setLayout (new GridLayout(3,2));

      temperature = new JTextField();
      temperature.setEditable (false);
      temperature.setHorizontalAlignment (SwingConstants.RIGHT);
      temperature.setBackground (Color.white);

      duty = new JTextField();
      duty.setEditable (false);
      duty.setHorizontalAlignment (SwingConstants.RIGHT);
      duty.setBackground (Color.white);

      add (new JLabel ("Resolution"));
      add (new JLabel (" (per pixel)"));
      add (duty);
      add (new JLabel (" kW"));
      add (temperature);
      add (new JLabel (" degrees K"));
    }

    public void setResolutions (double resT, double resQ)
    {
      temperature.setText (Settings.Tformat.format(resT));
      duty.setText (Settings.Qformat.format(resQ));
    }
  }


  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  /**
     Abstract representation of the connections between
     heat-transfer requests.  This representation allows for
     different types of connections, including those based on

     <ul>

     <li> unit models present in a flowsheet,

     <li> static connections between selected streams.  This allows
     the definition of stream splits and the creation of multiple
     daughter Q x Delta-T panels as necessary,

     <li> appropriate design points within a discrete flowsheet.

     </ul>

     <p>
     Each connection should ensure the association between streams and
     the actual data elements in the flowsheet (e.g. unit models or
     discrete design points).  We also assume that the number of
     streams from each connection is constant (e.g. a discrete
     flowsheet with different numbers of streams from each unit
     depending on the design point is not properly handled, it would
     seem) and thus the streams need to be (re)ordered only once. On
     the other hand, the temperatures of the matches can change and
     thus the method {@link #reInitialize()} should be called to
     synchronise the temperatures between the panel, connections and
     actual HTRs.
  */

  public abstract class Connection
    implements Serializable
  {
    /**
     * In the order the requests were added; reInitialize in the subclasses pairs them by index
     * with the unit's current HTRs.
     */
    protected List<QT> requests = new ArrayList<QT>();
    protected QTPanel qdt;
    /**
     * Created on the first draw and transient, so it is rebuilt after deserialisation.
     */
    protected transient Stroke stroke = null;

    public Connection (QTPanel panel)
    {
      qdt = panel;
    }


    public final void add (QT q)
    {
      requests.add (q);
    }


    public final void draw (Graphics2D g)
    {
      g.setRenderingHint
        (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (stroke == null)
      {
        stroke = new BasicStroke (lineWidth);
      }
      g.setStroke (stroke);
      g.setColor  (Color.lightGray);
      // Lines run from each box centre to the mean of all centres. Example: centres (50,100) and
      // (150,200) meet at (100,150), marked by a small dot.
      int n = requests.size();
      if (n > 1)
      { // only try to draw if we have more than one !
        int x = 0;
        int y = 0;
        for (QT q : requests)
        {
          x += q.getX() + q.getWidth()/2;
          y += q.getY() + q.getHeight()/2;
        }
        x /= n;
        y /= n;
        for (QT q : requests)
        {
          g.drawLine (q.getX() + q.getWidth()/2,
                      q.getY() + q.getHeight()/2,
                      x,y);
        }
        g.drawOval (x-2, y-2, 4 ,4);
        g.fillOval (x-2, y-2, 4, 4);
      }
    }


    /**
     * Applies the connection's current design choice and refreshes the panel.
     */
    protected abstract void evaluate ();


    /**
     * Does nothing by default; DesignPointConnection overrides it.
     */
    public void highlight ()
    {
    }


    protected final void 
      addRequest (int n, HTR htr, List<QT> requests, Connection c)
    {
      QT q = new QT (n, htr, c);
      requests.add (q);
      c.add (q);
    }


    public abstract void next ();


    public abstract void previous ();


    public abstract void print (PrintWriter writer, String indent);


    public abstract void reInitialize ();
  }


  /**
     First connection option.  This holds the data about a given
     connection.
  */

  public class UnitModelConnection
    extends Connection
  {
    /**
     * alt and nalt hold, for each tunable variable, the current alternative index and the number
     * of alternatives; counter steps through all combinations.
     */
    private int alt[];
    private MultiDigitCounter counter;
    private int nalt[];
    private int nvars = 0;
    private UnitModel unit;
    private UnitVar vars[];

    public UnitModelConnection (QTPanel panel, UnitModel u)
    {
      super(panel);
      unit = u;
      // A null unit leaves nvars at 0 and counter unset, and the unit checks in evaluate, next and
      // previous make those calls no-ops.
      if (unit != null)
      {
        Settings.output.println
          ("    Looking for tunable design variables in unit " + u);
        Enumeration<UnitVar> e = u.getVariables();
        ArrayList<UnitVar> uvars = new ArrayList<UnitVar>();
        nvars = 0;
        while (e.hasMoreElements())
        {
          UnitVar v = e.nextElement();
          // Only variables for which is(2) holds are collected.
          if (v.is(2))
          {
            uvars.add (v);
            nvars++;
          }
        }

        vars = new UnitVar[nvars];
        uvars.toArray(vars);

        alt  = new int[nvars];
        nalt = new int[nvars];

        for (int i = 0; i < nvars; i++)
        {
          nalt[i] = vars[i].nAlternatives();
          alt[i]  = vars[i].getAlternativeIndex();
          Settings.output.println
            ("    . variable " + vars[i].getName() +
                   " found, value " + vars[i] +
                   ", discrete alternative " + (alt[i]+1) + " of " + nalt[i] +
                   " possible.");
        }
        // The counter starts at the unit's current alternatives, so the first step moves from the
        // existing design.
        counter = new MultiDigitCounter (nalt,alt);
        Settings.output.println
          ("    . unit design alternative counter created and initialized to " + counter);
      }
      else
      {
        nvars = 0;
      }
    }


    /**
       Evaluate unit with current settings in terms of design
       variables.
    */
    @Override
    protected void evaluate ()
    {
      if (unit != null)
      {
        StringBuffer buf = new StringBuffer();
        // The counter's digits are applied to the variables, and then the panel re-evaluates the
        // flowsheet and resynchronises its boxes.
        alt = counter.getDigits();
        for (int i = 0; i < nvars; i++)
        {
          vars[i].selectAlternative(alt[i]);
          buf.append(vars[i].getName() + "=" + vars[i] + ", ");
        }
        qdt.reInitialize();
        infoWindow.setText ("New unit settings: " + buf);
      }
    }


    @Override
	public void next ()
    {
      if (unit != null)
      {
        // The unit is re-evaluated only when the counter reports that it changed.
        if (counter.increment())
        {
          evaluate();
        }
      }
    }


    @Override
	public void previous ()
    {
      if (unit != null)
      {
        if (counter.decrement())
        {
          evaluate();
        }
      }
    }


    @Override
	public void print (java.io.PrintWriter writer, String indent)
    {
      writer.println (indent + " Connection based on unit " + unit);
      writer.println (indent + " : Unit variable discrete values are " + counter);
      writer.println (indent + " : and actual variable settings are:");
      for (int i = 0; i < nvars; i++)
      {
        writer.println (indent + " : " + vars[i]);
      }
    }


    @Override
	public void reInitialize ()
    {
      // update heat transfer requests to match current settings in unit
      if (unit != null)
      {
        HTR htrs[] = unit.getHTRS();
        if ((htrs != null) && (htrs.length > 0))
        {
          // The HTRs are paired with the boxes by index; if the count changed, only an error is
          // printed and the boxes keep their old data.
          if (htrs.length == requests.size())
          {
            for (int i = 0; i < htrs.length; i++)
            {
              QT q = requests.get(i);
              // Each new HTR takes its box's label, so names stay stable across design changes.
              htrs[i].setName (q.getLabel());
              q.set (htrs[i]);
            }
          }
          else
          {
            Settings.output.println
              ("** ERROR: wrong number of HTRs for new unit design ***");
          }
        }
      }
    }

  }



  /**
     Second connection option.  This holds the data about a given
     connection.
  */

  public class DesignPointConnection
    extends QDeltaT.Connection
  {
    private DiscreteFlowsheet discreteFlowsheet;
    /**
     * Id of the unit within the discrete flowsheet, used to step its design and fetch its HTRs.
     */
    private int unit;

    public DesignPointConnection (QTPanel panel, 
                                  DiscreteFlowsheet f, 
                                  int unit)
    {
      super(panel);
      discreteFlowsheet = f;
      this.unit = unit;
    }


    @Override
	protected void evaluate ()
    {
      // Re-initialising the panel re-evaluates the discrete flowsheet and refreshes its views.
      qdt.reInitialize();
      infoWindow.setText ("New design point: " + this.discreteFlowsheet);
    }


    /**
       Highlight editable data corresponding to streams su the
       specified connection.
     */
    @Override
    public void highlight ()
    {
      // Passes the unit id to the discrete flowsheet, which highlights that unit's data.
      discreteFlowsheet.highlight (unit);
    }


    @Override
	public void next ()
    {
      Debug.println (debuglevel, "QdT.dpConnection.next(): unit=" + unit);
      // Unlike UnitModelConnection, every step is followed by an evaluation.
      discreteFlowsheet.nextDesign (unit);
      evaluate();
    }


    @Override
	public void previous ()
    {
      discreteFlowsheet.previousDesign (unit);
      evaluate();
    }


    @Override
	public void print (java.io.PrintWriter writer, String indent)
    {
      writer.println (indent + " Connection based on unit id " + unit);
    }


    @Override
	public void reInitialize ()
    {
      ArrayList<HTR> htrs = discreteFlowsheet.getHTRS(unit);
      // An empty list leaves the boxes as they are; otherwise the count must match, which is
      // checked only when assertions are enabled.
      if (htrs.size() > 0)
      {
        assert (htrs.size() == requests.size()) :
          "Number of heat transfer requests from a given unit cannot change";
        for (int i = 0; i < htrs.size(); i++)
        {
          QT q = requests.get(i);
          HTR htr = htrs.get(i);
          htr.setName (q.getLabel());
          q.set (htr);
        }
      }
    }
  }


  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////


  public static class Test
  {
    public static void
    main (String args[])
    {
      // Builds a one-hot, one-cold example and views it; with these duties Qtotal becomes 1.5 *
      // 1500 = 2250.
      QDeltaT qdt = new QDeltaT();
      List<HTR> htrs = new ArrayList<HTR> ();
      htrs.add (new HTR (1, 390.0, 330.0, 1.0, 1500.0, 1.5, 0, 0));
      htrs.add (new HTR (0, 350.0, 450.0, 1.0, 1000.0, 0.5, 0, 0));
      qdt.htrs = htrs;
      qdt.view();
    }
  }


  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  private static class VerticalComparator
    implements Comparator<QT>
  {
    private int rightEndPoint = 0;

    @Override
    public int compare (QT one, QT two)
    {
      // Compares screen y at the right end point, so a smaller y, i.e. a higher temperature, sorts
      // first.
      return (one.getY(rightEndPoint) - two.getY(rightEndPoint));
    }

    public void setRightEndPoint (int n)
    {
      rightEndPoint = n;
    }
  }
  
}
