/*
 * Splits one feed into two streams with the same makeup as the feed and a share of its flow each.
 * design reads the ratio variable, copies the feed twice, scales the flows and stores the copies
 * as output0 and output1. The model equation fixes capcost at zero.
 */
package syridor.design.units.vle;

import syridor.design.ps.PSException;
import syridor.design.ps.PStream;
import syridor.design.units.RealUnitVar;
import syridor.design.units.StreamUnitVar;
import syridor.design.units.UnitModel;
import syridor.util.expr.Equations;

/**
 * Ideal (no effects) stream splitter, generally used
 * for binary choices. Divides the feed between two
 * outputs according to the ratio variable.
 */
public class Splitter extends UnitModel {

public Splitter() {
	this("splitter", "Binary choice pseudo unit model for superstructure definitions");
}

public Splitter(String symbol, String explanation) {
	super(symbol);
	descvar = explanation;
	addVar(new StreamUnitVar("feed", "Main feed", 4));
	addVar(new StreamUnitVar("output0", "First choice", 8));
	addVar(new StreamUnitVar("output1", "Second choice", 8));
	addVar(new RealUnitVar("ratio", "Amount to send to second output stream as ratio of feed flow.",
		66, 0d, 1d, 1));
	modelEquations = new Equations("capcost = 0.0");
	model = modelEquations.getCompiledExpression();
}

public void design() throws PSException {
	double split;
	split = getRealVar("ratio");
	PStream f = (PStream) getStreamVar("feed");
	// Each output is a separate copy of the feed, so scaling one flow leaves the other and the
	// feed unchanged. With feed flow 100 and ratio 0.3, output0 gets 70 and output1 gets 30.
	PStream[] outs = { f.copy(), f.copy() };
	double flow = f.getFlow();
	outs[0].setFlow((1.0 - split)*flow);
	outs[1].setFlow(split*flow);
	setStreamVar("output0", outs[0]);
	setStreamVar("output1", outs[1]);
}

/** Test for splitter objects */
static public class Test {
public static void main(String[] argv) {
}
}//Test
}
