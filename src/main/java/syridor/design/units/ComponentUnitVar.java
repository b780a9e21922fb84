package syridor.design.units;

import syridor.design.ps.Component;
import syridor.design.ps.KistaComponent;
import syridor.design.ps.PStream;
import syridor.design.ps.Phase;
import syridor.design.ps.PhysicalPropertyException;
import syridor.design.ps.SizeLimitsExceeded;
import syridor.ui.Parser;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

//===================================== ComponentUnitVar =========================================
/**
* A unit variable for choosing between components.
* Used, e.g., to choose a key component for separation.
*/
public class ComponentUnitVar extends UnitVar implements Cloneable {
  
  public ComponentUnitVar() {
    super();
  }
  public ComponentUnitVar(String name, String desc, int flag) {
    super(name,desc,flag);
  }
  public String generateSingleLine() {
    // Requires a selected component, because get() returns null when none is selected.
    return "Component "+getName()+" "+get().getName();
  }
  //---------------------------------------------------- get ---------------------------------------------------------
  /** Returns the currently selected component. */
  public Component get() {
    // Null when nothing has been set or current is at or beyond the end of the list.
    if (comps!=null && current<comps.size()) {
      return comps.elementAt(current);
    } else {
      return null;
    }
  }
  //---------------------------------------------------- getAlternativeIndex -----------------------------------------
  public int getAlternativeIndex() {
    return current;
  }
  //---------------------------------------------------- parseLine ---------------------------------------------------
  protected boolean parseLine(String[] word, Parser parser) {
    boolean result = false;
    boolean processed = false;
    switch (word.length) {
    case 2:
      String key = word[0], value = word[1];
      if (key.equals("value")) {
        processed = true;
        // A Component becomes a one-element set. A PStream contributes all components of its
        // coalesced stream.
        Object token = parser.getIdentifier(value);
        if (token instanceof Component) {
          set((Component)token);
        }
        else if (token instanceof PStream) {
          set((PStream)token);
        }
        else {
          parser.error("Unrecognized type of value");
        }
      }
    }
    if (!processed) {
      result = super.parseLine(word,parser);
    }
    // False both for a handled "value" line and when the superclass does not handle the line.
    return result;
  }
  //---------------------------------------------------- parseSingleLine ---------------------------------------------
  /**
  * Parses a single-line of specification input.
  * @param word[1] name of the component variable
  * @param word[2] name of the component
  */
  public void parseSingleLine(String[] word, Parser parser) {
    if (word.length==3) {
      name = word[1];
      Object token = parser.getIdentifier(word[2]);
      if (token==null || !(token instanceof Component)) {
        parser.error(word[2]+" is not a Component object.");
      } else {
        set((Component)token);
      }
    } else {
      parser.error("Definition of "+this+" requires 2 arguments: name component");
    }
  }
  //---------------------------------------------------- print -------------------------------------------------------
  public void print(PrintWriter output, String tab) {
    Component cur = get();
    String s = "undefined";
    if (cur!=null) {
      s = cur.toString();
    }
    if (isSpecification()) {
      output.print(getDescription()+": "+getName()+" = "+s+" from set {");
      // Lists every alternative, not only the selected one.
      Enumeration e = comps.elements();
      while(e.hasMoreElements()) {
        Component c = (Component) e.nextElement();
        output.print(" "+c);
      }
      output.println(" }");
    } else {
      output.println(getName()+" = "+s+" ("+getDescription()+")");
    }
  }
  //---------------------------------------------------- set ---------------------------------------------------------
  /**
  * Defines the set of components to choose from as a single component.
  */
  public void set(Component c) {
    // Each set() replaces the whole list and resets the selection to the first entry, so any
    // earlier selection is lost.
    comps = new Vector<Component>();
    comps.addElement(c);
    current = 0;
  }
  /**
  * Defines the set of components to choose from as array of components.
  */
  public void set(Component[] cs) {
    comps = new Vector<Component>();
    for (int i=0; i<cs.length; i++) {
      comps.addElement(cs[i]);
    }
    current = 0;
  }
  /**
  * Defines the set of components to choose from as a vector of components.
  * @param cs The vector should contain Component objects
  */
  public void set(Vector<Component> cs) {
    // Later changes to the caller's vector do not change the alternatives; the Component objects
    // themselves are shared.
    comps = new Vector<Component>(cs);
    current = 0;
  }
  /**
  * Defines the set of components to choose from as a phase.
  */
  public void set(Phase p) {
    comps = new Vector<Component>();
    // Alternatives follow the phase's component index order.
    for (int i=0; i<p.getnc(); i++) {
      comps.addElement(p.getComponent(i));
    }
    current = 0;
  }
  /**
  * Defines the set of components to choose from as a process stream.
  * This method uses the components of the coalesced stream.
  */
  public void set(PStream ps) {
    set(ps.coallesce());
  }
  /**
  * Sets the alternatives of this {@link UnitVar UnitVar} from another {@link UnitVar UnitVar}.
  * The {@link UnitVar UnitVar} provided should be also a {@link ComponentUnitVar ComponentUnitVar}.
  */
  public void set(UnitVar unitvar) {
    set(((ComponentUnitVar)unitvar).get());
  }
  //---------------------------------------------------- nAlternatives -----------------------------------------------
  public int nAlternatives() {
    return comps.size();
  }
  //---------------------------------------------------- selectAlternative -------------------------------------------
  public void selectAlternative(int i) {
    // No range check. An index at or beyond nAlternatives() makes get() return null and toString()
    // give "undefined".
    current = i;
  }
  //---------------------------------------------------- toString ----------------------------------------------------
  public String toString() {
    if (comps!=null && current<comps.size()) {
      return comps.elementAt(current).toString();
    } else {
      return "undefined";
    }
  }
  //---------------------------------------------------- clone -------------------------------------------------------
  public Object clone() {
    ComponentUnitVar copy = (ComponentUnitVar) super.clone();
    // The clone gets its own list of alternatives but shares the Component objects.
    copy.comps = new Vector<Component>(comps);
    return copy;
  }
  //---------------------------------------------------- data members ------------------------------------------------
  private Vector<Component> comps = new Vector<Component>();
  /** Points to the currently selected member of <code>comps</code>. */
  int current;

  //================================== Test ======================================
  public static class Test {
    public static void main(String[] args) {
      double[] k = new double[4];
      KistaComponent h2 = new KistaComponent("H2","0",10,20,k);
      KistaComponent hcn = new KistaComponent("HCN","0",10,320,k);
      k = new double[] { 5.409, 0.1781, -0.0000694, 0 };
      KistaComponent c2 = new KistaComponent("C2","0",10,184.3,k);
      Phase p = new Phase();
      try {
        p.add(h2,100);
        p.add(hcn,50);
        p.add(c2,250);
        p.setPhase(1);
        PStream ps = new PStream();
        ps.add(p);
        ps.setPressure(18);
        ComponentUnitVar cuv = new ComponentUnitVar("key","Key component for separation",1);
        // Three components in the phase give three alternatives, printed as indices 0 to 2.
        cuv.set(ps);
        int na = cuv.nAlternatives();
        for (int i=0; i < na; i++) {
          cuv.selectAlternative(i);
          System.out.println("Alternative "+i+": "+cuv.get());
        }
      } catch (SizeLimitsExceeded ex) {
        System.out.println(ex);
      } catch (PhysicalPropertyException ex) {
        System.out.println(ex);
      }
    }
  }

}
