package syridor.design.ps;

import syridor.base.Settings;
import syridor.design.units.UnitModel;
import syridor.util.ParseException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
   <code>QualifiedSolution</code> is a solution structure that adds
   some extra information to the basic solution structure:
   <ul> 

   <li>set of qualifiers used (feeds, costing basis), and qualifiers
   introduced at this node so that they can be continue to propagate to
   it's children node.</li>

   <li>set of heat transfer requests (HTRQ) that tracks what heat
   integration adjustments need be done depending on the solution
   finally chosen.</li>

   </ul>

   <p>The solution has the same set of entry and exit streams. </p>

   <p>Also defines the design attribute so that the appropriate
   UnitModel is instanced and initialised to generate the design
   requested by this node.</p>
*/
public class QualifiedSolution extends HPS_Solution {

    private static String rcsid = "$Id: QualifiedSolution.java 2 2004-04-17 20:20:23Z devuser $";

    // Properties common only to hierarchical HPS nodes...

    /**
     * A vector containing as elements the qualifiers that are
     * associated (hence they are "used", in the parlance) with this
     * particular solution.
     */
    protected Vector<Qualifier> qualsused;

    /**
     * An array of vectors, each vector corresponding to the list of
     * HTR qualifiers associated with the heat transfer requirements of
     * a heat exchanging unit. If a solution include 2 heat exchanging
     * units (such as in heatx), each will have its own list of
     * requirements and qualifiers.
     */
    protected Vector<Qualifier>[] htrquals; 

    /**
     * A vector containing as elements the qualifiers that first
     * emerge at this solution.
     */
    protected Vector<Qualifier> newquals;

    /**
     * A number indicating the number of qualifiers in the vector
     * <code>qualsused</code> that are local, i.e., belong to this
     * node and previous ones, as opposed to global, those shared
     * with siblings and previous nodes.
     */
    protected int nqualsused;

