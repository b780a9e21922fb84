package syridor.design.ps;

import syridor.ui.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
   <p>A pseudo-component with user-defined properties. In general,
   information MUST be provided in the data file for each physical
   property overridden. All information must be supplied in
   consistent units.</p>
*/
public class PseudoComponent extends PComponent {

    // Parameters
    public double bp;		// Boiling point (K)
    public double hvap;		// Enthalpy of vapourization (J/mol) (at 1 atm)
    public double vapourenthalpy; // Vapour enthalpy (J/mol)
    public double vapourpressure; // Vapour pressure (Pa)

    /**
       Sets component to some default data
    */
    public PseudoComponent() {
	// The default name "?" with a basis of 1.0 is passed on to the three-argument constructor.
	this("?", "0", 1.0);
    }

    /** A named pseudo-component with a basis of 1.0 and the default data. */
    public PseudoComponent(String name) {
	this(name, "0", 1.0);
    }
    
    public PseudoComponent(String name, String symbol, double basis) {
	super(name, symbol, basis);
	// Defaults until the data file overrides them: 300 K boiling point, zero enthalpies, molecular
	// mass 10 and vapour pressure 1 Pa.
	bp = 300;
	hvap = 0;
	molwt = 10;
	vapourenthalpy = 0;
	vapourpressure = 1;
    }

    /**
       Returns the boiling temperature of this pseudo-component, in [K].
       @return the boiling point
     */ 
    @Override
    public double getbp() throws PhysicalPropertyException {
	return bp;
    }

    @Override
    protected boolean parseLine(String[] words, Parser p) {

	boolean done = true;

	if (words.length == 2) {
	    String w0 = words[0];
	    String w1 = words[1];
	    if (w0.equals("bp")) {
		// molwt has no keyword here; PComponent's molwt line sets it.
		bp = p.evaluate(w1);
	    } else if (w0.equals("hvap")) {
		hvap = p.evaluate(w1);
	    } else if (w0.equals("vapourenthalpy")) {
		vapourenthalpy = p.evaluate(w1);
	    } else if (w0.equals("vapourpressure")) {
		vapourpressure = p.evaluate(w1);
	    } else
		done = false;
	} else
	    done = false;

	// A handled keyword returns false; anything else goes to the superclass.
	return done ? false : super.parseLine(words, p);
    }

    /**
	   Fetches the heat of vapourization of this pseudo-component.
       @param T temperature (K)
       @return the heat of vapourization (J/mol)
       @exception PhysicalPropertyException 
     */
    @Override
    public double pp_heatofvapourization(double T) throws PhysicalPropertyException {
	return hvap;
    }

    /**
	   Fetches the liquid enthalpy of the pseudo component.
*/
    @Override
    public double pp_liquidenthalpy(double T1, double T2) throws PhysicalPropertyException {
	// Liquid enthalpy is the vapour enthalpy less the heat of vapourization; with vapourenthalpy
	// 2000 J/mol and hvap 35000 J/mol it returns -33000 J/mol, whatever the temperatures.
	return pp_vapourenthalpy(T1, T2) - pp_heatofvapourization(T1);
    }

    /**
       Return the relative molecular mass of this component.
*/
    @Override
    public double pp_molwt() throws PhysicalPropertyException {
	return molwt;
    }

    /**
       Fetches the vapour enthalpy for this pseudo-component.
       @param T1 start temperature (K)
       @param T2 end temperature (K)
       @return the enthalpy (J/mol)
       @exception PhysicalPropertyException
     */ 
    @Override
    public double pp_vapourenthalpy(double T1, double T2) throws PhysicalPropertyException {
	return vapourenthalpy;
    }

    /**
       Fetches the vapour pressure for this pseudo-component.
       @param T temperature (K)
       @return the vapour pressure (Pa)
       @exception PhysicalPropertyException
     */ 
    @Override
    public double pp_vapourpressure(double T) throws PhysicalPropertyException {
	return vapourpressure;
    }

    @Override
    public void readrest(DataInput in) throws IOException {
	// Field order must match write exactly: superclass data, then hvap, vapourenthalpy,
	// vapourpressure and bp.
	super.readrest(in);
	hvap = in.readDouble();
	vapourenthalpy = in.readDouble();
	vapourpressure = in.readDouble();
	bp = in.readDouble();
    }

    @Override
    public void write(DataOutput out) throws IOException {
	super.write(out);
	out.writeDouble(hvap);
	out.writeDouble(vapourenthalpy);
	out.writeDouble(vapourpressure);
	out.writeDouble(bp);
    }

    /**
       An inner class to run tests on the physical property routines.
     */
    public static class Test {
	public static void main(String args[]) {
	    try {
		PComponent hydrogen = new PseudoComponent("H2", "0", 100.0);
		PComponent acid = new PseudoComponent("HCN", "0", 100.0);
		System.out.println(hydrogen);
		System.out.println("Vapour pressure is " + hydrogen.pp_vapourpressure(300));
		System.out.println(acid);
		System.out.println("Vapour pressure is " + acid.pp_vapourpressure(300));
		int n = Component.ncomponents();
		for (int i = 0; i < n; i++) {
		    Component c = Component.getComponent(i);
		    System.out.println("Comp " + i + "/" + n + ": " + c);
		}
	    } catch (PhysicalPropertyException pp) {
		System.out.println("Error: " + pp);
	    }
	}
    }
}
