package syridor.design.pp;

import syridor.base.EGO;
import syridor.design.ps.Component;
import syridor.design.ps.PhysicalPropertyException;
import syridor.ui.Parser;

import java.io.PrintWriter;

/**
 * The vapour-liquid equilibrium data of one component. Data not given are
 * undefined, and asking for them throws PhysicalPropertyException.
 *
 * Input lines: component NAME, bp T (K), antoine A B C for
 * ln(Psat/atm) = A - B/(T + C) with T in K, trange Tmin Tmax (K, the range of
 * the vapour pressure correlation), hvap H (J/mol), cpv c0 c1 c2 c3 and
 * cpl c0 c1 c2 c3 (vapour and liquid Cp = c0 + c1 T + c2 T^2 + c3 T^3, J/mol/K),
 * mw M (kg/kmol), lden D (kg/m3), lhtc H and vhtc H (W/m2/K).
 */
public class VLEComponentProperties extends EGO {

    protected Component component = null;
    /**
     * NaN and null mark data not given, and the getters throw for them.
     */
    protected double bp = Double.NaN;
    protected double[] antoine = null;
    /**
     * Without a trange line the vapour pressure has no temperature limit.
     */
    protected double tmin = 0.0, tmax = Double.POSITIVE_INFINITY;
    protected double hvap = Double.NaN;
    protected double[] cpv = null;
    protected double[] cpl = null;
    protected double mw = Double.NaN;
    protected double lden = Double.NaN;
    protected double lhtc = Double.NaN;
    protected double vhtc = Double.NaN;

    public VLEComponentProperties() {
        super();
        type = "vlecomponent";
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Returns the field itself, not a copy, or null if no cpv line was read.
     */
    public double[] getCpv() {
        return cpv;
    }

    public double getBp() throws PhysicalPropertyException {
        return defined(bp, "boiling point");
    }

    public double getHeatOfVapourization(double T) throws PhysicalPropertyException {
        return defined(hvap, "heat of vapourization");
    }

    public double getMw() throws PhysicalPropertyException {
        return defined(mw, "molecular weight");
    }

    public double getLden() throws PhysicalPropertyException {
        return defined(lden, "liquid density");
    }

    public double getLhtc() throws PhysicalPropertyException {
        return defined(lhtc, "liquid heat transfer coefficient");
    }

    public double getVhtc() throws PhysicalPropertyException {
        return defined(vhtc, "vapour heat transfer coefficient");
    }

    /** Vapour pressure (atm) at T (K) by the Antoine equation. */
    public double calculateVapourPressure(double T) throws PhysicalPropertyException {
        if (antoine == null) throw new PhysicalPropertyException("No vapour pressure data for " + this);
        // Written negated so that a NaN temperature is rejected too.
        if (!(T >= tmin && T <= tmax))
            throw new PhysicalPropertyException("Temperature " + T + " K outside the range [" + tmin + ", " + tmax
                    + "] of the vapour pressure of " + this);
        // E.g. A=10, B=3000, C=-50 at T=350 K: 10 - 3000/300 = 0, so Psat = 1 atm.
        return Math.exp(antoine[0] - antoine[1] / (T + antoine[2]));
    }

    /** Vapour enthalpy change (J/mol) from T1 to T2. */
    public double calculateVapourEnthalpy(double T1, double T2) throws PhysicalPropertyException {
        return integral(cpv, "vapour", T1, T2);
    }

    /** Liquid enthalpy change (J/mol) from T1 to T2. */
    public double calculateLiquidEnthalpy(double T1, double T2) throws PhysicalPropertyException {
        return integral(cpl, "liquid", T1, T2);
    }

    private double integral(double[] c, String what, double T1, double T2) throws PhysicalPropertyException {
        if (c == null) throw new PhysicalPropertyException("No " + what + " heat capacity for " + this);
        double h = 0.0;
        // The integral of Cp over [T1, T2], negative when T2 < T1; e.g. c = {30, 0, 0, 0} from 300
        // to 400 K gives 3000 J/mol. It needs the four coefficients that the cpv and cpl lines
        // give.
        for (int i = 0; i < 4; i++) h += c[i] * (Math.pow(T2, i + 1) - Math.pow(T1, i + 1)) / (i + 1);
        return h;
    }

    private double defined(double value, String what) throws PhysicalPropertyException {
        if (Double.isNaN(value)) throw new PhysicalPropertyException("No " + what + " for " + this);
        return value;
    }

    protected boolean parseLine(String[] words, Parser p) {
        boolean found = true;
        String w = words[0];
        // The word count selects the form, and a known keyword with the wrong count is left to the
        // superclass.
        int n = words.length;
        if (n == 2 && w.equals("component")) {
            Object o = p.getIdentifier(words[1]);
            if (o instanceof Component) component = (Component) o;
            else p.error(words[1] + " is not a component");
        } else if (n == 2 && w.equals("bp")) bp = p.evaluate(words[1]);
        else if (n == 2 && w.equals("hvap")) hvap = p.evaluate(words[1]);
        else if (n == 2 && w.equals("mw")) mw = p.evaluate(words[1]);
        else if (n == 2 && w.equals("lden")) lden = p.evaluate(words[1]);
        else if (n == 2 && w.equals("lhtc")) lhtc = p.evaluate(words[1]);
        else if (n == 2 && w.equals("vhtc")) vhtc = p.evaluate(words[1]);
        else if (n == 4 && w.equals("antoine")) antoine = numbers(words, p);
        else if (n == 3 && w.equals("trange")) {
            // A trange line sets both bounds, replacing the default open range.
            tmin = p.evaluate(words[1]);
            tmax = p.evaluate(words[2]);
        } else if (n == 5 && w.equals("cpv")) cpv = numbers(words, p);
        else if (n == 5 && w.equals("cpl")) cpl = numbers(words, p);
        else found = false;
        return found ? false : super.parseLine(words, p);
    }

    private static double[] numbers(String[] words, Parser p) {
        // One value per word after the keyword: three for antoine, four for cpv and cpl.
        double[] v = new double[words.length - 1];
        for (int i = 0; i < v.length; i++) v[i] = p.evaluate(words[i + 1]);
        return v;
    }

    public void print(PrintWriter w, String s) {
        super.print(w, s);
        // Values not given print as NaN.
        w.println(s + "component " + component + ", bp " + bp + " K, hvap " + hvap + " J/mol");
        if (antoine != null)
            w.println(s + "ln(Psat/atm) = " + antoine[0] + " - " + antoine[1] + "/(T + " + antoine[2] + ") for T in ["
                    + tmin + ", " + tmax + "] K");
        w.println(s + "mw " + mw + ", lden " + lden + ", lhtc " + lhtc + ", vhtc " + vhtc);
    }

    public String toString() {
        return getName() + " (" + component + ")";
    }
}
