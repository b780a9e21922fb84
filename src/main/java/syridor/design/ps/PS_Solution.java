package syridor.design.ps;

import syridor.base.Settings;
import syridor.base.Warning;
import syridor.design.units.UnitModel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends the Solution class with process synthesis information, i.e.
 * unit design and stream information.
 */
public class PS_Solution extends Solution
{
	/**
	 * Debug flag.
	 */
	public static boolean debug = false;
	
	/**
	 * Debug indentation level
	 */
	private static int
		dl = 5;
	
	/**
	 * Version and date
	 */
	private static String 
		version = "2016.09.07 14:51:30";
	
	// --- Announce package
	static
	{
		// The version line is printed once, when the class is first loaded.
		Settings.output.printf(": %s process synthesis solution node\n", version);
	}
	
	/**
	 * Warning for exceptions raised in unit design
	 */
	private static Warning
		unitDesignWarning = new Warning("Exception raised in unit design in solution object.");
	
	/**
	 * The id of the unit used at this node of the solution structure.
	 */
	protected int
		unitid = -1;
	
	/**
	 * The design alternative that is used at this step
	 */
	protected int
		alternative = -1;

	
	/**
	 * Flag that shows whether the solution involves conversion of matter
	 */
	protected boolean
		conversion = false;
	
	
	/**
	 * Flag to indicate whether the downstream structure is interesting
	 */
	protected boolean
		interesting = false;
	
	
	/**
	 * Flag that indicates that the downstream structure is a recycle target.
	 */
	protected boolean
		recycleTarget;
	
	
	/**
	 * Keys to subproblem solution structure (if the solution does not represent
	 * a leaf node). 
	 */
	String[]
		subproblemSolutionStructures;

	
	/**
	 * Array of tunable variable values (commonly: operating conditions)
	 */
	protected double[]
		tunableValues;	
	
	
	/**
	 * Does unit design and HEN design for unit model.
	 * This involves checking the feed stream, selecting the design alternative,
	 * generating the design and returning the design and stream information.
	 * 
	 * The method returns the feed and product streams (in full structure) and the 
	 * corresponding heat exchangers wrapped in an object.
	 * 
	 * @param feed	the feed stream -- must be in full structure.
	 * @return	pack of streams or null if design does not succeed
	 */
	public UnitDesignInfo designUnit(Stream feed)
	{
		if (debug) Settings.output.println ("PS_Sol.designUnit: feed="+feed);
		
		UnitDesignInfo
			udesignInfo = null;
		
		if (debug) Settings.output.println(": unitid="+unitid+" alternative="+alternative);
		
		// Prepare unit model with feed and alternative setting. Model is cloned so that original
		// is not touched.
		if ((unitid >= 0) && (unitid < Data.units.length) && (alternative >= 0))
		{
			// Clone unit model object
			UnitModel 
				model = (UnitModel) Data.units[unitid].clone();
			
			// Set reference to this solution object for design with respect to structure 
			model.setSolution(this);
			
			// Set feed and check
			boolean 
				atLeastOneFeedSet = false;
			int 
				nfeeds = model.nFeeds();
			
			if (debug) Settings.output.println(": "+nfeeds+" feed streams available.");
			// A feed is only offered when the model takes feeds. A model with zero feeds counts as
			// satisfied even when feed is null.
			if ((feed != null) && (nfeeds > 0)) atLeastOneFeedSet = model.setAndCheckFeed(feed);
			else if (nfeeds == 0) atLeastOneFeedSet = true;	// No feed required
				
			if (debug) Settings.output.println(": feed set "+atLeastOneFeedSet);
			if (atLeastOneFeedSet)
			{
				// Prepare model for alternative generation
				model.prepareForAlternatives();
				
				if (debug) Settings.output.println(": unit alternatives prepared, nalt="+model.nAlternatives());
				
				model.selectAlternative(alternative);
				
				if (debug) Settings.output.println(": alternative "+alternative+" selected.");
					
				// Generate design for unit model and report exception back to solution structure
				try
				{
					model.generateDesign();
					
					if (debug) Settings.output.println(": design generated.");
										
					// Handle heat exchanger design 
					List
						vhex = null;
					// A null HTR array or null entries mean there is nothing to satisfy. vhex
					// stays null unless at least one heat exchanger is produced, so UnitDesignInfo
					// may receive null.
					HTR[]
						htr = model.getHTRS();
					if (htr != null)
					{
						int
							nhtr = htr.length;
						HeatExchanger[]
							uhex;
						for (int i=0; i<nhtr; ++i)
							if (htr[i] != null)
							{
								// Each heat transfer requirement is satisfied against the global
								// utilities. The resulting exchangers from all requirements are
								// collected into one list.
								uhex = htr[i].satisfy(Data.utilities);
								if (uhex != null) 
								{
									if (vhex == null) vhex = new ArrayList<HeatExchanger>();
									if (debug) Settings.output.println("** Printing out heat exchanger designs:");
									for (int j=0; j<uhex.length; ++j)
									{
										vhex.add(uhex[j]);
										if (debug)
										{
											double[]
											    values = uhex[j].evaluate();
											Settings.output.print("** hex "+j+" values: ");
											for (int k=0; k<values.length; ++k) Settings.output.print(" "+values[k]);
											Settings.output.println("");
										}
									}
								}
							}
					}
					
					if (debug) Settings.output.println(": htrs processed.");
			
					// Create design info pack
					Stream[]
						strs =  {feed},
						prods = model.getProducts();
					
					if (debug) Settings.output.println("Creating unit design info object for unit "+model+" with feed "+feed);
					
					udesignInfo = new UnitDesignInfo(model, strs, prods, vhex);
				}
				catch (PSException exc)
				{
					unitDesignWarning.invoke("unitid="+unitid+" alternative="+alternative);
					Settings.output.println("** Error in unit design in solution structure.");
					Settings.output.println("    "+exc);
					Settings.output.println("    +- Unit design:");
					Settings.output.println("    | alternative = "+alternative);
					model.print(Settings.output, "    | ");
					Settings.output.println("    +-------------");
				}
			}
			else
			{
				// This branch runs when setAndCheckFeed rejects the feed. It also runs when feed
				// is null while the model needs feeds.
				Settings.output.println("** Unable to see feed "+feed+" for unit "+model);
			}
		}
		else
		{
			if (debug)
			{
				Settings.output.println("Unit id="+unitid+" or alternative="+alternative+" out of range.");
			}
		}
		
		// The result is null whenever the ids are out of range, the feed is not accepted, or
		// design throws.
		return udesignInfo;
	}
	
	
	/**
	 * Does the unit at this stage convert matter?
	 * @return true if unit does conversion
	 */
	public boolean doesConversion()
	{
		return conversion;
	}
	
	
	/**
	 * @return the alternative
	 */
	public int getAlternative()
	{
		return alternative;
	}
	
	

