package syridor.design.units;

import syridor.base.Settings;
import syridor.design.ps.Data;
import syridor.design.ps.Debug;
import syridor.design.ps.DesignError;
import syridor.design.ps.PSException;
import syridor.design.ps.Stream;
import syridor.util.RealVector;
import syridor.util.expr.VariableException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
* Implements composite units.
* When a composite unit is "designed" using the {@link #design()} method, the constituent units are designed
* iteratively until the feed streams passed between them no longer change. Criteria variable values of the
* constituent units are then collected for the model equations of the composite unit.
*/
public class CompositeUnit extends UnitModel {
  private static int debuglevel = 1;
  private static String version = "2014.08.22 19:07:27";
  static {
    // Runs once, when the class is loaded.
    Settings.output.println(": Composite Unit model, version "+version);
  }
  /** Constructs a composite unit with only a feed tank within it to start with. */
  public CompositeUnit() {
    addVar(new StreamUnitVar("feed","Feed to the unit",4));
    // Each criteria variable x gets two variables: x, and x.units, which evaluateModelEquations()
    // fills with one value per unit.
    int n = syridor.design.ps.Data.criteria.nVars();
    for (int i=0; i<n; i++) {
      String name = syridor.design.ps.Data.criteria.getVar(i);
      variables.define(name,"Criteria variable");
      variables.define(name+".units","Criteria variable values from constituent units");
    }
    FeedTank first = new FeedTank("feedtank");
    // Insertion order matters. Units are designed in the order they were added, with the feed tank
    // first, and x.units is indexed in the same order.
    units = new LinkedHashMap<String, UnitModel>();
    units.put(first.getName(),first);
    connections = new HashMap<String,Connection>();
    // A null from-unit marks an input. design() copies the composite's "feed" into feedtank.feed
    // before the units are designed.
    connections.put("feed", new VariableConnection(null,"feed","feedtank","feed"));
  }
  /**
  * Adds a {@link UnitModel} to the constituent units within this composite unit.
  * After adding the unit, {@link #connect(String,String,String)} (or {@link #connect(String,String,String,String)})
  * must be used to define connections with the new unit.
  */
  public void add(UnitModel u) {
    // Adding a unit whose name is already used replaces the earlier unit.
    units.put(u.getName(),u);
  }
  /**
  * Clones the composite with clones of its units and connections of its own, so that the clone is
  * designed independently of this unit.
  */
  public Object clone() {
    CompositeUnit c = (CompositeUnit) super.clone();
    c.units = new LinkedHashMap<String, UnitModel>();
    for (UnitModel u : units.values()) c.units.put(u.getName(), (UnitModel) u.clone());
    c.connections = new HashMap<String,Connection>();
    c.streamConnections = streamConnections == null ? null : new ArrayList<StreamConnection>();
    for (java.util.Map.Entry<String,Connection> e : connections.entrySet()) {
      Connection k = e.getValue();
      if (k instanceof StreamConnection) {
        StreamConnection s = c.new StreamConnection(k.fromunit, k.fromvariable, k.tounit, k.tovariable);
        if (c.streamConnections != null) c.streamConnections.add(s);
        c.connections.put(e.getKey(), s);
      } else {
        c.connections.put(e.getKey(), c.new VariableConnection(k.fromunit, k.fromvariable, k.tounit, k.tovariable));
      }
    }
    return c;
  }
  /**
  * Defines connections from other units to this unit.
  * @param thisvar The unit variable in the composite unit.
  * @param thatunit The unit (within the composite) that is connected to
  * @param thatvar The unit variable in <code>thatunit</code> to be connected to <code>thisvar</code>
  */
  public void connect(String thisvar, String thatunit, String thatvar) {
    // thatunit must already have been added; only an unknown variable is reported with
    // IllegalArgumentException.
    UnitVar uv = units.get(thatunit).getVar(thatvar);
    if (uv == null) {
      throw new IllegalArgumentException("Unit variable "+thatvar+" for unit "+thatunit+" not known.");
    }
    // A ProductTank named thisvar+"-tank" receives the sub unit's stream. Its "product" is copied
    // out to the composite variable after design.
    if (uv.is(8)) { // if output variable in a sub unit, make a tank for it
      String tankname = thisvar+"-tank";
      ProductTank c = new ProductTank(tankname);
      units.put(tankname,c);
      connections.put(thatunit+"."+thatvar, new StreamConnection(thatunit,thatvar,tankname,"product"));
      connections.put(thisvar,new VariableConnection(tankname,"product",null,thisvar));
    } else if (uv.is(16)) {
      // Copied from the sub unit into the composite after design.
      connections.put(thisvar,new VariableConnection(thatunit,thatvar,null,thisvar));
    } else {
      // Copied from the composite into the sub unit before design.
      connections.put(thisvar,new VariableConnection(null,thisvar,thatunit,thatvar));
    }
    // The composite variable is a renamed copy, so it keeps the sub unit variable's type and
    // flags.
    UnitVar composite = uv.copy();
    composite.setName(thisvar);
    addVar(composite);
  }
  /**
  * Defines connections from the output of one unit to the input of another within the composite.
  * @param producer The unit producing the feed stream in the connection.
  * @param prodoutvar The output variable of <code>producer</code>.
  * @param consumer The unit consuming the feed stream in the connection.
  * @param feedvar The input variable of <code>consumer</code>.
  */
  public void connect(String producer, String prodoutvar, String consumer, String feedvar) {
    // Keyed "producer.prodoutvar", the same form used in the three-argument connect(). A second
    // connection from the same output replaces the first.
    connections.put(producer+"."+prodoutvar, new StreamConnection(producer,prodoutvar,consumer,feedvar));
  }
  /**
  * Solves the design problem for a composite unit.
  * First, passes the composite unit's input variables to the constituent units, then iterates the design of the
  * constituent units until their feed streams no longer change, and finally copies the connected unit variables
  * of the constituent units back to the composite unit.
  */
  protected void design() throws PSException {
    // set up variable connections
    for (Connection c : connections.values()) {
      // Only inputs are passed down here: composite variable getFromVariable() goes into unit
      // variable getToVariable().
      if (c instanceof VariableConnection && c.getFromUnit() == null) {
        String thatvar = c.getToVariable(), thatunit = c.getToUnit();
        UnitVar a = units.get(thatunit).getVar(thatvar);
        String thisvar = c.getFromVariable();
        UnitVar b = getVar(thisvar);
        Debug.println(debuglevel,"CU.setUnitVar("+a+", "+thisvar+")="+b);
        try {
          a.set(b);
        } catch (UnitVar.OutOfBoundsException ex) {
          throw new PSException(ex.getMessage()+" [for unit variable "+thatunit+"."+thatvar);
        }
      }
    }
    // Holds the last seen stream key per "unit.variable". On the first pass every key differs from
    // the missing entry, so any stream connection forces at least a second pass.
    HashMap<String,String> keys = new HashMap<String,String>();
    boolean done;
    boolean success = true;
    int count=0;
    do { // iteration over design of constituent units
      // success is reset on every pass, so only the last pass decides whether design failed.
      done = true;
      success = true;
      count++;
      Debug.println(debuglevel,"CU.design: design iteration="+count);
      // Allows at most 10 passes; the 11th throws.
      if (count > 10) {
        throw new DesignError("Too many iterations without convergence for "+getName());
      }
      // design each constituent unit
      for (UnitModel u : units.values()) {
        try {
          ArrayList<Stream> feeds = new ArrayList<Stream>();
          // streamConnections is built by initialize(), which must run before design().
          for (StreamConnection c : streamConnections) {
            if (c.getToUnit().equals(u.getName())) { // it should generally be just one unit
              UnitModel producer = units.get(c.getFromUnit());
              Stream fs = producer.getStreamVar(c.getFromVariable());
              String fn = producer.getName()+"."+c.getFromVariable();
              // A missing stream is recorded as "?", so a stream appearing or disappearing also
              // counts as a change.
              String key = fs != null ? fs.getKey() : "?";
              String oldkey = keys.get(fn);
              if (!key.equals(oldkey)) {
                done = false;
                keys.put(fn,key);
              }
              // Consumers get clones, so designing a unit does not alter the producer's stream.
              feeds.add(fs != null ? (Stream)fs.clone() : null);
            }
          }
          Debug.println(debuglevel,"CU.design: "+u.getName()+".setFeeds("+feeds+")");
          if (u.setAndCheckFeeds(feeds.toArray(new Stream[feeds.size()]))) {
            Debug.println(debuglevel,"CU.design: "+u.getName()+" feeds set, about to generate design");
            u.generateDesign();
            Debug.println(debuglevel,"CU.design: "+u.getName()+" design generated.");
          } else {
            success = false;
            Debug.println(debuglevel,"CU.design: "+u.getName()+" feeds not okay.");
          }
        } catch (Exception e) {
          success = false;
          Debug.println(debuglevel,"CU.design: caught exception during design of "+u);
          Debug.println(debuglevel,"         : "+e);
          StackTraceElement[] el = e.getStackTrace();
          Debug.println(debuglevel,"         : in "+el[0].getClassName()+"."+el[0].getMethodName()+" at "+
                        el[0].getFileName()+":"+el[0].getLineNumber());
        }
      }
    } while (!done);
    Debug.println(debuglevel,"CU.design: converged in "+count+" iterations.");
    Debug.println(debuglevel,"CU.design: design was "+(success ? "" : "not ")+"successful.");
    if (!success) {
      throw new DesignError(
        "Composite unit designed failed with "+count+" iterations completed."
      );
    }
    // copy results back through variable connections
    for (Connection c : connections.values()) {
      // Copies outputs back where the to-unit is null, including values held by the ProductTanks.
      if (c instanceof VariableConnection) {
        String tounit = c.getToUnit();
        if (tounit == null) {
          String fromunit = c.getFromUnit();
          UnitVar a = units.get(fromunit).getVar(c.getFromVariable());
          UnitVar b = getVar(c.getToVariable());
          try {
            b.set(a);
          } catch (UnitVar.OutOfBoundsException ex) {
            throw new PSException(ex.getMessage()+" [for unit variable "+fromunit+"."+c.getFromVariable());
          }
          Debug.println(debuglevel,"CU.design: setting unit variable "+b.getName()+" = "+a);
        }
      }
    }
  }
  /**
  * Evaluates criteria variables for this composite unit.
  * For each criteria variable \f$x_i\f$, the variable <code>x_i.units</code> is set to the vector of values
  * \f$x_{ik}\f$, where \f$x_{ik}\f$ is the value of criteria variable \f$x_i\f$ in unit \f$k\f$ of the composite
  * unit (0 where the unit does not define it).
  * <p>
  * After the criteria variables are evaluated, the model equation that defines property \f$f\f$ from criteria 
  * variables is evaluated.
  */
  public void evaluateModelEquations() {
    Debug.println(debuglevel,"CU.evaluateModel: nu="+units.size());
    // One slot per unit, in insertion order. The same vector is overwritten for each criteria
    // variable.
    RealVector values = new RealVector(units.size());
    int n = syridor.design.ps.Data.criteria.nVars();
    Debug.println(debuglevel,"CU.evaluateModel: nv="+n);
    for (int i=0; i<n; i++) {
      String var = syridor.design.ps.Data.criteria.getVar(i);
      int k=0;
      for (UnitModel u : units.values()) {
        try {
          // Uses the first element of the unit's expression variable. For units feedtank, sep and
          // tank where only sep defines x as 3.2, x.units is [0, 3.2, 0].
          values.set(u.getExpressionVariables().get(var).get(0),k);
        } catch (VariableException ex) {
          Debug.println(debuglevel,"CU.evaluateModel: "+u+"."+var+" not defined.");
          Settings.output.flush();
          values.set(0,k);
        }
        k++;
      }
      variables.set(var+".units", new RealVector(values));
      Debug.println(debuglevel,"CU.evaluateModel: variable set, "+var+".units = "+values);
    }
    Debug.println(debuglevel,"CU.evaluateModel: about to evaluate the model: "+model);
    // Must run after all x.units values are set, because the model equation reads them.
    super.evaluateModelEquations();
    if (Settings.debug>3) {
      variables.print(Settings.output,"    ",false);
    }
  }
  /**
  * Initializes the composite unit, mostly by collecting the instances of {@link StreamConnection StreamConnection}
  * from the hash table {@link #connections} into the list
  * {@link syridor.design.units.CompositeUnit#streamConnections streamConnections}.
  */
  public void initialize() throws Exception {
    // Runs only while initialized is false. Stream connections added after that are not in
    // streamConnections and are ignored by design().
    if (!initialized) {
      super.initialize();
      streamConnections = new ArrayList<StreamConnection>();
      streams = new HashMap<String,String>();
      for (Connection c : connections.values()) {
        if (c instanceof StreamConnection) {
          streamConnections.add((StreamConnection)c);
        }
      }
    }
  }
  /**
  * Prints a specification or a specification-like snapshot of the composite unit to a PrintWriter.
  * After printing the specification part from {@link UnitModel#print(PrintWriter,String) UnitModel.print()} adds a list
  * of the units within this composite unit and their interconnections.
  */
  public void print(PrintWriter output, String tab) {
    super.print(output,tab);
    output.println(": Composite unit definition for "+getName());
    output.println(":  First, individual units in the composite unit:");
    for (UnitModel u : units.values()) {
      u.print(output,tab+"*");
    }
    output.println(tab+"* connections to/from individual units:");
    for (Connection c : connections.values()) {
      c.print(output,"");
    }
  }
  //------------------------------------------------- traverse ---------------------------------------------------
  /**
  * Traverses the composite unit starting from a given unit.
  * This method recursively calls itself for the units fed by the product streams of <code>unit</code> and thus
  * traverses the flow sheet in the downstream direction.
  * @return true if none of the product stream keys changed during the traversal.
  * @throws PSException when any constituent unit reports a failure to generate a design.
  */
  private boolean traverse(UnitModel unit, HashMap<String,String> keys) throws PSException {
    // Designs the unit, then follows each producing stream variable downstream, propagating before
    // recursing so the next unit already has its feed.
    boolean nochanges = true;
    Debug.println(debuglevel,"CU.traverse: Generating design for "+unit);
    try {
      unit.generateDesign();
    } catch (PSException ex) {
      Debug.println(debuglevel,"CU.traverse: caught exception during design of "+unit);
      Debug.println(debuglevel,"           : "+ex);
      throw ex;
    }
    UnitVar[] vars = unit.getVariables(8);
    if (vars != null) {
      for (UnitVar v : vars) {
        if (v instanceof StreamUnitVar) {
          if (v.is(8)) { // propagate downstream
            Stream s = ((StreamUnitVar)v).get();
            Debug.println(debuglevel,"CU.traverse: product stream, "+unit.getName()+"."+v.getName()+" = "+s);
            String fn = unit.getName()+"."+v.getName();
            // Every producing stream must be non-null, and each must have a stream connection
            // keyed "unit.variable".
            String key = s.getKey();
            if (!key.equals(keys.get(fn))) {
              nochanges = false;
            }
            keys.put(fn,key);
            Debug.println(debuglevel,"CU.traverse: looking for connection "+fn);
            StreamConnection c = (StreamConnection) connections.get(fn);
            Debug.println(debuglevel,"CU.traverse: "+c);
            UnitModel nextunit = units.get(c.getToUnit());
            c.propagate();
            if (!traverse(nextunit,keys)) {
              nochanges = false;
            }
          }
        }
      }
    }
    return nochanges;
  }
  public boolean setFeed(Stream s) {
    Debug.println(debuglevel,"CU.setFeed("+s+")");
    boolean setf = super.setFeed(s);
    Debug.println(debuglevel,"CU->super.setFeed("+s+") = "+setf);
    if (setf) {
      // Looks up the connection keyed "feedtank.feed", which only exists after
      // connect("feedtank","feed",consumer,feedvar). The constructor's input connection is keyed
      // "feed".
      UnitModel first = units.get(connections.get("feedtank.feed").getToUnit());
      Debug.println(debuglevel,"CU.setAndCheckFeed: first unit = "+first);
      setf = first.setAndCheckFeed(s);
      Debug.println(debuglevel,"CU.setAndCheckFeed: first.setAndCheckFeed()="+setf);
    }
    return setf;
  }
//--------------------------------------------- data members ----------------------------------------------------
  /** Stores references to all units within this composite unit. */
  private LinkedHashMap<String,UnitModel> units;
  /** Stores all connections between units within this composite. */
  private HashMap<String,Connection> connections;
  /** Used to store identifiers (keys) for all product streams of each unit. */
  private HashMap<String,String> streams;
  /** Stores all stream connections. */
  private List<StreamConnection> streamConnections;

  //---------------------------------------------- data classes ------------------------------------------------------
  public class Connection implements java.io.Serializable {
    /** Variable in the unit that product information is transmitted from. */
    private String fromvariable;
    /** Unit that product information is transmitted from. */
    private String fromunit;
    /** Variable in the unit that feed information is transmitted to. */
    private String tovariable;
    /** Unit that feed information is transmitted to. */
    private String tounit;

    /**
     * A null unit stands for the composite unit itself; toString() shows it as "unit".
     */
    public Connection(String fromunit, String fromvar, String tounit, String tovar) {
      fromvariable = fromvar;
      this.fromunit = fromunit;
      tovariable = tovar;
      this.tounit = tounit;
    }
    public String getFromUnit() {
      return fromunit;
    }
    public String getFromVariable() {
      return fromvariable;
    }
    public String getToUnit() {
      return tounit;
    }
    public String getToVariable() {
      return tovariable;
    }
    public void print(PrintWriter output, String tab) {
      output.println(this);
    }
    public String toString() {
      return
        (fromunit != null ? fromunit : "unit") + "." + (fromvariable != null ? fromvariable : "") + " -> "+
        (tounit != null ? tounit : "unit") + "." + (tovariable != null ? tovariable : "");
    }
  }

  public class StreamConnection extends Connection {
    public StreamConnection(String from, String fromvar, String to, String tovar) {
      super(from,fromvar,to,tovar);
    }
    /**
    * Propagates the product stream from a unit to a feed stream in another unit in this composite unit.
    * @throws PSException when the feed of the target unit cannot be set.
    */
    public void propagate() throws PSException {
      UnitModel from = units.get(getFromUnit());
      Debug.println(debuglevel,"CU.SC.propagate: from unit="+from);
      Stream fs = from.getStreamVar(getFromVariable());
      UnitModel to = units.get(getToUnit());
      Debug.println(debuglevel,"CU.SC.propagate: "+to+".setAndCheckFeed("+fs+")");
      // The failing Connection is named in the exception; the feed stream is only logged.
      if (!to.setAndCheckFeed(fs)) {
        Debug.println(debuglevel,"CU.SC.propagate: Unable to setAndCheckFeed("+fs+")");
        throw new PSException("Stream connection failed: unable to set feed for "+this);
      }
    }

    public void print(PrintWriter output, String tab) {
      super.print(output,tab);
      // Requires the from-unit to exist in this composite.
      UnitModel from = units.get(getFromUnit());
      Debug.println(debuglevel,"CU.SC.propagate: from unit="+from);
      Stream fs = from.getStreamVar(getFromVariable());
      if (fs != null) {
        fs.print(output,tab+"* ");
      } else {
        // Printed when the producer has no stream yet.
        output.println(tab+": undefined; must not have evaluated the connection yet?");
      }
    }

    public String toString() {
      return "StreamConnection: "+super.toString();
    }
  }

  public class VariableConnection extends Connection {
    public VariableConnection(String from, String fromvar, String to, String tovar) {
      super(from,fromvar,to,tovar);
    }
    public String toString() {
      return "VariableConnection: "+super.toString();
    }
  }

  public class FeedTank extends UnitModel {
    public FeedTank(String name) {
      super(name);
      // The incoming feed is stored in this variable, which the "feedtank.feed" stream connection
      // reads as its source.
      addVar(new StreamUnitVar("feed","Feed to the mini-flowsheet composite unit",8));
    }

    /**
     * Tanks only hold a stream, so there is nothing to design.
     */
    protected void design() throws PSException { }

    public boolean setFeed(Stream feed) {
      ((StreamUnitVar)getVar("feed")).set(feed);
      return true;
    }
  }

  public class ProductTank extends UnitModel {
    public ProductTank(String name) {
      super(name);
      addVar(new StreamUnitVar("product","An output of the mini-flowsheet composite unit",4));
    }

    protected void design() throws PSException { }

    /**
     * Stores the incoming stream as "product", which the variable connection then copies to the
     * composite. Always accepts.
     */
    public boolean setFeed(Stream feed) {
      ((StreamUnitVar)getVar("product")).set(feed);
      return true;
    }
  }
}