    /**
       Produce a design for the node of the problem related to the
       given solution and the problem feed stream identified.

       @param feed the triggering stream at the lowest level of this
       computation. */
    @Override
    public UnitDesignInfo designUnit(Stream feed) {

	Debug.println(5, "Qualified Solution design unit method, feed=" + feed);

	UnitDesignInfo di = null;

	Debug.println(5, ": " + nqualsused + " qualifiers used");
	// With no local qualifiers and no HTR qualifiers, design falls back to the single-feed
	// superclass path.
	if (nqualsused <= 0 && (htrquals == null || htrquals.length<=0)) {
	    // there were no qualifiers of our type!
	    Debug.println(5, ": unit design handled by superclass solution class");
	    di = super.designUnit(feed);
	} else {

	    Debug.println(3, "QSol.designUnit: feed=" +feed);
	    // Starts at one to count the triggering feed; each FeedQualifier among the local
	    // qualifiers adds another slot.
	    int nfeeds = 1; // feed that triggered the evaluation

	    // first check what other feeds the unit has
	    Debug.println(5, ": " + nqualsused + " qualifiers used");

	    Qualifier q;
	    if (nqualsused > 0 && qualsused != null) {
		// Only the first nqualsused entries are local to this node; later entries are global and
		// are ignored here.
		for (int i = 0; i < nqualsused; i++) {
		    q = qualsused.elementAt(i);
		    Debug.println(5, ": qualifier " + q);
		    if (q instanceof FeedQualifier) {
			nfeeds++;
			Debug.println(5, ": ... is of right type for feed");
		    }
		}
	    }

	    Debug.println(5, ": " + nfeeds + " feeds available");

	    // find the unit model to use for this solution (there
	    // should be only one)
	    Debug.println(5, ": unit id=" + unitid + " alternative=" + alternative);

	    if (unitid >= 0 && unitid < Data.units.length && alternative >= 0) {

		// The unit model is cloned so that setting feeds and selecting an alternative does not
		// change the shared model in Data.units.
		UnitModel um = (UnitModel) Data.units[unitid].clone();
		Debug.println(5, ": unit model " + um);

		Debug.println(0, "Multiple feed unit solution node: " + um);

		um.setSolution(this);

		// create list of all the feeds
		//  WARNING: it looks as though only those feeds found in
		//           qualifiers are intended to be used as feeds
		//           for the unit; out of the whole stream list.

		Stream allfeeds[] = new Stream[nfeeds];

		int ifeed = 0;
		// The triggering feed always sits in slot 0, with qualifier feeds following in qualifier
		// order; the array length equals the count made above, so every slot is filled.
		allfeeds[ifeed++] = feed;

		if (nqualsused > 0) {
		    for (int i = 0; i < nqualsused; i++) {
			q = qualsused.elementAt(i);
			if (q instanceof FeedQualifier) {
			    FeedQualifier fq = (FeedQualifier) q;
			    allfeeds[ifeed++] = fq.getStream();
			}
		    }
		}

		Debug.println(5, ": " + ifeed + " feeds identified.");

		// The unit model mixes the streams beyond its feed variables into its last feed.

		if (um.setAndCheckFeeds(allfeeds)) {

		    um.prepareForAlternatives();
		    Debug.println(5, ": prepared " + um.nAlternatives() + " alternatives");

		    um.selectAlternative(alternative);
		    Debug.println(5, ": and selected " + alternative + " one");

		    try {
			um.generateDesign();
			Debug.println(5, ": design generated");

			// All operating cost information has now been 
			// stored in Stream objects.

			// Enhancement for heat exchanger design ...

			List e = null;

			HTR[] htrs = um.getHTRS();
			HeatExchanger[] exchangers;

			if (htrs != null) {
			 
			    int nhtrs = htrs.length;
			    if (htrquals != null)
				{
				    int length = htrquals.length;
				    Debug.println(3, "QSol: " + length + " htrquals");

				    // The index of each HTR qualifier vector is assumed to line up with the HTR of
				    // the same index.
				    assert length == nhtrs : "Same number of HTR Qualifiers as HTRs";

				    // HTR (heat transfer request qualifiers) for model
				    for (int i = 0; i < nhtrs; i++) {
					
					exchangers = null;
					
					if (htrs[i] != null) {
					    try {
						exchangers = htrs[i].satisfy(htrquals[i],Data.utilities);
					    } catch (SingleQualifierNotAppropriateException severe) {
						// severe situation....
						Settings.output.println
						    ("** Error: Unable to satisfy heat transfer requests using heat links:");
						htrs[i].print("    htr: ");
						Enumeration qq = htrquals[i].elements();
						while (qq.hasMoreElements())
						    ((Qualifier)qq.nextElement()).print("    qualifier: ");
						// If the heat links cannot meet the request, the HTR is met from utilities
						// alone, so a design is still produced.
						exchangers = htrs[i].satisfy(Data.utilities);
					    } catch (ParseException pe) {
						Settings.output.println("** Error in designing heat exchangers: " + pe);
					    }
					}
					
					// Exchangers from every HTR are pooled into one list; e stays null when none
					// were produced.
					if (exchangers != null) {
					    if (e == null)
						e = new ArrayList<HeatExchanger>();
					    for (int j = 0; j < exchangers.length; j++) {
						e.add(exchangers[j]);
					    }
					}
				    }
				} else {
				    // No qualifiers, must be that heat integration requests are disabled
				    // heat transfer services are designed after model design has finished

				    Debug.println(5, ": No htr quals");

				    for (int i = 0; i < nhtrs; i++) {

					if (htrs[i] != null) {
					    exchangers = htrs[i].satisfy(Data.utilities);
					    if (exchangers != null) {
						if (e == null) 
						    e = new ArrayList<HeatExchanger>();
						for (int j = 0; j < exchangers.length; j++) {
						    e.add(exchangers[j]);
						}
					    }
					}
				    }
				}
			}

			Debug.println(5, "Generating new design info object");

			// di stays null if design fails, if the feeds are rejected or if the unit id or
			// alternative is invalid.
			di = new UnitDesignInfo(um,allfeeds,um.getProducts(),e);

		    } catch (PSException psx) {
			Settings.output.println("** Error designing unit contained in solution structure:\n    " + psx);
		    }

		} else {

		    Debug.println(5, ": set feed fails");
		}
	    } else {
		Debug.println(5, ": Invalid id/alternative combination");
	    }
	}

	return di;

    } // of designUnit