	/* (non-Javadoc)
	 * @see syridor.design.ps.Solution#getIndices()
	 */
	public int[] getIndices()
	{
		return indices;
	}
	

	/**
	 * @return the interesting
	 */
	public boolean isInteresting()
	{
		return interesting;
	}

	/**
	 * @return the tunableValues
	 */
	public double[] getTunableValues()
	{
		return tunableValues;
	}
	
	

	/**
	 * @return the recycleTarget
	 */
	public boolean isRecycleTarget()
	{
		return recycleTarget;
	}
	
	
	
	/**
	 * @return the unitid
	 */
	public int getUnitid()
	{
		return unitid;
	}
	
	
	/* (non-Javadoc)
	 * @see syridor.design.ps.Solution#print(java.io.PrintWriter, java.lang.String)
	 */
	@Override
	public void print(PrintWriter output, String orgLevel)
	{
		// Print basic information
		super.print(output, orgLevel);
		
		// Print unit, if set
		output.printf("- Unit id :: %d\n", unitid);
		UnitModel
			unit = null;
		// The unit name and class are printed only when unitid indexes a loaded unit. Otherwise
		// only the raw id shows.
		if ((Data.units != null) && (unitid >= 0) && (unitid < Data.units.length))
		{
			unit = Data.units[unitid];
			output.println("- Unit name :: "+unit.getName());
			output.println("- Unit class :: "+unit.getClass());
		}
		
		// Print design alternative, if set
		output.println("- Unit design alternative :: "+alternative);
		
		// Print conversion flag
		output.println("- Solution "+(conversion ? "converts" : "does not convert")+" matter.");
		
		// Print "interesting" -flag
		output.println("- Solution "+(isInteresting() ? "represents" : "does not represent")+" an interesting structure.");
		
		// Easy-to-read list of subproblem solution indices
		output.print("- Subproblem solution indices:");
		if (indices != null) for (int i=0; i<indices.length; ++i) output.print(" "+indices[i]);
		else output.print(" none ");
		output.println("");
	}


	/**
	 * Prints out a published solution node very shortly using the given org level.
	 * 
	 * @param output	output to where?
	 * @param orgLevel	prefix to signal the level of subproblem
	 * @param stream	the output stream from the node
	 */
	protected void printShort(PrintWriter output, String orgLevel, String stream)
	{
		UnitModel
			unit = null;
		
		if ((Data.units != null) && (unitid >= 0) && (unitid < Data.units.length))
		{
			unit = Data.units[unitid];
			// Print stream if set
			if (stream != null) 
			{
				output.println("Stream "+stream);
				output.print(orgLevel+"is processed by ");
			}
			
			// Print unit & design alternative
			output.println(unit.getName()+" unit (unitid="+(unitid+1)+", design alternative="+(alternative+1)+")");
			
			// Print design criteria
			output.println(orgLevel+"Criteria values = "+Data.getCriteria().format(costs));
			
			// Indicate characteristics
			output.println(orgLevel+"Downstream structure is "+(interesting ? "" : "not ")
					+"interesting, does "+(conversion ? "" : "not ")+"involve conversion and is "
					+((recycleTarget || conversion) ? "" : "not ")+"a recycle target.");
		}
		else if (stream != null)
		{
			output.println("Stream "+stream+" is not processed by any unit.");
		}
		else output.println(" ");
	}
	
	
	

