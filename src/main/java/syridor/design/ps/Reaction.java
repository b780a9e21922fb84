package syridor.design.ps;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.ui.Parser;
import syridor.util.expr.Expression;
import syridor.util.expr.Variables;

import java.io.PrintWriter;

/**
 * An object of this type stores all relevant information required to
 * materialize a reaction. It holds information regarding the components being
 * reacted stoichiometry, compounds that can be added, and rate and equilibrium
 * information. It can be generically used in single stage methods and in the
 * objects of the MultiStageReaction class.
 *
 */
public class Reaction extends EGO implements Cloneable {

    public static final String rcsid = "$Id: Reaction.java 2 2004-04-17 20:20:23Z devuser $";

    /**
     * List of reacting components.
     * 
     *
     */
    protected PComponent[] comps;

    /**
     * The fraction of the limiting flow that reacts in one pass.
     * 
     *
     */
    protected double conversion;

    /**
     * The stream of unreacted material(s) being fed to the reactor. It does not
     * need to be in the bonds array. It can just point to it.
     * 
     *
     */
    protected PStream feed = null;

    /**
     * The HTR object to remove/add heat to this reaction.
     * 
     *
     */
    protected HTR htr = null;

    /**
     * The key flow rate leaking from the reactor, expressed in moles/unit time,
     * is set in the react() method.
     * 
     *
     */
    protected double keyflow;

    /**
     * Is equilibrium limiting the conversion of the key component. If this is
     * true the conversion will be internally truncated in react() to obey
     * equilibrium considerations.
     * 
     *
     */
    protected boolean limitequil;

    /**
     * The stream of makeup material(s) being added to the reactor. It doesn't
     * need to be in the bonds array.
     * 
     *
     */
    protected PStream makeup = null;

    /**
     * The logical or of all "makeups" entries at construction time. If this is
     * false, don't even consider going into checking for the possibility of
     * adding makeup to this thing.
     * 
     *
     */
    protected boolean makeupallowed;

    /**
     * If this entry is true, this component can be provided in excess as needed
     * by the reaction. If false, only the mixture being fed will react.
     * 
     *
     */
    protected boolean[] makeups;

    /**
     * The minimum flowrate for this component for the reaction to proceed.
     * 
     *
     */
    protected double[] minflows;

    /**
     * The stream of material(s) leaving the reactor. It doesn't need to be in
     * the bonds array.
     * 
     *
     */
    protected PStream output = null;

    /**
     * The rate expression for this reaction.
     * 
     *
     */
    protected Expression rateexpr = null;

    /**
     * The value of the stoichiometry. positive for products, negative for
     * reactants.
     * 
     *
     */
    protected int[] stoich;

    /**
     * Standard empty constructor for parsing use.
     * 
     *
     */
    public Reaction() {
    }

    /**
     * Simple constructor for testing purposes.
     * 
     * @param c
     *            The list of component names being reacted.
     * @param s
     *            The stoichiometry of the reaction.
     * @param m
     *            The array of entries meaning that some compound can be added
     *            to the reactor in excess.
     * @param r
     *            The rate expression.
     * 
     *
     */
    public Reaction(PComponent[] c, int[] s, boolean[] m, Expression r, boolean limitequil)
            throws SizeLimitsExceeded {
        super();

        init(c, s, m, r, limitequil);
    }

    /**
     * Simple constructor for testing purposes.
     * 
     * @param c
     *            The list of component names being reacted.
     * @param s
     *            The stoichiometry of the reaction.
     * @param m
     *            The array of entries meaning that some compound can be added
     *            to the reactor in excess.
     * @param r
     *            The rate expression.
     * 
     *
     */
    public Reaction(PComponent[] c, int[] s, boolean[] m, Expression r) throws SizeLimitsExceeded {
        super();

        // This form turns equilibrium limiting on.
        init(c, s, m, r, true);
    }