    public Vector[] getHTRQuals() { return htrquals; }
    public Vector getNewQuals() { return newquals; }
    public Vector<Qualifier> getQualsUsed() { return qualsused; }

    @Override
    public void print(PrintWriter out, String prefix) {
	super.print(out, prefix);
	out.print("- qualifiers used (" + nqualsused + " locally) :: ");
	Qualifier q;
	if (qualsused != null) {
	    for (int i = 0; i < qualsused.size(); i++) {
		q = qualsused.elementAt(i);
		out.print(q + ", ");
	    }
	    out.println("");
	} else out.println(" none");

	out.print("- new qualifiers introduced at this node :: ");
	if (newquals != null) {
	    for (int i = 0; i < newquals.size(); i++) {
		q = newquals.elementAt(i);
		out.print(q + ", ");
	    }
	    out.println("");
	} else out.println("none");

	out.print("- HTR (heat transfer request) qualifiers :: ");
	if (htrquals != null && htrquals.length > 0) {
	    for (int i = 0; i < htrquals.length; i++) {
		Vector<Qualifier> vq = htrquals[i];
		if (vq != null) {
		    out.print("\n  " + (i + 1) + ". ");
		    for (int j = 0; j < vq.size(); j++) {
			q = vq.elementAt(j);
			out.print(q + ", ");
		    }
		}
	    }
	    out.println("");
	} else out.println("none");
    }

    @Override
    protected void printShort(PrintWriter out, String prefix, String stream) {
	super.printShort(out, prefix, stream);
	if (nqualsused > 0 && qualsused != null && qualsused.size() > 0) {
	    Qualifier q;
	    int i;
	    for (i = 0; i < nqualsused; i++) {
		q = qualsused.elementAt(i);
		if (q instanceof MustUseQualifier) {
		    out.println(prefix + "Secondary feed stream "+((MustUseQualifier)q).getStream());
		} else if (q instanceof RecycleQualifier) {
		    out.println(prefix + "Stream is recycled back.");
		}
	    }
	}

	// Info on heat integration performed
	if (htrquals != null) {
	    Qualifier q;
	    int i;

	    for (i = 0; i < htrquals.length; i++) {
		// Every element of htrquals must be non-null here, unlike in print, which skips null
		// entries.
		Enumeration e = htrquals[i].elements();
		while (e.hasMoreElements()) {
		    q = (Qualifier) e.nextElement();
		    if (q instanceof VHL) {
			VHL v = (VHL)q;
			double duty = v.getMaximumDuty();
			// Duties within 1e-08 of zero are treated as no heat integration; positive duty means
			// heating and negative means cooling.
			if (duty > 1e-08) {
			    out.println(prefix + "==> Process heat integration: " +
				duty + " kW of heat at " + v.getTin() + " K used for heating.");
			} else if (duty < -1e-08) {
			    out.println(prefix + "<== Process heat integration: " +
				Math.abs(duty) + " kW at " + v.getTin() + " K used for cooling.");
			}
		    }
		}
	    }
	}

    }

    public void setHTRQuals(Vector<Qualifier>[] s) { htrquals = s; }
    public void setNewQuals(Vector<Qualifier> e) { newquals = e; }
    public void setNLocalQuals(int n) { nqualsused = n; }
    public void setQualsUsed(Vector<Qualifier> e) { qualsused = e; }
}