	/* (non-Javadoc)
	 * @see syridor.design.ps.Solution#printRecursively(java.io.PrintWriter, java.lang.String, int, java.lang.String, syridor.design.ps.Stream, boolean)
	 */
	public void printRecursively(PrintWriter output, String orgLevel, int criterion, String stream, Stream feed, boolean flowsheet)
	{
		// Parse subproblems from solution node
		int
			nsubs = (spkeys != null ? spkeys.length : 0);
		Stream[]
		    products = null;	// Products from this unit (if flowsheet is to be printed)
		
		// For the detailed output, generate the design (design info may be null if troubles occur)
		if (flowsheet)
		{
			// Print out unit
			this.print(output, "solution for node "+stream);
			UnitDesignInfo
				unitDesign = this.designUnit(feed);
			if (unitDesign != null)
			{
				// Print out unit
				output.printf("%s process node unit design\n",Settings.orgLevel+"**");
				unitDesign.unit.print(Settings.orgLevel+"***");
				
				// Get product streams of this unit.
				products = unitDesign.products;
				output.println();
				
				// Map products to discrete states
				if (products != null) for (int i=0; i<products.length; ++i) if (products[i] != null) products[i].mapToDiscrete();
			}
			else output.println("\nNo unit design available for this node.");
		}
		else
		{
			// Print very short version
			this.printShort(output, orgLevel, stream);
		}
		
		// Go through subsolutions, if any
		if (spkeys != null)
		{
			// Give speaking final structure information when generating short flowsheet
			if (!flowsheet && (nsubs > 0)) 
				output.println(orgLevel+"The unit generates "+nsubs+" output stream"+(nsubs==1 ? ":" : "s:"));

			PS_Solution
				sol;
			for (int i=0; i<nsubs; ++i)
			{
				// Get subproblem solution
				sol = (PS_Solution) Problem.DPtableget(spkeys[i],criterion,indices[i]);
				
				// Proceed with printing if solution available
				if (sol != null)
				{
					if (flowsheet)
					{
						String
							orgLevelsave = Settings.orgLevel;
						// Settings.orgLevel is shared and static, so it is deepened by one star
						// for the child and restored right after the call. Without the restore,
						// every later sibling would print one level too deep.
						Settings.orgLevel = Settings.orgLevel+"*";
						// The product is matched to its subproblem by position, so products[i] is
						// taken to be the feed of spkeys[i]. If design failed, products is null
						// and the child gets a null feed.
						sol.printRecursively(output, orgLevel, criterion, 
								spkeys[i], (products != null ? products[i] : null), flowsheet);
						Settings.orgLevel = orgLevelsave;
					}
					else
					{
						// For short printout, move downhill and move to next level of 
						// indication of subproblem location in Settings. Add also visual aid with | ... |
						output.println(orgLevel+"|");
						output.print(orgLevel+"+--> ");
						String
							newOrgLevel = ((i < spkeys.length-1) ? orgLevel +"|    " : orgLevel+"     ");
						String
							orgLevelsave = Settings.orgLevel;
						Settings.orgLevel = Settings.orgLevel+"*";
						sol.printRecursively(output, newOrgLevel, criterion, 
								spkeys[i], null, flowsheet);
						Settings.orgLevel = orgLevelsave;
					}
				}
				else
				{
					// A missing table entry is noted in the output, but the remaining siblings are
					// still printed.
					output.println(orgLevel+"---- Solution to "+spkeys[i]+"("+criterion+","+indices[i]+") not available. ----");
				}
			}
		}
	}


	/**
	 * @param conversion the conversion to set
	 */
	public void setConversion(boolean conversion)
	{
		this.conversion = conversion;
	}
	

	/**
	 * @param interesting the interesting flag to set for downstream path
	 */
	public final void setIsInteresting(boolean interesting)
	{
		this.interesting = interesting;
	}
	

	/**
	 * @param recycleTarget the recycleTarget to set
	 */
	public final void setIsRecycleTarget(boolean recycleTarget)
	{
		this.recycleTarget = recycleTarget;
	}
	

	/**
	 * @param tunableValues the tunableValues to set
	 */
	public final void setTunableValues(double[] tunableValues)
	{
		this.tunableValues = tunableValues;
	}
	
	
	
	/**
	 * @param unitid the unitid to set
	 * @param alternative	the design alternative to set 
	 */
	public void setUnitInfo(int unitid, int alternative)
	{
		this.unitid = unitid;
		this.alternative = alternative;
	}
	

}
