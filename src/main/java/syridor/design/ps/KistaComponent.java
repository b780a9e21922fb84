package syridor.design.ps;

import syridor.ui.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

/**
   Component with a Kistiakowski equation for vapour pressure

   vp = exp(a + b/T)

   The heat of vapourization is the Kistiakowski estimate from the
   boiling point.

   Vapour enthalpy is evaluated from the integral of the polynomial with
   the four CPV coefficients between the two given values.

   Liquid enthalpy = 1.5 * Vapour enthalpy
*/

public class KistaComponent extends PComponent {
    private Kista k;

    /**
     * cpv must hold at least four values. Only the first four are copied, so later changes to the
     * caller's array do not affect this component.
     */
    public KistaComponent(String name, String formula,
        double basis, double bp, double cpv[])
    {
        super(name, formula, basis);
        this.bp = bp;
        this.cpv = new double[4];
        for (int i = 0; i < 4; i++) this.cpv[i] = cpv[i];

        k = new Kista(bp);
    }

    /** A named component with a basis of 1.0. */
    public KistaComponent(String name, double bp, double cpv[]) {
        this(name, "0", 1.0, bp, cpv);
    }

    /**
     * Leaves k unset; readrest or a bp line creates it, and print skips the coefficients while k
     * is null.
     */
    public KistaComponent() {
       bp = -1;
       cpv = null;
    }

    public double pp_heatofvapourization(double t)
        throws PhysicalPropertyException
    {
        // Independent of t: the value is fixed when k is built from bp.
        return k.h;
    }

    public double pp_liquidenthalpy(double t1, double t2)
        throws PhysicalPropertyException
    {
        return 1.5*pp_vapourenthalpy(t1, t2);
    }

    public double pp_vapourenthalpy(double t1, double t2)
        throws PhysicalPropertyException
    {
        // Horner form of F(x) = x(c0 + c1 x/2 + c2 x^2/3 + c3 x^3/4), the integral of c0 + c1 x +
        // c2 x^2 + c3 x^3. The result is F(t2) - F(t1), the integral from t1 to t2. For example, cpv =
        // {2,0,0,0}, t1 = 300 and t2 = 400 give 200.
        double tot = cpv[3]/4.0;

        for (int i = 3; i > 0; i--) tot = cpv[i-1]/i + t2*tot;

        double prod_t2 = tot*t2;

        tot = cpv[3]/4.0;

        for (int i = 3; i > 0; i--) tot = cpv[i-1]/i + t1*tot;

        return prod_t2 - tot*t1;
    }

    public double pp_vapourpressure(double t)
        throws PhysicalPropertyException
    {
        return k.vapourpressure(t);
    }

    protected boolean parseLine(String words[], Parser p) {
        boolean found = false;

        switch (words.length) {
        case 2:
            String word = words[0], value = words[1];

            if (word.equals("bp")) {
                found = true;
                bp = p.evaluate(value);
                // k is rebuilt so the coefficients follow the new boiling point.
                k = new Kista(bp);
            }
        default:
        }

        if (!found) return super.parseLine(words, p);
        else return false;
    }

    /** Method to print out the component.

        @param pw	the stream to which the description of the component
                        should be written.
    */

    public void print(PrintWriter pw, String indent) {
        super.print(pw, indent);
        pw.println(": 1 atm boiling point = "+bp+" deg K");

        if (k != null)
            pw.printf(": Kistiakowski coefficients: a=%10.2f, b=%10.2f and h=%10.2f\n", k.a, k.b, k.h);
    }

    /**
     * Method to read PComponent from data input stream.
     *
     * @param dis DataInputStream
     * @exception java.io.IOException thrown if an IO error is encountered when
     * reading from the data input stream.
     */

    public void readrest(DataInput dis) throws IOException {
        super.readrest(dis);
        // Field order after the superclass data is bp, the count of cpv values, then the values,
        // and it must match write. k is not stored and is rebuilt from bp.
        bp = dis.readDouble();
        int n = dis.readInt();
        cpv = new double[n];
        for (int i = 0; i < n; i++) cpv[i] = dis.readDouble();
        k = new Kista(bp);
    }

    /**
     * Method to write a component to a data output stream.
     *
     * @param dos DataOutputStream
     * @exception java.io.IOException thrown if an IO error is encountered when
     * writing to the data output stream.
     */

    public void write(DataOutput dos) throws IOException {
        super.write(dos);
        dos.writeDouble(bp);
        dos.writeInt(cpv.length);
        for (int i = 0; i < cpv.length; i++) dos.writeDouble(cpv[i]);
    }

    class Kista implements Serializable {
        double a, b, h;

        public Kista(double Tref) {
            // h = 4.187 * 8.571 * Tref * log10(Tref); for example, Tref = 100 gives about 7177. a
            // is set so that vapourpressure(Tref) = exp(0) = 1.
            h = 4.187*Tref*8.571*Math.log(Tref)/Math.log(10.0);
            b = -h/8.314;
            a = -b/Tref;
        }

        public double vapourpressure(double t) {
            return Math.exp(a + b/t);
        }
    }

    public static class Test {
        public static void main(String args[]) {
            try {
                double [] cpv = new double[4];
                PComponent c1 =
                    new KistaComponent("H2", "0", 100, 20.0, cpv);
                PComponent c2 =
                    new KistaComponent("HCN", "0", 100, 320.0, cpv);

                System.out.println(c1);
                System.out.println(
                    "Vapour pressure is "+c1.pp_vapourpressure(300.0));

                System.out.println(c2);
                System.out.println(
                    "Vapour pressure is "+c2.pp_vapourpressure(300.0));

                int n = Component.ncomponents();

                for (int i = 0; i < n; i++) {
                    Component c = Component.getComponent(i);
                    System.out.println("Comp "+i+"/"+n+": "+c);
                }
            } catch (PhysicalPropertyException e) {
                System.out.println("Exception thrown: "+e);
            }
        }
    }
}
