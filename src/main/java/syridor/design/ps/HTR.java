package syridor.design.ps;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.util.ParseException;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * A heat transfer requirement: one process stream to be heated (cold stream) or cooled
 * (hot stream) from Tin to Tout with a given duty. An unnamed requirement is named after its
 * kind and temperatures, e.g. <code>C350.0-450.0</code>.
 */
public class HTR extends EGO {

    /** 0 for a cold stream (needs heating), 1 for a hot stream (needs cooling). */
    protected int kind;
    /** Inlet and outlet temperatures [K], pressure [atm], duty [kW], film coefficient
        [kW/m^2/K] and flow [kmol/s]. */
    protected double Tin, Tout, P, Q, h, flow;
    /** Phase after the transfer (1 liquid, 2 vapour; 0 if not given). */
    protected int phase;
    /** An optional requirement needs not be met by a utility. */
    protected boolean optional = false;

    public HTR(int kind, double Tin, double Tout, double P, double Q, double h, double flow, int phase) {
        super();
        type = "htr";
        this.kind = kind;
        this.Tin = Tin;
        this.Tout = Tout;
        this.P = P;
        this.Q = Q;
        this.h = h;
        this.flow = flow;
        this.phase = phase;
        // The name is set last, after kind is stored, because isCold reads kind.
        setName((isCold() ? "C" : "H") + Settings.Tformat.format(Tin) + "-" + Settings.Tformat.format(Tout));
    }

    public boolean isCold() { return kind == 0; }

    public double getTin() { return Tin; }

    public double getTout() { return Tout; }

    /** Duty [kW]. */
    public double getDuty() { return Q; }

    /** Film heat transfer coefficient [kW/m^2/K]. */
    public double getHeatTransferCoefficient() { return h; }

    public boolean isOptional() { return optional; }

    public void setOptional(boolean optional) { this.optional = optional; }

    /**
     * Designs the exchanger that meets this requirement with the cheapest utility that can.
     * @param u The utilities to choose from.
     * @return The exchangers designed.
     * @exception DesignError No utility fits, or the exchanger cannot be designed.
     */
    public HeatExchanger[] satisfy(Utilities u) throws DesignError {
        Utility util = u.find(kind, Tin, Tout);
        HeatExchanger hex = Data.getHEX();
        // The process side always gets this requirement's own temperatures, coefficient, pressure
        // and duty.
        hex.setProcessStream(this, Tin, Tout, h, P, Q);
        hex.setOtherStream(util);
        try {
            hex.design();
        } catch (ArithmeticException e) {
            throw new DesignError(getName() + " with " + util.getName() + ": " + e.getMessage());
        }
        return new HeatExchanger[] { hex };
    }

    /**
     * Meets this requirement through the first of the heat links given (a {@link VHL} or other
     * {@link LimitedUtility}), or through the utilities when none is given.
     * @param quals The heat link qualifiers allotted to this requirement.
     * @param u The utilities to use without heat links.
     * @return The exchangers designed.
     * @exception SingleQualifierNotAppropriateException A qualifier is not a heat link that can
     * take this stream: heating (positive duty) for a cold stream, cooling for a hot one, hotter
     * (colder) than the stream at both ends, with a limit above this duty.
     * @exception DesignError No heat link is given and no utility fits.
     * @exception ParseException The exchanger model cannot be evaluated with the heat link.
     */
    public HeatExchanger[] satisfy(Vector<Qualifier> quals, Utilities u)
        throws SingleQualifierNotAppropriateException, DesignError, ParseException {
        if (quals == null || quals.isEmpty()) return satisfy(u);
        // Every qualifier is checked before anything is designed, though only the first is used.
        for (Qualifier q : quals) {
            if (!(q instanceof LimitedUtility)) throw new SingleQualifierNotAppropriateException(q);
            LimitedUtility l = (LimitedUtility) q;
            // The approach is the smaller of the two end differences, with the link's inlet
            // against the stream's outlet. A cold stream 350 to 450 K with a link 500 to 460 K
            // gives min(50, 110) = 50.
            double dt = isCold() ? Math.min(l.getTin() - Tout, l.getTout() - Tin)
                                 : Math.min(Tin - l.getTout(), Tout - l.getTin());
            // A heating link has positive maximum duty and a cooling link negative. The duty must
            // be strictly below its magnitude, so an equal duty is rejected, as is a zero
            // approach.
            if ((isCold() ? l.getMaximumDuty() <= 0 : l.getMaximumDuty() >= 0) || dt <= 0
                || Q >= Math.abs(l.getMaximumDuty()))
                throw new SingleQualifierNotAppropriateException(q);
        }
        LimitedUtility link = (LimitedUtility) quals.firstElement();
        HeatExchanger hex = link.getNewHEX();
        hex.setProcessStream(this, Tin, Tout, h, P, Q);
        hex.setOtherStream(link);
        try {
            hex.design();
        } catch (ArithmeticException e) {
            // This is thrown as ParseException so that QualifiedProblem catches it and tries the
            // next link.
            throw new ParseException(getName() + " with " + link + ": " + e.getMessage());
        }
        return new HeatExchanger[] { hex };
    }

    public void print(PrintWriter pw, String indent) {
        pw.println(indent + this);
    }

    public String toString() {
        return getName() + ": " + (isCold() ? "cold" : "hot") + " stream from " + Settings.Tformat.format(Tin)
            + " to " + Settings.Tformat.format(Tout) + " K, " + Settings.Qformat.format(Q) + " kW at "
            + Settings.Pformat.format(P) + " atm, h=" + h + " kW/m^2/K, flow " + flow + " kmol/s"
            + (optional ? " (optional)" : "");
    }
}
