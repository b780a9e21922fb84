package syridor.design.ps;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * A stream of one or more phases at a temperature (K) and pressure (atm).
 * Input: add PHASE, temperature T, pressure P, coallesce, print.
 */
public class PStream extends Stream {

    protected Vector<Phase> phases = new Vector<Phase>();
    protected double temperature = 273.15;
    protected double pressure = 1.0;

    public PStream() {
        super();
    }

    public void add(Phase p) {
        phases.addElement(p);
        // Clearing encoded makes the key be rebuilt from the phases on next use.
        encoded = false;
    }

    /** All phases merged into one new Phase, in the state of the first. */
    public Phase coallesce() {
        // Cloning the first phase keeps the merge from changing this stream's own phase. An empty
        // stream gives a new Phase.
        Phase all = phases.isEmpty() ? new Phase() : (Phase) phases.elementAt(0).clone();
        try {
            for (int i = 1; i < phases.size(); i++) all.add(phases.elementAt(i));
        } catch (SizeLimitsExceeded e) {
            // This is rethrown unchecked because getComposition declares no checked exception.
            throw new IllegalStateException("Cannot coallesce stream " + this + ": " + e.getMessage());
        }
        return all;
    }

    /** An independent copy of this stream and its phases. */
    public PStream copy() {
        return (PStream) clone();
    }

    public Object clone() {
        PStream s = (PStream) super.clone();
        // super.clone shares the phase vector, so both the vector and each phase are replaced to
        // keep copies independent.
        s.phases = new Vector<Phase>();
        for (Phase p : phases) s.phases.addElement((Phase) p.clone());
        return s;
    }

    protected void generateKey() {
        StringBuffer sb = new StringBuffer();
        // The key is the phase keys in order, so phase order changes the key.
        for (Phase p : phases) sb.append(p.getKey());
        key = new String(sb);
        encoded = true;
    }

    public Composition getComposition() {
        return coallesce();
    }

    public double getFlow() {
        double f = 0.0;
        for (Phase p : phases) f += p.getFlow();
        return f;
    }

    /** Scales every phase so that the total flow is f. */
    public void setFlow(double f) {
        double total = getFlow();
        // Scaling is proportional: phases of 2 and 6 (total 8) set to 4 become 1 and 3. A zero
        // total leaves every phase at zero.
        for (Phase p : phases) p.setFlow(total > 0.0 ? p.getFlow() * f / total : 0.0);
        encoded = false;
    }

    /** Sets the temperature, checked against the range of every component. */
    public void setTemperature(double t) throws PhysicalPropertyException {
        // Every phase is checked before assigning, so a failure leaves the temperature unchanged.
        for (Phase p : phases) p.checkTemperature(t);
        temperature = t;
    }

    /** Sets the pressure, checked against the range of every component. */
    public void setPressure(double pr) throws PhysicalPropertyException {
        // Every phase is checked before assigning, so a failure leaves the pressure unchanged.
        for (Phase p : phases) p.checkPressure(pr);
        pressure = pr;
    }

    /** Enthalpy (flow times J/mol) of all phases at the stream's temperature and pressure. */
    public double pp_enthalpy() throws PhysicalPropertyException {
        double h = 0.0;
        for (Phase p : phases) h += p.pp_enthalpy(temperature, pressure);
        return h;
    }

    public void initialize() {
        initialized = true;
    }

    public void mapToDiscrete() {
        for (Phase p : phases) p.mapToDiscrete();
        encoded = false;
    }

    public void print(PrintWriter out, String indent) {
        super.print(out, indent);
        out.println(indent + "Stream " + getKey() + " at T=" + temperature + " K, P=" + pressure + " atm, "
                + phases.size() + " phase(s), flow " + getFlow() + " kmol/s");
        for (int i = 0; i < phases.size(); i++) phases.elementAt(i).print(out, indent + "  " + (i + 1) + ": ");
    }
}