    /**
     * Simple constructor for testing purposes. It assumes that all of the
     * compounds given in input to the array can not be added in excess.
     * 
     * @param c
     *            The list of component names being reacted.
     * @param s
     *            The stoichiometry of the reaction.
     * @param r
     *            The rate expression.
     * 
     *
     */
    public Reaction(PComponent[] c, int[] s, Expression r) throws SizeLimitsExceeded {
        super();

        // A null comps array is reported as SizeLimitsExceeded rather than NullPointerException. A
        // zero-length array passes.
        if (c != null) {
            // With no component allowed in excess, makeupallowed ends up false.
            boolean[] m = new boolean[c.length];
            for (int i = 0; i < c.length; i++) {
                m[i] = false;
            }
            init(c, s, m, r, true);
        } else {
            throw new SizeLimitsExceeded("Empty comps array in Reaction()");
        }
    }

    /**
     * Clone this object. This needs to be done manually.
     * 
     * @return My clone.
     * 
     *
     */
    public Object clone() {
        // Streams and the HTR are cloned, and the comps, makeups, minflows and stoich arrays are new
        // arrays. The PComponent elements are the same objects. rateexpr is not copied here.
        Reaction r = (Reaction) super.clone();
        if (comps != null) {
            r.comps = new PComponent[comps.length];
            System.arraycopy(comps, 0, r.comps, 0, comps.length);
        }
        if (feed != null) {
            r.feed = (PStream) feed.clone();
        }
        if (htr != null) {
            r.htr = (HTR) htr.clone();
        }
        if (makeup != null) {
            r.makeup = (PStream) makeup.clone();
        }
        if (makeups != null) {
            r.makeups = new boolean[makeups.length];
            System.arraycopy(makeups, 0, r.makeups, 0, makeups.length);
        }
        if (output != null) {
            r.output = (PStream) output.clone();
        }
        if (stoich != null) {
            r.stoich = new int[stoich.length];
            System.arraycopy(stoich, 0, r.stoich, 0, stoich.length);
        }
        if (minflows != null) {
            r.minflows = new double[minflows.length];
            System.arraycopy(minflows, 0, r.minflows, 0, minflows.length);
        }
        return (r);
    }

    /**
     * Get the value of conversion.
     * 
     * @return Value of conversion.
     * 
     *
     */
    public double getConversion() {
        return conversion;
    }

    /**
     * Access the depletion/generation flow of the key reactant/product. Must be
     * called after react() given its origin.
     * 
     * @return The key stream flow.
     * 
     *
     */
    public double getKeyFlow() {
        return keyflow;
    }

    /**
     * Get the HTR object associated with this Reaction.
     * 
     * @return The value of HTR.
     * 
     *
     */
    public HTR getHTR() {
        return htr;
    }

    /**
     * Get the resulting makeup stream from reaction.
     * 
     * @return The makeup after reaction.
     * 
     *
     */
    public PStream getMakeup() {
        return makeup;
    }

    /**
     * Get the resulting product stream from reaction.
     * 
     * @return The product of reaction.
     * 
     *
     */
    public PStream getOutput() {
        return output;
    }

    /**
     * Evaluate the rate expression, given a Variable object.
     * 
     * @param invals
     *            Values of independent variables.
     * @return Ahem... rate of reaction.
     * 
     *
     */
    public double getRate(Variables invals) {
        double rate;

        // rateexpr must have been set by a constructor or a "rate" line. Only the first value of
        // the evaluated result is used.
        rate = rateexpr.evaluate(invals).get(0);

        return rate;
    }

    /**
     * Initializes this Reaction object.
     * 
     * @param c
     *            the list of component names
     * @param s
     *            the stoichiometry
     * @param r
     *            the rate expression
     * 
     * @error <CODE>SizeLimitsExceeded</CODE> There is a mismatch between the
     *        sizes of the input vectors.
     * 
     *
     */
    private void init(PComponent[] c, int[] s, boolean[] m, Expression r, boolean limiteq)
            throws SizeLimitsExceeded {
        // c, s and m must have equal lengths. A null c throws NullPointerException before this
        // check.
        if (c.length != s.length || c.length != m.length) {
            throw new SizeLimitsExceeded("Mismatch sizes in Reaction()");
        }
        // The arrays are kept by reference, so later changes by the caller show up in this
        // reaction. In Test, r1 and r3 share comps and stoich this way.
        comps = c;
        stoich = s;
        makeups = m;
        rateexpr = r;
        limitequil = limiteq;

        // makeupallowed is true if any single entry of m is true. getMaxReactantFlow tests it
        // before reading makeups[i].
        makeupallowed = false;
        for (int i = 0; i < m.length; i++) {
            makeupallowed = makeupallowed || m[i];
        }

        // Minimums start at 0, so any positive flow counts until setComponentMinimum raises one.
        minflows = new double[c.length];
        for (int i = 0; i < minflows.length; i++) {
            minflows[i] = 0d;
        }
    }

