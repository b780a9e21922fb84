package syridor.design.ps;

import syridor.ui.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A component with physical properties. Subclasses give the vapour
 * pressure (atm), the enthalpies (J/mol) and the heat of vapourization.
 * Properties not given are undefined, and asking for one throws
 * PhysicalPropertyException.
 *
 * Input lines: base F (discretisation unit, kmol/s), formula S, molwt M,
 * lden D, lhtc H, vhtc H, cpv c0 c1 c2 c3 (vapour Cp = c0 + c1 T + c2 T^2
 * + c3 T^3), prange Pmin Pmax (atm), trange Tmin Tmax (K).
 */
public abstract class PComponent extends Component {

    protected String formula = "0";
    protected double base = 1.0;              // Discretisation unit for flows (kmol/s)
    protected double bp;                      // Normal (1 atm) boiling point (K)
    protected double[] cpv = null;            // Vapour heat capacity coefficients
    protected double molwt = Double.NaN;      // Relative molecular mass
    /**
     * NaN means "not given". The getters below throw instead of returning it.
     */
    protected double lden = Double.NaN;       // Liquid density
    protected double lhtc = Double.NaN;       // Liquid film heat transfer coefficient
    protected double vhtc = Double.NaN;       // Vapour film heat transfer coefficient
    /**
     * These defaults accept any value from zero up, with no upper bound.
     */
    protected double pmin = 0.0, pmax = Double.POSITIVE_INFINITY;  // Valid pressures (atm)
    protected double tmin = 0.0, tmax = Double.POSITIVE_INFINITY;  // Valid temperatures (K)

    public PComponent() {
        super();
    }

    public PComponent(String name, String formula, double basis) {
        super(name);
        this.formula = formula;
        this.base = basis;
    }

    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public double getbp() throws PhysicalPropertyException {
        return bp;
    }

    public void setLhtc(double h) {
        lhtc = h;
    }

    public void setVhtc(double h) {
        vhtc = h;
    }

    public double getLhtc() throws PhysicalPropertyException {
        return defined(lhtc, "liquid heat transfer coefficient");
    }

    public double getVhtc() throws PhysicalPropertyException {
        return defined(vhtc, "vapour heat transfer coefficient");
    }

    public double pp_lden() throws PhysicalPropertyException {
        return defined(lden, "liquid density");
    }

    public double pp_molwt() throws PhysicalPropertyException {
        return defined(molwt, "molecular weight");
    }

    /**
     * This is the one place that turns an unset property into PhysicalPropertyException.
     */
    private double defined(double value, String what) throws PhysicalPropertyException {
        if (Double.isNaN(value)) throw new PhysicalPropertyException("No " + what + " for component " + this);
        return value;
    }

    public void checkPressure(double p) throws PhysicalPropertyException {
        // The negated test makes a NaN pressure fail too.
        if (!(p >= pmin && p <= pmax))
            throw new PhysicalPropertyException("Pressure " + p + " atm outside the range [" + pmin + ", " + pmax
                    + "] of component " + this);
    }

    public void checkTemperature(double t) throws PhysicalPropertyException {
        // The negated test makes a NaN temperature fail too.
        if (!(t >= tmin && t <= tmax))
            throw new PhysicalPropertyException("Temperature " + t + " K outside the range [" + tmin + ", " + tmax
                    + "] of component " + this);
    }

    /** Vapour pressure (atm) at T (K). */
    public abstract double pp_vapourpressure(double T) throws PhysicalPropertyException;

    /** Vapour enthalpy change (J/mol) from T1 to T2. */
    public abstract double pp_vapourenthalpy(double T1, double T2) throws PhysicalPropertyException;

    /** Liquid enthalpy change (J/mol) from T1 to T2. */
    public abstract double pp_liquidenthalpy(double T1, double T2) throws PhysicalPropertyException;

    /** Heat of vapourization (J/mol) at T (K). */
    public abstract double pp_heatofvapourization(double T) throws PhysicalPropertyException;

    protected boolean parseLine(String[] words, Parser p) {
        boolean found = true;
        String w = words[0];
        // Each keyword needs its exact word count. A line with a wrong count is passed to the
        // superclass instead.
        if (words.length == 2 && w.equals("base")) base = p.evaluate(words[1]);
        else if (words.length == 2 && w.equals("formula")) formula = words[1];
        else if (words.length == 2 && w.equals("molwt")) molwt = p.evaluate(words[1]);
        else if (words.length == 2 && w.equals("lden")) lden = p.evaluate(words[1]);
        else if (words.length == 2 && w.equals("lhtc")) lhtc = p.evaluate(words[1]);
        else if (words.length == 2 && w.equals("vhtc")) vhtc = p.evaluate(words[1]);
        else if (words.length == 5 && w.equals("cpv")) {
            // A new array lets a repeated cpv line replace all four coefficients.
            cpv = new double[4];
            for (int i = 0; i < 4; i++) cpv[i] = p.evaluate(words[i + 1]);
        } else if (words.length == 3 && w.equals("prange")) {
            pmin = p.evaluate(words[1]);
            pmax = p.evaluate(words[2]);
        } else if (words.length == 3 && w.equals("trange")) {
            tmin = p.evaluate(words[1]);
            tmax = p.evaluate(words[2]);
        } else found = false;
        // A recognised line returns false, as QualifiedProblem does for its own keyword. Any other
        // line goes to the superclass.
        return found ? false : super.parseLine(words, p);
    }

    public void print(PrintWriter pw, String indent) {
        super.print(pw, indent);
        pw.println(indent + "Component " + getName() + " (" + formula + "), index " + index + ", key " + getKey()
                + ", base " + base + " kmol/s");
        if (cpv != null)
            pw.println(indent + "cpv = " + cpv[0] + " + " + cpv[1] + " T + " + cpv[2] + " T^2 + " + cpv[3] + " T^3");
        pw.println(indent + "molwt " + molwt + ", lden " + lden + ", lhtc " + lhtc + ", vhtc " + vhtc);
        pw.println(indent + "valid for P in [" + pmin + ", " + pmax + "] atm, T in [" + tmin + ", " + tmax + "] K");
    }

    /** Reads the data that write puts after the class and component names. */
    public void readrest(DataInput in) throws IOException {
        // The order must match write field for field. cpv and bp are not in this record.
        formula = in.readUTF();
        base = in.readDouble();
        molwt = in.readDouble();
        lden = in.readDouble();
        lhtc = in.readDouble();
        vhtc = in.readDouble();
        pmin = in.readDouble();
        pmax = in.readDouble();
        tmin = in.readDouble();
        tmax = in.readDouble();
    }

    /** Writes the class name, the component name, then the data readrest reads. */
    public void write(DataOutput out) throws IOException {
        // The class and component names come first, and readrest starts after them.
        out.writeUTF(getClass().getName());
        out.writeUTF(getName());
        out.writeUTF(formula);
        out.writeDouble(base);
        out.writeDouble(molwt);
        out.writeDouble(lden);
        out.writeDouble(lhtc);
        out.writeDouble(vhtc);
        out.writeDouble(pmin);
        out.writeDouble(pmax);
        out.writeDouble(tmin);
        out.writeDouble(tmax);
    }
}
