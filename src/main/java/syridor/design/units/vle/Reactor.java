package syridor.design.units.vle;

import syridor.base.Settings;
import syridor.design.ps.PSException;
import syridor.design.ps.Component;
import syridor.design.ps.PComponent;
import syridor.design.ps.PStream;
import syridor.design.ps.Phase;
import syridor.design.ps.PseudoComponent;
import syridor.design.units.BooleanUnitVar;
import syridor.design.units.HTRUnitVar;
import syridor.design.units.RealUnitVar;
import syridor.design.units.StreamUnitVar;
import syridor.design.units.UnitModel;
import syridor.ui.Parser;
import syridor.util.expr.CompiledExpression;
import syridor.util.expr.Equations;

/** 
 * A simple VLE reactor model. Only cares about 
 * mass balance using "rigourous" flow evaluation,
 * as described in {@link Reaction#react}.
 *
 * @see Reaction
 */
public class Reactor extends UnitModel {

/** Temporarily required boolean variable. */
private boolean makeupAllowed;
/** Reaction carried out in the reactor. */
private Reaction reaction=null;

public Reactor() {
	super();
	descvar="Simple VLE reactor model";
	addVar(new StreamUnitVar("feed", "Feed to unit", 4));
	addVar(new StreamUnitVar("output", "Top product", 8));
	addVar(new StreamUnitVar("makeup", "Makeup stream", 32));
	addVar(new RealUnitVar("conversion", "Conversion rate", 1));
	addVar(new RealUnitVar("ldratio", "Ratio of length to diameter", 64));
	addVar(new BooleanUnitVar("makeupAllowed", "Can makeup streams be used", 64));
	addVar(new HTRUnitVar("Q", "Cooling/Heating required", 16));

	variables.define("capcost", "Capital cost of reactor [$]");
	variables.define("D", "Diameter of reactor [m]");
	variables.define("L", "Length of reactor [m]");
	variables.define("V", "Volume of reactor [m^2]"); //Reactor volume
	//TODO create use an ExpressionBasedVariables object instead

	modelEquations = new Equations(new String[] {
		"D = (4*V/(Pi*ldratio))^(1/3)",
		"L = ldratio * D",
		"capcost = 1917*D^1.066"
	});
	// The equations treat the reactor as a cylinder, V = Pi*D^2*L/4 with L = ldratio*D. Example:
	// ldratio 2 and V = Pi/2 give D = 1, L = 2 and capcost 1917.
	model = modelEquations.getCompiledExpression();
}

/** Clones this reactor, including its reaction. */
public Object clone() {
	// The reaction is cloned too, so each clone reacts its own feed and keeps its own output and
	// makeup streams.
	Reactor copy = (Reactor) super.clone();
	if(reaction != null) {
		copy.reaction = (Reaction) reaction.clone();
	}
	return copy;
}

/**
 * Performs the design calculations and assigns
 * selected values to unit operation object.
 * Updates unit operation (sets new value for
 * corresponding variables).
 */
public void design() throws PSException {
	//Take conversion value
	double conv;
	// reaction must be set and given a feed through setFeed before design. react() must run before
	// estimateVolume, which reads its key flow and output.
	conv = getRealVar("conversion");
	if(Settings.debug > 4) {
		System.out.println("Reactor conversion: " + conv);
	}
	reaction.setConversion(conv);
	reaction.react();
	estimateVolume(reaction);
	((HTRUnitVar) getVar("Q")).set(reaction.getHTR());
	((StreamUnitVar) getVar("output")).set(reaction.getOutput());
	((StreamUnitVar) getVar("makeup")).set(reaction.getMakeup());
}

/**
 * Calculates the reactor volume (V) from the mass balance: product rate
 * (the key flow, already times the conversion) divided by the reaction rate, then divided
 * by the molar fraction of each reactant in the output.
 * @param b Reaction object used to react in this reactor
 */
protected void estimateVolume(Reaction b) {
	double prodrate, v;
	// keyflow already includes conversion: base 10 and conversion 0.7 give 7, then 0.7 for a
	// rate of 10. A zero rate yields an infinite or NaN volume.
	prodrate = b.getKeyFlow(); //This is rate of product needed
	prodrate /= b.getRate(variables);
	v = prodrate;

	/** Scale volume estimate to account for feed fraction */
	PStream output = b.getOutput();
	Phase coallph = output.coallesce();
	for (int i=0; i<coallph.getnc(); i++) {
		Component comp =coallph.getComponent(i);
		if (b.isReactant(comp)) { 
			// V is divided once per reactant in the output. With fractions 0.075 for a and b (3 of
			// 40), 0.7 becomes about 124.4. A reactant with zero fraction makes V infinite.
			v *= 1.0 / coallph.getxf(i);
		}
	}
	variables.set("V", v);
}

/**
 * Parses one object definition line. Handles <code>reaction</code> &lt;identifier&gt;,
 * passes anything else to the unit model.
 */
protected boolean parseLine(String[] args, Parser par) {
	String arg1;
	boolean defined=true;
	
	// Only a two-token reaction line is handled here. A handled line returns false; everything
	// else goes to the superclass.
	if(args.length == 2) {
		arg1 = args[0];
		if (arg1.equals("reaction")) {
			reaction = (Reaction) par.getIdentifier(args[1]);
		} else {
			defined=false;
		}
	} else {
		defined=false; 
	}
	if (defined) {
		return(false);
	} else {
		return(super.parseLine(args, par));
	}
}

/**
 * Sets an input stream to this reactor, but performs some tests before.
 * For reactors, this is a check of feasibility that is run over
 * the reaction used.
 * @return true if feed is suitably used as input for unit ops, false if there's
 *      something wrong (when design() is called the design functions will
 *      no render appropiate results).
 */
public boolean setFeed(syridor.design.ps.Stream d) {
	boolean ok=false;
	// Feeds of other Stream types are rejected. reaction must be set before this call, and the
	// reaction's suitability decides the result.
	if(d instanceof PStream) {
		if(super.setFeed(d)) {
			makeupAllowed = ((BooleanUnitVar) getVar("makeupAllowed")).get(); 
			reaction.setFeed((PStream) d);
			ok = reaction.isSuitable();
		}
	} else {
		ok=false;
	}
	return(ok); 
}

/**
 * Sets the reaction for this reactor.
 */
public final void setReaction(Reaction r) {
	reaction=r;
}

/** Test for reactor objects */
static public class Test {
public static void main(String[] args) {
	Reactor u=null;
	int i;

	try {
		//Component test
		PComponent[] cs = new PComponent[3];
		cs[0] = new PseudoComponent("a"); 
		cs[1] = new PseudoComponent("b"); 
		cs[2] = new PseudoComponent("c"); 
		int[] stoich = new int[3];
		stoich[0]=-1; stoich[1]=-1; //Reactants
		stoich[2]=2; //Product
		Reaction r1 = new Reaction(cs, stoich, new CompiledExpression("10"));
		Phase p1 = new Phase();
		p1.add(cs[0],10.0);
		p1.add(cs[1],10.0);
		p1.add(new PseudoComponent("d"),2.0*10.0);
		for (Granularity g :
			new Granularity[] {
				new Granularity("a", 1.0),
				new Granularity("b", 1.0),
				new Granularity("c", 1.0),
				new Granularity("d", 1.0)}) ((PComponent) Component.find(g.getComponentName())).setBase(g.base);
		PStream f1 = new PStream(); 
		f1.add(p1);

		u = new Reactor();
		u.setName("reactor");
		u.setDescription("Simple Reactor");
		u.setReaction(r1);
		u.initialize();
		u.setRealVar("conversion", 0.7, 0.95, 2);
		u.setRealVar("ldratio", 2.0, 2.0, 1);
		u.setFeed(f1);
		u.prepareForAlternatives();
		
		UnitModel x = (UnitModel) u.clone(); 
		int nalts;
		nalts = u.nAlternatives();
		System.out.println("Unit " + u.getName() + " has " + nalts + " alternatives.");
		for(i=0;i < nalts;i++) {
			u.selectAlternative(i);
			System.out.println("Alternative " + i + ": ");
			u.generateDesign();
			u.print();
			System.out.println("Status of design: " + u.getDesignStatus());
		}
		u.print();
		x.print();
		
		System.out.println("-------------------- makeup stream test ----------");
		//Makeup stream test
		boolean[] makeups = {false, true, false};
		Reaction rmakeup = new Reaction(cs, stoich, makeups, new CompiledExpression("20"));
		Phase p2 = new Phase();
		p2.add(cs[0],10.0);
		PStream f2 = new PStream(); 
		f2.add(p2);

		Reactor umakeup = new Reactor();
		umakeup.setName("reactor");
		umakeup.setDescription("With makeup");
		umakeup.setReaction(rmakeup);
		umakeup.initialize();
		umakeup.setRealVar("conversion", 0.8, 0.8, 1);
		umakeup.setRealVar("ldratio", 2.0, 2.0, 1);
		umakeup.setFeed(f2);

		umakeup.prepareForAlternatives();

		nalts = umakeup.nAlternatives();
		System.out.println("Makeup reactor unit: " + nalts + " alternatives");
		
		for(i=0;i< nalts;i++) {
			umakeup.selectAlternative(i);
			umakeup.generateDesign();
			umakeup.print();
		}
	} catch (Exception e) {
		System.out.println(e.getMessage());
	} 
}
}
}