    /**
     * Answer if this is a reactant, regardless of the flow rate present. A
     * reactant must be defined as one that has a negative stoichiometry value
     * in this particular reaction.
     * 
     * @param c
     *            The component that we're testing.
     * @return Is the compound being inquired about a reactant or not?
     * 
     *
     */
    public boolean isReactant(PComponent c) {
        // The first matching entry decides. A component missing from comps, or one with stoich 0,
        // is not a reactant.
        for (int i = 0; i < comps.length; i++) {
            if (c.equals(comps[i])) {
                if (stoich[i] < 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Can our reaction be run on this stream? This method should be called
     * after feed is set. It checks for the fact that the feed contains all
     * components required to perform the reaction, and the presence of
     * extraneous materials should be taken into consideration as well.
     * 
     * @return true if this reaction can be performed with the given components
     *         and stoichiometry, false otherwise.
     * 
     *
     */
    public boolean isSuitable() {
        // feed must be set first, otherwise this throws NullPointerException.
        Phase p = feed.coallesce();
        double reactantflow, productflow, netflow;

        reactantflow = getMaxReactantFlow(p);
        // When the reactant base is 0 or less, the product flow is skipped and the reaction is
        // unsuitable. Example from Test: a=10 and b=10 with stoich -1,-1,2 give a reactant base of
        // 10 and no c in the feed, so netflow=10 and the reaction is suitable.
        if (reactantflow > 0) {
            productflow = getMaxProductFlow(p);
            if (Settings.debug > 4) {
                Settings.output.println("Reaction: feed " + p + " reactantflow=" + reactantflow
                        + " productflow=" + productflow);
            }
            netflow = reactantflow - productflow;
        } else {
            netflow = reactantflow;
        }
        return (netflow > 0);
    }

    /**
     * Overloads the EGO print method.
     * 
     * @param pw
     *            output to send data to
     * @param marker
     *            string to use as a marker/prefix
     * 
     *
     */
    public void print(PrintWriter pw, String marker) {
        if (feed != null) {
            feed.print(pw, marker + "   feed: ");
        }
        if (output != null) {
            output.print(pw, marker + " output: ");
        }
        if (makeup != null) {
            makeup.print(pw, marker + " makeup: ");
        }
        if (htr != null) {
            htr.print(pw, marker + "    htr: ");
        }
        pw.println(marker + " conversion = " + conversion);
        pw.println(marker + "  rate expr = " + rateexpr);
    }

    /**
     * Parse a line of input text for the current propertieswith the given token
     * array.
     * 
     * @param tokens
     *            String array representing one full line of text.
     * @param parser
     *            The associated <code>Parser</code> object.
     * @return Good or bad.
     * @see Parser
     * 
     *
     */
    protected boolean parseLine(String[] tokens, Parser parser) {
        int i;
        // An empty token array also counts as handled, like an own keyword.
        boolean done = true; // If nothing changes, the default implementation
							 // has to be called.

        if (tokens.length > 0) {
            String key;

            key = tokens[0];

            if (key.equals("comps")) {
                // Every token after the key names one component. An identifier that is not a
                // PComponent throws ClassCastException.
                comps = new PComponent[tokens.length - 1];
                for (i = 1; i < tokens.length; i++) {
                    comps[i - 1] = (PComponent) parser.getIdentifier(tokens[i]);
                }
            } else if (key.equals("limit") || key.equals("limitequil")) {
                // Both spellings only switch limiting on. Reactions built by parsing start with it
                // off until one of these lines appears.
                limitequil = true;
            } else if (key.equals("rate")) {
                // Only the second token is taken as the expression.
                rateexpr = new Expression(tokens[1]);
            } else if (key.equals("stoich")) {
                stoich = new int[tokens.length - 1];
                for (i = 1; i < tokens.length; i++) {
                    // Each evaluated value is truncated to int.
                    stoich[i - 1] = (int) parser.evaluate(tokens[i]);
                }
            } else
                done = false;
        }

        // Own keywords do not finish the object.
        if (done) {
            return false;
        }

        // The check runs before any other line (end, or a command such as react) goes to the
        // superclass, so the reaction is initialized by then. Its errors are reported only at end,
        // as other lines may come before comps, stoich and rate are all defined.
        String error = null;
        if (!done) {
            // Check consistency.
            if (comps != null) {
                int cl = comps.length;
                if (stoich == null || stoich.length != cl) {
                    error = "Reaction object definition incosistent";
                } else if (makeups != null && makeups.length != cl) {
                    error = "Reaction makeups not consistent with comps";
                } else if (minflows != null && minflows.length != cl) {
                    error = "Reaction minflows not consistent with comps";
                } else if (rateexpr == null) {
                    error = "Rate expression needed for reaction";
                } else {
                    // init runs only on the first fully consistent pass, while makeups is still
                    // null. After that, later lines do not recompute makeupallowed or minflows.
                    try {
                        // Make sure that the makeups array exists; if it
                        // doesn't, build it and initialize the reaction.
                        if (makeups == null) {
                            makeups = new boolean[cl];
                            for (i = 0; i < cl; i++) {
                                makeups[i] = false;
                            }
                            init(comps, stoich, makeups, rateexpr, limitequil);
                        }
                    } catch (Exception e) {
                        error = "Inconsistency in reaction definition";
                    }
                }
            } else {
                error = "Reaction object needs components...";
            }
        }

        boolean finished = super.parseLine(tokens, parser);
        if (finished && error != null) {
            parser.error(error);
        }
        return finished;
    }

    /**
     * React this object given the feed stream. Builds the output stream and,
     * if any reactant has to be brought in, the makeup stream.
     * 
     * @error <CODE>SizeLimitsExceeded</CODE> Strange inconsistency in size of
     *        arrays found. This should never happen regardless of the skills of
     *        the data entry.
     * @error <CODE>PhysicalPropertyException</CODE> Error within the physical
     *        properties object itself, or a negative output flow.
     * 
     *
     */
    public void react() throws SizeLimitsExceeded, PhysicalPropertyException {
        Phase p;
        Phase op;
        Phase makeupfeed = null;
        PComponent o;
        double baseflow, thisflow;
        int i, j;
        boolean makeupused;
        boolean[] worked;

        // Coallesce the incoming stream and look for the availability of the
		// components.
        p = feed.coallesce();

        // This is the same net flow that isSuitable tests, and keyflow is conversion times it. In
        // Test, r1 has baseflow 10 and conversion 0.7, so keyflow is 7.
        baseflow = getMaxReactantFlow(p) - getMaxProductFlow(p);

        // Now we know what flow rate of key starts the equilibrium. set the key
		// flow rate.
        keyflow = conversion * baseflow;

        // baseflow is the reaction flow base. Get an object for the partially
        // reacted stream; the makeup is only created when needed.
        makeupused = false;
        // worked marks the comps entries matched in the feed. Unmatched entries are handled by the
        // second loop.
        makeupfeed = null;
        worked = new boolean[comps.length];
        for (j = 0; j < worked.length; j++) {
            worked[j] = false;
        }

        op = new Phase();
        // Look into the components provided by the feed.
        for (i = 0; i < p.getnc(); i++) {
            // Only the first comps entry that matches is applied (break below). Feed components
            // outside comps pass through unchanged, like d=20 in Test.
            o = p.getComponent(i);
            thisflow = p.cflow(i);
            for (j = 0; j < comps.length; j++) {
                if (o.equals(comps[j])) {
                    // This component is a reactant fed below the base reaction
                    // flow. Generate the produce flow for the component.
                    if (stoich[j] < 0 && (-thisflow / stoich[j]) < baseflow) {
                        // Find the needed flow of this coming in contact with
						// the given stream
						// so that it is sure that we're not just using the
						// reagent up
						// without need.
                        if (makeups[j]) {
                            // Because getMaxReactantFlow ignores reactants that can be made up,
                            // baseflow can exceed their fed flow. This tops the reactant up to
                            // baseflow·|stoich|. Example: b=4 fed against baseflow 10 with stoich
                            // -1 needs 6 of makeup.
                            double flow = baseflow * Math.abs(stoich[j]) - thisflow;
                            if (flow < 0) {
                                Settings.output.println("Negative makeup required?");
							}
                            // The makeup phase is created on first use and then shared by both
                            // loops.
                            if (!makeupused) {
                                makeupfeed = new Phase();
                            }
                            makeupused = true;
                            makeupfeed.add(comps[j], flow);
                            thisflow = thisflow + flow;
                        }
                    }
                    // Reactants lose keyflow·|stoich| and products gain keyflow·stoich. In Test,
                    // r1 leaves a at 10 − 7 = 3.
                    thisflow = thisflow + keyflow * stoich[j];
                    worked[j] = true;
                    break;
                }
            }

            // A negative flow, e.g. conversion 1.2 on a limiting a=10 with no makeup giving −2,
            // prints diagnostics and is thrown to the caller.
            if (thisflow < 0) {
                Settings.output.println("Negative output? thisflow=" + thisflow + " keyflow="
                        + keyflow + " basereactionflow=" + baseflow);
                p.print("Feed phase: ");
                if (makeupfeed != null) {
                    makeupfeed.print("Makeup phase: ");
                } else {
                    Settings.output.println("No makeup created yet");
                }
                throw new PhysicalPropertyException("Negative output flow " + thisflow + " of "
                        + o + " in reaction " + this);
            }
            op.add(o, thisflow);
        }

        // Go through remaining components and calculate resulting products.
        for (j = 0; j < worked.length; j++) {
            // These entries were absent from the feed. Products appear at keyflow·stoich, e.g. c =
            // 7·2 = 14 for r1.
            if (worked[j]) {
                continue;
            }

            // Components present in the feed were dealt with above.
            if (stoich[j] > 0) {
                // Product, create exactly the needed amount
                op.add(comps[j], keyflow * stoich[j]);
            } else if (stoich[j] < 0) {
                // Reactant, so leave the unreacted part in the output
                op.add(comps[j], -(1. - conversion) * baseflow * stoich[j]);
                // Wasn't fed, but needed, so it all comes from the makeup.
                if (!makeupused) {
                    makeupfeed = new Phase();
                }
                makeupused = true;
                // An absent reactant comes entirely from makeup at baseflow·|stoich|, and the
                // output keeps (1 − conversion) of it. For r3 with baseflow 10 and conversion
                // 0.85: b makeup 10, b out 1.5, a out 1.5, c out 17.
                makeupfeed.add(comps[j], baseflow * Math.abs(stoich[j]));
            }
        }

        // Set the temperature, pressure and you-name-it on those output
		// streams.
        output = new PStream();
        // Output conditions are fixed at temperature 273.15 and pressure 1, whatever the feed
        // carries.
        output.add(op);
        output.setTemperature(273.15);
        output.setPressure(1);

        // When no makeup is used, the makeup field is cleared, so getMakeup returns null rather
        // than a stream from an earlier react() call.
        if (makeupused) {
            makeup = new PStream();
            makeup.add(makeupfeed);
            makeup.setTemperature(273.15);
            makeup.setPressure(1);
        } else {
            makeup = null;
        }
    }

    /**
     * Set the minimum flow rate for a component.
     * 
     * @param comp
     *            The component to which this refers.
     * @param minflow
     *            The minimum flow in moles/sec.
     * 
     *
     */
    public void setComponentMinimum(PComponent comp, double minflow) {
        int i;

        // Every matching entry is set, and an unmatched component changes nothing. minflows exists
        // only after init, so a parsed reaction needs its first consistent pass first.
        for (i = 0; i < comps.length; i++) {
            if (comps[i].equals(comp)) {
                minflows[i] = minflow;
            }
        }
    }

    /**
     * Set the conversion value.
     * 
     * @param c
     *            The new value of conversion. I recommend that you keep it
     *            between zero and one.
     * 
     *
     */
    public void setConversion(double c) {
        // There is no range check. Values above 1 can drive an output flow negative, which react()
        // throws as a PhysicalPropertyException.
        conversion = c;
    }

    /**
     * Set the feed stream for this reactor.
     * 
     * @param obj
     *            A new stream.
     * 
     *
     */
    public void setFeed(PStream obj) {
        // The stream is stored by reference and is only read when isSuitable() or react()
        // coalesces it.
        feed = obj;
    }

    /**
     * Gimme a string representing this beast.
     * 
     * @return Something that should make sense.
     * 
     *
     */
    public String toString() {
        // Components with stoich 0 are left out. Stoich {-1,-1,2} prints as "1A + 1B -> 2C", where
        // A, B and C are the component keys. A null comps throws NullPointerException.
        if (comps.length > 0) {
            StringBuffer r = new StringBuffer(comps.length * 4);
            StringBuffer p = new StringBuffer(comps.length * 4);

            boolean rfirst, pfirst;

            rfirst = true;
            pfirst = true;

            for (int i = 0; i < comps.length; i++) {
                if (stoich[i] < 0) {
                    if (rfirst == false) {
                        r.append(" + ");
                    }
                    r.append("" + (-stoich[i]) + comps[i].getKey());
                    rfirst = false;
                } else if (stoich[i] > 0) {
                    if (pfirst == false) {
                        p.append(" + ");
                    }
                    p.append("" + (stoich[i]) + comps[i].getKey());
                    pfirst = false;
                }
            }

            r.append(" -> ").append(p);
            return (new String(r));
        } else {
            return ("empty");
        }
    }

    /**
     * Calculate the base flow for the total reaction. The base flow is defined
     * here as the largest flow that the reaction can reach without the use of
     * an excess of product. companion method getMaxProductFlow will answer the
     * question, of course.
     * 
     * @param p
     *            A Phase that coallesces the incoming stream, as prepared by
     *            PStream.
     * @return The base reaction flow of this compound given the Stream and the
     *         stoichiometry.
     * 
     *
     */
    protected double getMaxReactantFlow(Phase p) {
        double limmin, madeup = 0d;
        int i, cpos;

        // If no reactant limits the flow (there are none, or all can be made up), the largest fed
        // flow of a reactant that can be made up is returned instead of 1e20, or 0 if none is fed.
        limmin = 1.0e20; // For the time being, just use a big enough number.

		// Establish the baseline... how low can we go?
        for (i = 0; i < comps.length && limmin > 1e-8; i++) {
            // Components with zero stoichiometry don't change the value of
            // limmin.
            if (stoich[i] < 0) {
                // Reactant, find out if it's present, and with which flow.
                cpos = p.present(comps[i]);
                // The loop stops early once limmin is at or below 1e-8.
                if (cpos >= 0) {
                    // Found.
                    double tf = 0d;

                    // A flow at or below the component minimum counts as 0. The minimum is strict,
                    // so a flow of 2 against a minimum of 2 gives 0.
                    if (p.cflow(cpos) > minflows[i]) {
                        // Flow is measured per unit of stoichiometry, e.g. a=10 with stoich -2
                        // gives 5.
                        tf = p.cflow(cpos) / Math.abs(stoich[i]);
                    }

                    // If this doesn't lead to an actual makeup, or can't have
					// makeup anyways,
                    // then consider it.
                    if (tf < limmin && (!makeupallowed || !makeups[i])) {
                        limmin = tf;
                    }
                    if (makeupallowed && makeups[i] && tf > madeup) {
                        madeup = tf;
                    }
                } else {
                    // No reactant! Hope it can be added in excess.
                    if (!makeupallowed || !makeups[i]) {
                        // A missing reactant that cannot be made up forces the base to 0, which
                        // makes the reaction unsuitable.
                        limmin = 0.;
                    }
                }
            }
        }

        return (limmin < 1.0e20 ? limmin : madeup);
    }

    /**
     * Calculate the reaction equilibrium flow. This method has to do, obviously
     * only with the equilibrium for the key reactant. For now, I'm just
     * checking for the presence of this reactant in here and saying if the
     * flowrate coming in is below equilibrium, go with that logically. If the
     * reaction pass nothing, then the reaction actually stops.
     * 
     * @param p
     *            The current Phase being considered. This is expected to be a
     *            coallesced phase from the stream being considered for
     *            execution.
     * @return the max flow of the component.
     * 
     *
     */
    protected double getMaxProductFlow(Phase p) {
        double flow = 0d; // Make the flow zero unless we're really dealing
        // with a limiting equilibrium case. This doesn't
		// mean that the reaction equilibrium flow should
		// be zero. it just means it's unconstrained.
        double tflow;

        // Without equilibrium limiting this stays 0. Otherwise it is the largest product flow
        // present per stoich unit, e.g. c=6 with stoich 2 gives 3, and that amount is subtracted
        // from the reactant base.
        if (limitequil) {
            int i, cpos;
            // Check for equilibrium through the given key component.
            for (i = 0; i < comps.length; i++) {
                if (stoich[i] > 0) {
                    cpos = p.present(comps[i]);
                    if (cpos >= 0) {
                        tflow = p.cflow(cpos) / Math.abs(stoich[i]);
                        if (tflow > flow) {
                            flow = tflow;
                        }
                    }
                }
            }
        }

        return (flow);
    }

    // ===================================================================
	// TESTING AND FOR MOCKUP INFORMATION
	// ===================================================================

    /**
     * Local class to test this module.
     * 
     *
     */
    public static class Test {

        /**
         * Main method for testing purposes.
         * 
         *
         */
        public static void main(String a[]) {
            Reaction r1, r2, r3;
            PComponent[] comps = new PComponent[3];
            int[] stoich = new int[comps.length];
            boolean[] makeups = new boolean[comps.length];
            Expression r;

            comps[0] = new PseudoComponent("a", "0", 1.0);
            comps[1] = new PseudoComponent("b", "0", 1.0);
            comps[2] = new PseudoComponent("c", "0", 1.0);
            stoich[0] = -1;
            stoich[1] = -1;
            stoich[2] = 2;

            try {
                r = new Expression("10");

                r1 = new Reaction(comps, stoich, r);
                Phase f1 = new Phase();
                f1.add(comps[0], 10.);
                f1.add(comps[1], 10.);
                f1.add(new PseudoComponent("d", "0", 1.0), 20.);
                PStream f1s = new PStream();
                f1s.add(f1);

                f1s.print("Feed stream: ");
                r1.setFeed(f1s);
                Settings.output.println("Reaction is :" + r1.toString());
                // r2 is cloned before react(), so its printout carries no output stream.
                r2 = (Reaction) r1.clone();

                if (r1.isSuitable()) {
                    Settings.output.println("Feed is suitable for reaction");
                    r1.setConversion(0.7);
                    r1.react();
                    r1.getOutput().print("Reaction product: ");
                } else {
                    Settings.output.println("Feed is NOT suitable for reaction");
                }

                r1.print("First reaction: ");
                r2.print("Second reaction: ");

                // Consider the same reaction with one makeup component.
                makeups[1] = true;
                // r3 reuses the comps and stoich arrays of r1, since init keeps references.
                r3 = new Reaction(comps, stoich, makeups, new Expression("20"));
                Phase f3 = new Phase();
                f3.add(comps[0], 10.);
                PStream f3s = new PStream();
                f3s.add(f3);
                r3.setFeed(f3s);
                if (r3.isSuitable()) {
                    Settings.output.println("f3 is suitable for r3");
                    double conv = 0.85;
                    r3.setConversion(conv);
                    r3.react();
                    f3s.print(" r3 input: ");
                    r3.getOutput().print("r3 output: ");
                    // Non-null here because b is absent from f3 and is supplied as 10 of makeup.
                    r3.getMakeup().print("r3 makeup: ");
                    r3.print("Third reaction");
                } else {
                    Settings.output.println("f3 not suitable for r3");
                }
            } catch (SizeLimitsExceeded e) {
                System.err.println("Error: " + e);
            } catch (PhysicalPropertyException e) {
                System.err.println("Error: " + e);
            }
        }
    }
}
