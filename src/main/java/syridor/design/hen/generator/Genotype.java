package syridor.design.hen.generator;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.base.Warning;
import syridor.design.hen.HEN;
import syridor.design.hen.Network;
import syridor.design.hen.NetworkViewer;
import syridor.design.ps.Data;
import syridor.design.ps.Debug;
import syridor.design.ps.HTR;
import syridor.ui.Input;
import syridor.util.DoubleArray;
import syridor.util.Misc;
import syridor.util.Viewable;
import syridor.util.Viewer;
import syridor.util.opt.Chromosome;
import syridor.util.opt.GenericSA;
import syridor.util.opt.Infeasibility;
import syridor.util.opt.ObjectiveFunction;
import syridor.util.opt.Optimizer;
import syridor.util.opt.Variables;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The HEN problem genotype is a representation of the HEN in the form of a 
 * list of rules that have been applied to the sequences of tokens describing 
 * each stream. It is converted into the phenotype for detailed representation 
 * and evaluation.
 */
public class Genotype extends EGO implements Chromosome, 
                                             GenericSA.Solution,
                                             Viewable,
                                             Viewer {
	
	/** Whether to print debug messages. */
	public static boolean debug = false;
	/** Debug level. */
	private static final int dl = 5;

	/** The class version number. */
	private static String version = "2014.06.07 11:47:10";
	
	/** Specifies if the current solution is feasible or not. */
	private boolean feasible;
	/** HEN problem definition. */
	private syridor.design.hen.HEN hen;
	/** The HTRs. */
	private HTR[] htrs;
	/** Infeasibility exception. */
	private static Infeasibility infeasibility;
	/** The sequences of the initial configuration, before any rule is applied. */
	private ArrayList<Sequence> initialSequences;
	/** The sets of possible matches between hot and cold streams, indexed 
	 * by HTR. */
	private boolean[][] matches;
	/** Number of actions to perform for each neighbour. */
	private int na = 1;
	/** Number of cold streams. */
	private int nc;
	/** Reports that no neighbour was found. */
	private static Warning neighbourWarning;
	/** Number of hot streams. */
	private int nh;
	/** Number of HTRs (i.e. hot and cold streams). */
	private int nhtr;
	/** The optimizer. */
	private Optimizer optimizer;
	/** The HEN rules associated with this genotype. */
	private ArrayList<Rule> rules = new ArrayList<>();
	/** The phenotype solution to the problem as represented by this genotype. */
	private Phenotype phenotype;
	/** The structure as defined by the sequence of streams as implied by the rules 
	 * under consideration. */
	private ArrayList<Sequence> sequences;
	/** The viewer used to display solutions. */
	private NetworkViewer viewer;
	/** Map from actions to their probabilities. */
	private static Map<NeighbourAction,Double> actions;
	/** Map from actions to counts of their usage. */
	private static Map<NeighbourAction,Integer> counts;
	
	// Define one mutation action for each way of creating a neighbouring solution.
	static {
		Settings.output.printf(": [%s] HEN generator genotype\n", version);
		infeasibility = new Infeasibility("Phenotype configuration impossible");
		neighbourWarning = new Warning("No neighbour generated.");
		actions = new EnumMap<>(NeighbourAction.class);
		counts = new EnumMap<>(NeighbourAction.class);
		// Define the probabilities of the different actions.
		// - delete with probability 0.10
		actions.put(NeighbourAction.DELETE, 0.10);
		// - add with probability 0.90
		actions.put(NeighbourAction.ADD, 0.90);
		for (NeighbourAction action : NeighbourAction.values()) {
			// Set count for this action to zero.
			counts.put(action, 0);
		}
	}
	
	/**
	 * Apply a copy of the rule, choosing a random parameter if the rule's 
	 * parameter exceeds the number of suitable tokens.
	 * 
	 * @param rule the rule to add
	 */
	private void add(Rule rule) {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).add(%s)\n",
					this,hashCode(),rule);
		}
		// The rule is copied so that changing its parameter does not alter the caller's rule.
		// Callers such as mate() pass rules that still belong to a parent genotype.
		Rule ruleToApply = rule.copy();
		int parameter = ruleToApply.getParameter();
		int nToken = countSuitableTokens(ruleToApply);
		// Replaying a rule on a different structure can leave fewer suitable tokens than its old
		// parameter assumed. In that case a random parameter is chosen instead.
		if (parameter >= nToken) {
			// Parameter out of range so choose one at random.
			parameter = Misc.randomInt(nToken);
		}
		if (debug) {
			Settings.output.printf("DDD : re-applying with parameter %d (%d tokens available)\n",
					parameter,nToken);
		}
		ruleToApply.setParameter(parameter);
		apply(ruleToApply);
		if (debug) {
			Settings.output.printf("DDD : resulting in %s\n",this);
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
	}
	
	public void addAndApplyNewRule() {
		Rule rule = Rule.choose();
		int ns = countSuitableTokens(rule);
		if (debug) {
			Settings.output.printf("DDD genotype.AAANR adding rule %s with %d possible applications\n",
					rule,ns);
		}
		// If no token suits the chosen rule, the genotype is left unchanged. This always happens
		// for the no-op rule, whose NOTHING token type is never placed in a sequence.
		if (ns > 0) {
			int parameter = Misc.randomInt(ns);
			if (debug) {
				Settings.output.printf("DDD : parameter=%d\n",parameter);
			}
			rule.setParameter(parameter);
			apply(rule);
		}
	}
	
	/**
	 * Apply the rule with the associated parameters.
	 * 
	 * @param id number of the rule (1-5)
	 * @param parameter to use with the rule
	 */
	public void apply(int id, int parameter) {
		Rule rule = Rule.get(id);
		// Callers pass a one-based parameter, which is stored zero-based. Rule.toString() adds 1
		// back when printing.
		rule.setParameter(parameter-1);
		apply(rule);
		if (debug) {
			Settings.output.printf("DDD genotype.apply(%d,%d) gives %s\n",
					id,parameter,this);
		}
	}
	
	/**
	 * Apply the rule at the suitable token indicated by its parameter.
	 * 
	 * @param rule the rule to add (but not copied, so no side-effects 
	 * 	on the rule used outside this method)
	 */
	private void apply(Rule rule) {
		int parameter = rule.getParameter();
		boolean applied = false;
		Debug.printf(dl,
				"Applying rule %s with parameter %d\n",
				rule.toString(),parameter);
		// Find the indicated suitable token in any of the current sequences.
		for (Iterator<Sequence> i = sequences.iterator(); i.hasNext() && !applied; ) {
			Sequence sequence = i.next();
			Debug.printf(dl,"Looking at sequence %s\n",sequence);
			for (Iterator<Token> j = sequence.getTokens().iterator(); j.hasNext() && !applied; ) {
				Token token = j.next();
				Debug.printf(dl,": token=%s suitable=%s\n",token,rule.isSuitable(token));
				if (rule.isSuitable(token)) {
					// The parameter is a zero-based index over all suitable tokens, counted
					// through the sequences in list order and then token order. Parameter 0 picks
					// the first suitable token and parameter 2 the third. If the parameter is not
					// below the number of suitable tokens, nothing is applied and the rule is not
					// added to the rules list.
					if (--parameter < 0) {
						// This one will do...
						sequence.apply(rule,token);
						rules.add(rule);
						applied = true;
					}
				}
			}
		}
		Debug.printf(dl,"apply(%s) %s successful\n",rule,
				applied ? "was" : "not");
		// Empty phenotype.
		phenotype = null;
	}
	
	/**
	 * Create a copy that is still linked to the same problem definition.
	 * 
	 * @return the copy
	 * @see syridor.design.hen.generator.Genotype#deepCopy()
	 */
	@Override
	public Genotype copy() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).copy\n",
					this,this.hashCode());
		}
		Genotype copy = (Genotype)clone();
		// Each copy gets its own optimizer from createNew(), so copies do not share one optimizer
		// instance.
		copy.optimizer = optimizer.createNew();
		if (debug) {
			Settings.output.printf("DDD : copy is %s [%x]\n",copy,copy.hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : with phenotype=%s\n",copy.phenotype);
		}
		return copy;
	}
	
	/**
	 * Find out how many tokens are suitable for being matched by a given rule.
	 * 
	 * @param rule to be matched
	 * @return count of tokens to which the rule may be applied
	 */
	private int countSuitableTokens(Rule rule) {
		int count = 0;
		// Check every token in all sequences.
		for (Iterator<Sequence> i = sequences.iterator(); i.hasNext(); ) {
			Sequence sequence = i.next();
			for (Iterator<Token> j = sequence.getTokens().iterator(); j.hasNext(); ) {
				Token token = j.next();
				if (rule.isSuitable(token)) {
					count++;
					Debug.println(dl,"token "+token+" is suitable for rule "+rule);
				}
			}
		}
		return count;
	}
	
	public Genotype createNew() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).createnew\n",
					this,hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
		Genotype neighbour;
		try {
			// Mutation creates a perturbed copy of this Genotype.
			neighbour = (Genotype)getNeighbour();
			
			if (debug) {
				Settings.output.printf("DDD : createnew(%s [%08x]) returns %s [%08x]\n",
						this,hashCode(),neighbour,neighbour.hashCode());
			}
			if (debug) {
				Settings.output.printf("DDD : phenotype=%s\n",neighbour.phenotype);
			}
		
			return neighbour;
		
		} catch (GenericSA.NeighbourNotFoundException e) {
			throw new IllegalArgumentException("Could not create neighbour solution: "+e.getMessage());
		}
	}
	
	/**
	 * Create a random genotype based on this one.
	 * 
	 * @return the new chromosome
	 */
	@Override
	public Chromosome createRandom() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).createrandom\n",
					this,this.hashCode());
		}
		Genotype genotype = deepCopy();
		// Clear the list of rules, and the structure they built.
		genotype.rules = new ArrayList<>();
		genotype.sequences = new ArrayList<>();
		for (Sequence sequence : initialSequences) {
			genotype.sequences.add(sequence.copy());
		}
		genotype.phenotype = null;
		int nr = Misc.randomInt(na+1);
		for (int i = 0; i < nr; i++) {
			genotype.addAndApplyNewRule();
		}
		if (debug) {
			Settings.output.printf("DDD : new random genotype %s [%08x]\n",
					genotype,genotype.hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",genotype.phenotype);
		}
		return genotype;
	}
	
	/**
	 * Decode the problem-specific genotype to a generic {@link Variables} list 
	 * holding the identifier and parameter of each rule.
	 * 
	 * @see syridor.util.opt.Chromosome#decode()
	 */
	public Variables decode() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).decode\n",
					this,hashCode());
		}
		// Each rule takes two slots, its id and then its zero-based parameter. For example, rules
		// CX(1) and HS(3) decode to {1, 0, 4, 2}. encode() reads the same layout.
		int[] y = new int[2*rules.size()];
		int i = 0;
		for (Iterator<Rule> j = rules.iterator(); j.hasNext(); ) {
			Rule rule = j.next();
			y[i++] = rule.getId();
			y[i++] = rule.getParameter();
		}
		Variables variables = new Variables(y);
		if (debug) {
			Settings.output.printf("DDD : %s\n",variables);
		}
		return variables;
	}
	
	/**
	 * Create a copy that is a complete copy of the internal structures in 
	 * the genotype.
	 * 
	 * @return the copy
	 * @see syridor.design.hen.generator.Genotype#copy()
	 */
	public Genotype deepCopy() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).deepCopy\n",
					this,hashCode());
		}
		Genotype copy = (Genotype)clone();
		// Create a deep copy.
		copy.sequences = new ArrayList<>();
		for (Iterator<Sequence> i = initialSequences.iterator(); i.hasNext(); ) {
			Sequence sequence = i.next();
			copy.sequences.add(sequence.copy());
		}
		copy.optimizer = optimizer.createNew();
		copy.phenotype = null;
		copy.rules = new ArrayList<>();
		// Re-apply all rules.
		for (Iterator<Rule> i = rules.iterator(); i.hasNext(); ) {
			Rule rule = i.next();
			// Each rule is copied so that the two genotypes never share Rule objects, because
			// parameters are changed in place elsewhere.
			copy.apply(rule.copy());
		}
		if (debug) {
			Settings.output.printf("DDD : copy is %s [%08x]\n",copy,copy.hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : with phenotype=%s\n",copy.phenotype);
		}
		return copy;
	}
	
	@Override
	public boolean differsFrom(Chromosome chromosome) {
		return true;
	}
	
	/**
	 * Encode a {@link Variables} object containing the values of a chromosome 
	 * configuration, i.e. convert the values handled by the optimizer into 
	 * a set of rules handled by the genotype itself.
	 * 
	 * @see syridor.util.opt.Chromosome#encode(syridor.util.opt.Variables)
	 */
	public void encode(Variables variables) {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).encode(%s)\n",
					this,hashCode(),variables);
		}
		// Any trailing odd element of y is ignored.
		int n = variables.y.length/2;
		// Erase any previous rules.
		rules = new ArrayList<>();
		// Copy over the initial configuration.
		sequences = new ArrayList<>();
		for (Iterator<Sequence> i = initialSequences.iterator(); i.hasNext(); ) {
			sequences.add(i.next().copy());
		}
		// Add as many rules as indicated by variables.
		for (int i = 0; i < n; i++) {
			int j = 2*i;
			if (debug) {
				Settings.output.printf("DDD : i=%d j=%d rule %d parameter %d\n",
						i,j,variables.y[j],variables.y[j+1]);
			}
			Rule rule = Rule.get(variables.y[j]);
			rule.setParameter(variables.y[j+1]);
			// add() rather than apply() is used here. A parameter larger than the number of
			// suitable tokens is then replaced by a random one instead of being dropped.
			add(rule);
		}
		phenotype = null;
		if (debug) {
			Settings.output.printf("DDD : encoded to %s\n",this);
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",this.phenotype);
		}
	}
	
	/**
	 * Match the exchanges between the streams and evaluate the objective 
	 * function for this particular problem.
	 * 
	 * @throws Infeasibility if the evaluation fails 
	 * @see syridor.util.opt.Chromosome#evaluate()
	 */
	@Override
	public void evaluate() throws Infeasibility {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).evaluate()\n",
					this,hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
		if (phenotype == null) {
			// Create the phenotype from this genotype.
			phenotype = new Phenotype(this);
		}
		phenotype.matchExchanges();
		if (debug) {
			Settings.output.printf("DDD : exchanges matched\n");
		}
		// Obtain any criteria already stored in the phenotype.
		double[] criteria = phenotype.getCriteria();
		if (debug) {
			Settings.output.printf("DDD : criteria returned: %s\n",criteria);
		}
		if (criteria == null) {
			// Not evaluated yet.
			if (debug) {
				Settings.output.printf("DDD : about to evaluate phenotype\n");
			}
			phenotype.evaluate();
			if (debug) {
				Settings.output.printf("DDD : phenotype evaluated: %s\n",phenotype);
			}
			criteria = phenotype.getCriteria();
		}
		if (debug) {
			Settings.output.printf("DDD : criteria = %s\n",new DoubleArray(criteria));
		}
		// Feasible if criteria were obtained.
		feasible = criteria != null;
	}
	
	/**
	 * Return the criteria for the current phenotype.
	 * 
	 * @return the objective function values corresponding to the 
	 * current phenotype
	 * @throws Infeasibility if there is no phenotype or it has no criteria
	 */
	@Override
	public double[] get() throws Infeasibility {
		if (phenotype != null) {
			double[] criteria = phenotype.getCriteria();
			if (criteria != null) {
				return criteria;
			} else {
				// The same static Infeasibility instance is thrown every time.
				throw infeasibility;
			}
		} else {
			throw infeasibility;
		}
	}
	
	/**
	 * Return the criterion indicated.
	 * 
	 * @param i objective function of interest
	 * @return the objective function value
	 */
	@Override
	public double get(int i) throws Infeasibility {
		return get()[i];
	}
	
	/**
	 * Return a compressed version of this Genotype by looking at the solution 
	 * of the associated phenotype. Rules creating exchanges with zero values 
	 * are removed and splits with fractions of 0 or 1 are replaced by two 
	 * simple exchanges.
	 * 
	 * @return a compressed copy of this genotype or null if there is nothing 
	 * 	to compress
	 */
	public Genotype getCompressedVersion() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).getcompressedversion\n",
					this,hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
		Genotype genotype = null;
		// First we determine which tokens are associated with zero values in the 
		// solution. A copy of the rules without the corresponding rules is obtained 
		// and then the genotype is built up again with those rules.
		if (phenotype != null) {
			Network network = phenotype.getNetwork();
			if (network != null) {
				// Tokens associated with each variable.
				Object[] backlink = network.getBacklinks();
				boolean compressed = false;
				ArrayList<Rule> updatedRules = new ArrayList<>(rules);
				// The rules are shared with this genotype, so their parameters are restored below.
				int[] parameters = new int[rules.size()];
				for (int i = 0; i < parameters.length; i++) {
					parameters[i] = rules.get(i).getParameter();
				}
				if (debug) {
					Settings.output.printf("DDD compressing rule set %s\n",updatedRules);
				}
				Variables variables = phenotype.getSolution();
				if (debug) {
					Settings.output.printf("DDD associated variables: %s\n",variables);
				}
				// Index i of the solution variables and index i of the backlinks refer to the same
				// network variable, so each value is paired with the token that created it.
				for (int i = 0; i < variables.x.length; i++) {
					Token token = (Token)backlink[i];
					Rule rule = token.getRule();
					// If the exchange has a zero value we can remove this rule 
					// from the genotype.
					if (Math.abs(variables.x[i]) < 1.e-8 &&
							token.is(TokenType.EXCHANGE) &&
							!rule.is(RuleType.CS) &&
							!rule.is(RuleType.HS)) {
						updatedRules.remove(rule);
						compressed = true;
						if (debug) {
							Settings.output.printf("DDD x(%d)=%g and token is %s so removing rule %s leaving rules %s\n",
									i+1,variables.x[i],token.getType(),rule,updatedRules);
						}
					// If the associated split fraction is 0 or 1 the split can also go.
					} else if (
						(Math.abs(variables.x[i]) < 1.e-8 || Math.abs(variables.x[i]-1) < 1.e-8) &&
							token.is(TokenType.SPLIT)) {
						if (debug) {
							Settings.output.printf("DDD x(%d)=%g and token is %s so removing rule %s leaving rules %s\n",
									i+1,variables.x[i],token.getType(),rule,updatedRules);
						}
						// The index of the rule is recovered.
						int ip = updatedRules.indexOf(rule);
						// The parameter of this rule is stored...
						int parameter = rule.getParameter();
						// Adjust the parameters of the following rules of the same 
						// kind (hot or cold) to allow for deletion of the split.
						for (int j = ip+1; j < updatedRules.size(); j++) {
							Rule followingRule = updatedRules.get(j);
							if ((rule.is(RuleType.CS) && (followingRule.is(RuleType.CS) || followingRule.is(RuleType.CX))) ||
									(rule.is(RuleType.HS) && (followingRule.is(RuleType.HS) || followingRule.is(RuleType.HX)))) {
								int nextParameter = followingRule.getParameter();
								if (debug) {
									Settings.output.printf("DDD following rule %s being adjusted...\n",followingRule);
								}
								// A split replaces one available token with three available
								// tokens, one on each branch and one after the mix. Removing it
								// therefore shifts the suitable-token indices of later rules of
								// the same side by up to two. For example, with the split at
								// parameter 1, a later parameter of 4 becomes 2 and a later
								// parameter of 2 becomes 1.
								if (nextParameter > parameter) {
									nextParameter--;
									if (nextParameter > parameter) {
										nextParameter--;
									}
									followingRule.setParameter(nextParameter);
									if (debug) {
										Settings.output.printf("DDD ... to %s\n",followingRule);
									}
								}
							}
						}
						// ... and replace the split by two exchanges.
						Rule replacement = null;
						// Rule ids 1 and 3 are the cold and hot exchange rules, which are the
						// first and third entries in RULES. Two exchanges stand in for the two
						// branch exchanges of the split.
						if (rule.is(RuleType.CS)) {
							replacement = Rule.get(1);
						} else {
							replacement = Rule.get(3);
						}
						replacement.setParameter(parameter);
						updatedRules.add(ip, replacement.copy());
						updatedRules.add(ip, replacement.copy());
						updatedRules.remove(rule);
						compressed = true;
					}
				}
				if (debug) {
					Settings.output.printf("DDD uncompressed phenotype: %s\n",phenotype);
				}
				// Has anything changed?
				if (compressed) {
					if (debug) {
						Settings.output.printf("DDD Creating new compressed genotype\n");
					}
					// Then create a copy of this genotype.
					genotype = (Genotype)clone();
					genotype.optimizer = optimizer.createNew();
					genotype.phenotype = null;
					genotype.rules = new ArrayList<Rule>();
					genotype.sequences = new ArrayList<Sequence>();
					for (Iterator<Sequence> i = initialSequences.iterator(); i.hasNext(); ) {
						genotype.sequences.add(i.next().copy());
					}
					// Re-apply all remaining rules.
					for (Iterator<Rule> i = updatedRules.iterator(); i.hasNext(); ) {
						Rule rule = i.next();
						if (debug) {
							Settings.output.printf("DDD adding rule %s\n",rule);
						}
						genotype.apply(rule.copy());
					}
					if (debug) {
						Settings.output.printf("DDD compressed genotype: %s\n",genotype);
					}
				}
				for (int i = 0; i < parameters.length; i++) {
					rules.get(i).setParameter(parameters[i]);
				}
			}
		}
		return genotype;
	}
	
	/**
	 * Return the criteria for the current genotype as stored in its phenotype.
	 * 
	 * @return the objective function values corresponding to the 
	 * current genotype, or null if there is no phenotype
	 */
	@Override
	public final double[] getCriteria() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).getcriteria\n",
					this,hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
		if (phenotype != null) {
			return phenotype.getCriteria();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the list of current variables, a transformed version of 
	 * {@link #rules}.
	 * 
	 * @return the list of current variables
	 */
	public Variables getCurrentPoint() {
		return decode();
	}
	
	/**
	 * Provide access to the HEN problem definition.
	 * 
	 * @return the HEN problem definition
	 */
	public final HEN getHEN() {
		return hen;
	}
	
	public Variables getLowerBounds() {
		int[] y = new int[2*rules.size()];
		return new Variables(y);
	}

	/**
	 * Return a copy of the possible matches between HTRs for the current 
	 * problem configuration.
	 * 
	 * @return the possible matches (true if so)
	 */
	public final boolean[][] getMatches() {
		// A copy is returned so that callers cannot alter the match table shared by this genotype.
		boolean[][] copy = new boolean[nhtr][nhtr];
		for (int i = 0; i < nhtr; i++) {
			for (int j = 0; j < nhtr; j++) {
				copy[i][j] = matches[i][j];
			}
		}
		return copy;
	}
	
	/**
	 * Create a neighbour of the current solution by performing a randomly 
	 * chosen action (adding or deleting rules) on a copy of this genotype.
	 * 
	 * @throws GenericSA.NeighbourNotFoundException if a neighbour couldn't be found
	 * @see syridor.util.opt.GenericSA.Solution#getNeighbour()
	 */
	@Override
	public GenericSA.Solution getNeighbour() throws GenericSA.NeighbourNotFoundException {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).getneighbour\n",
					this,hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
		// Start with the compressed version if there is one.
		// This is what we return from this method!
		Genotype base = getCompressedVersion();
		if (base == null) {
			// No compression possible.
			base = deepCopy();
		}
		// Find a random action to perform.
		double randomActionNumber = Math.random();
		// Probabilities are accumulated in enum order, DELETE then ADD, and sum to 1.0. A random
		// value of 0.05 therefore selects DELETE, and 0.5 selects ADD.
		double totalProbability = 0.;
		for (NeighbourAction action : NeighbourAction.values()) {
			totalProbability += actions.get(action);
			if (randomActionNumber < totalProbability) {
				// Do it a random number of times up to na.
				int theseNa = 1 + Misc.randomInt(na);
				boolean accepted = false;
				for (int k = 0; k < theseNa; k++) {
					if (debug) {
						Settings.output.printf("DDD Genotype: Action performing %s on %s\n",action,base);
					}
					// The usage count is increased for every attempt, whether or not the action
					// succeeds.
					counts.put(action,counts.get(action)+1);
					if (action.doAction(base)) {
						if (debug) {
							Settings.output.printf("DDD : which results in %s\n",base);
						}
						accepted = true;
					}
				}
				if (accepted) {
					return base;
				} 
				// Otherwise move on to the next action.
			}
		}
		// Return base as actually the action was not successful.
		return base;
	}
	
	/**
	 * Return the number of cold streams in this problem.
	 *  
	 * @return the nc
	 */
	public final int getNC() {
		return nc;
	}

	/**
	 * Return the number of objective functions.
	 * 
	 * @return number of objective functions in this problem
	 */
	public final int getNF() {
		return Data.getCriteria().size();
	}

	/**
	 * Return the number of hot streams in this problem.
	 *  
	 * @return the nh
	 */
	public final int getNH() {
		return nh;
	}
	
	/**
	 * Compact the set {@link #rules} into a string and return this as a 
	 * unique key.
	 * 
	 * @return key for the Genotype object
	 */
	public String getKey() {
		return toString();
	}
	
	/**
	 * Return the associated optimizer.
	 * 
	 * @return the optimizer
	 * @see #setOptimizer(Optimizer)
	 */
	public final Optimizer getOptimizer() {
		return optimizer;
	}
	
	/**
	 * Return the list of sequences, one for each stream.
	 * 
	 * @return the list of sequences
	 */
	public final ArrayList<Sequence> getSequences() {
		return sequences;
	}
	
	public Variables getUpperBounds() {
		return getLowerBounds();
	}
	
	@Override
	public void initialize() throws Exception {
		// Nothing to initialise.
	}
	
	/**
	 * Has a feasible configuration been obtained?
	 * 
	 * @return true if the last evaluation gave criteria
	 */
	@Override
	public boolean isFeasible() {
		return feasible;
	}
	
	/**
	 * Match the two streams given by name in the phenotype, creating the 
	 * phenotype if needed.
	 * 
	 * @param hotStreamName identification of the hot stream
	 * @param coldStreamName identification of the cold stream
	 */
	public void match(String hotStreamName, String coldStreamName) {
		if (phenotype == null) {
			// Create a basic initialised phenotype from this genotype.
			phenotype = new Phenotype(this);
		}
		phenotype.match(hotStreamName,coldStreamName);
	}
	
	/**
	 * Two genotypes, the present one and another one supplied, are combined 
	 * by crossover of their rule lists at a random point in each to obtain 
	 * two offspring.
	 * 
	 * @param chromosome the other chromosome
	 * @return an array containing the two offspring
	 * @see syridor.util.opt.Chromosome#mate(Chromosome)
	 */
	@Override
	public Chromosome[] mate(Chromosome chromosome) {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).mate(%s [%08x])\n",
					this,hashCode(),chromosome,chromosome.hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype(%s [%08x])=%s\n",
					this,hashCode(),phenotype);
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype(%s [%08x])=%s\n",
					chromosome,chromosome.hashCode(),((Genotype)chromosome).phenotype);
		}
		// Use the compressed versions where available.
		Genotype self = this.getCompressedVersion();
		if (self == null) {
			// No compressed version exists:
			self = this;
		}
		Genotype other = ((Genotype)chromosome).getCompressedVersion();
		if (other == null) {
			other = (Genotype)chromosome;
		}
		Genotype[] offspring = new Genotype[2];
		
		// Create two offspring with the initial configuration and no rules.
		for (int i = 0; i < 2; i++) {
			// Offspring start from deepCopy(), so they share the problem setup but get their own
			// optimizer. Their rules and sequences are then reset to the initial configuration.
			offspring[i] = deepCopy();
			offspring[i].rules = new ArrayList<Rule>();
			offspring[i].sequences.clear();
			for (Iterator<Sequence> j = initialSequences.iterator(); j.hasNext(); ) {
				offspring[i].sequences.add(j.next().copy());
			}
		}
		
		// Choose a different crossover point for each parent.
		int cut0 = (self.rules.size() > 0) ? Misc.randomInt(self.rules.size()) : 0;
		int cut1 = (other.rules.size() > 0) ? Misc.randomInt(other.rules.size()) : 0;
		
		if (debug) {
			Settings.output.printf("DDD genotype.mate(%s,%s) crossover points = %d, %d\n",
					self,other,cut0,cut1);
		}
		
		// The first offspring gets the first part of this parent and the second 
		// part of the other, and vice-versa. The rules are re-applied, adjusting 
		// their parameters where needed.
		for (int i = 0; i < cut0; i++) {
			// add() re-indexes each inherited rule against the offspring's current structure. A
			// parameter that is out of range there is replaced by a random one.
			offspring[0].add(self.rules.get(i));
		}
		for (int i = cut1; i < other.rules.size(); i++) {
			offspring[0].add(other.rules.get(i));
		}
		for (int i = 0; i < cut1; i++) {
			offspring[1].add(other.rules.get(i));
		}
		for (int i = cut0; i < self.rules.size(); i++) {
			offspring[1].add(self.rules.get(i));
		}
		
		return offspring;
	}
	
	/**
	 * Mutate this genotype by replacing its rules and sequences with those 
	 * of a neighbour found by {@link #getNeighbour()}. If no neighbour 
	 * is found the {@link #neighbourWarning} is invoked.
	 * 
	 * @see syridor.util.opt.Chromosome#mutate()
	 */
	@Override
	public void mutate() {
		if (debug) {
			Settings.output.printf("DDD genotype(%s [%08x]).mutate\n",
					this,hashCode());
		}
		if (debug) {
			Settings.output.printf("DDD : phenotype=%s\n",phenotype);
		}
		// Take over the structure of a neighbour.
		try {
			Genotype base = (Genotype)getNeighbour();
			// This genotype takes over the neighbour's lists directly. The neighbour was built as
			// a fresh copy, so the lists are not shared with another live genotype.
			rules = base.rules;
			sequences = base.sequences;
			phenotype = null;
			if (debug) {
				Settings.output.printf("DDD : mutation is %s\n",this);
			}
			if (debug) {
				Settings.output.printf("DDD : phenotype=%s\n",phenotype);
			}
		} catch (GenericSA.NeighbourNotFoundException e) {
			neighbourWarning.invoke();
		}
	}
	
	/**
	 * Print the genotype with its rules, sequences and phenotype.
	 * 
	 * @param pw output
	 * @param indent indentation prefix
	 * @see syridor.design.hen.generator.Genotype.Rule#print(PrintWriter, String)
	 */
	@Override
	public void print(PrintWriter pw, String indent) {
		pw.printf("Genotype %s [%08x]\n",this,this.hashCode());
		pw.printf("HEN problem: %s\n",hen);
		if (rules == null || rules.size() == 0) {
			pw.println("Initial configuration as no rules have been applied.");
			pw.println("Full set of possible rules:");
			Rule.printAll(pw, ": ");
		} else {
			pw.printf("Rules applied:\n");
			if (rules != null) {
				for (Iterator<Rule> i = rules.iterator(); i.hasNext(); ) {
					Rule rule = i.next();
					rule.print(pw, ": ");
				}
			}
		}
		pw.println(indent+"Structure sequences:");
		if (sequences != null) {
			for (Sequence sequence : sequences) {
				pw.printf(": %s\n",sequence);
			}
		} else {
			pw.println("Structure not defined.");
		}
		if (phenotype != null) {
			phenotype.print(pw,indent+"*");
		} else {
			pw.println("Phenotype not defined.");
		}
	}
	
	/**
	 * Print the number of times each rule was chosen.
	 * 
	 * @param pw output
	 * @param indent indentation prefix
	 */
	public final static void printRuleCount(PrintWriter pw, String indent) {
		Rule.printCount(pw, indent);
	}

	/**
	 * Reset the phenotype, if any.
	 * 
	 * @see syridor.design.hen.generator.Phenotype#reset()
	 */
	public void reset() {
		if (phenotype != null) {
			phenotype.reset();
		}
	}
	
	/**
	 * Find the best phenotype by evaluating a number of phenotypes created 
	 * from this genotype and keeping the best one to date.
	 * 
	 * @param objective index (from 1) of the objective function being optimized
	 * @param neighbours number of phenotypes to inspect
	 */
	public void search(final int objective, final int neighbours) {
		final int io = objective-1;
		phenotype = null;
		// The condition phenotype == null ensures that the first feasible phenotype is kept
		// whatever its value. The 1e20 value serves only as a starting bound.
		double best = 1e20;
		for (int i = 0; i < neighbours; i++) {
			// Each pass builds a new phenotype from the same genotype. Phenotypes of one genotype
			// can therefore give different criteria, and the best one by objective io is kept.
			Phenotype current = new Phenotype(this);
			try {
				// Evaluate the phenotype.
				current.matchExchanges();
				current.evaluate();
				double[] values = current.getCriteria();
				if (values != null) {
					if (values[io] < best || phenotype == null) {
						phenotype = current;
						best = values[io];
						view();
					}
					System.err.printf("\r%6d %10.3g %10.3g",
							i,values[io],best);
				} else {
					// Infeasible solution.
					System.err.printf("\r%6d %s %10.3g",
							i,"infeasible",best);
				}
			} catch (Phenotype.ConfigurationException e) {
				// Configuration is impossible.
				System.err.printf("\r%6d %s %10.3g",
						i,"infeasible",best);
			} catch (Infeasibility e) {
				// The evaluation was infeasible.
				System.err.printf("\r%6d %s %10.3g",
						i,"infeasible",best);
			}
		}
		System.err.println();
		if (phenotype != null) {
			phenotype.print();
		} else {
			Settings.output.println("** No feasible phenotype found in "+neighbours+" tries");
		}
	}
	
	/**
	 * Not implemented for genotypes; only prints a message.
	 * 
	 * @param function objective function
	 * @see ObjectiveFunction 
	 */
	public void setFunction(ObjectiveFunction function) {
		Settings.output.println("Geneotype.setFunction method invoked but not implemented. "+
				"Not a worry as this is not necessary for working with genotypes.");
	}
	
	/**
	 * Set up the genotype from this HEN problem definition.
	 * 
	 * @param hen the problem definition
	 */
	public void setHEN(syridor.design.hen.HEN hen) {
		this.hen = hen;
		// Create some internal data.
		htrs = hen.getHTRS().toArray(new HTR[0]);
		nhtr = htrs.length;
		// The asserts are checked only when Java assertions are enabled.
		assert nhtr != 0 :
			"HEN problem definition has no streams.";
		// Number of hot and cold streams.
		nc = 0;
		nh = 0;
		for (HTR htr : htrs) {
			if (htr.isCold()) {
				nc++;
			} else {
				nh++;
			}
		}
		assert nc != 0 :
			"There are no cold streams in this HEN problem.";
		assert nh != 0 :
			"There are no hot streams in this HEN problem.";
		// Create a simple structure indicating the possible matches 
		// between hot and cold streams.
		matches = new boolean[nhtr][nhtr];
		boolean[] match = new boolean[nhtr];
		// See which HTRs can be matched in any way.
		for (int i = 0; i < nhtr; i++) {
			for (int j = 0; j < nhtr; j++) {
				// Only hot-cold pairs can match, and only when the hot inlet temperature exceeds
				// the cold inlet temperature. The table is filled symmetrically. match[i] records
				// whether stream i has at least one partner.
				if (i != j) {
					if (htrs[i].isCold() && !htrs[j].isCold()) {
						// The cold stream is at a lower temperature.
						if (htrs[i].getTin() < htrs[j].getTin()) {
							match[i] = true;
							match[j] = true;
							matches[i][j] = true;
							matches[j][i] = true;
						}
					} else if (!htrs[i].isCold() && htrs[j].isCold()) {
						// The hot stream is at a higher temperature.
						if (htrs[i].getTin() > htrs[j].getTin()) {
							match[i] = true;
							match[j] = true;
							matches[i][j] = true;
							matches[j][i] = true;
						}
					}
				}
			}
		}
		// Create a sequence of tokens for each stream, with an available 
		// token between START and END if the stream can be matched.
		sequences = new ArrayList<>();
		// Hot and cold streams are numbered separately, n for cold and m for hot. Each sequence
		// index is therefore its position within its own side.
		for (int i = 0, n = 0, m = 0; i < nhtr; i++) {
			Sequence sequence = new Sequence(htrs[i]);
			if (htrs[i].isCold()) {
				sequence.setIndex(n++);
				// Cold stream: START, available, END.
				sequence.add(new Token(TokenType.START));
				// A stream with no possible partner gets no available token. No rule can ever be
				// applied to it.
				if (match[i]) {
					sequence.add(new Token(TokenType.COLD_AVAILABLE));
				}
				sequence.add(new Token(TokenType.END));
			} else {
				sequence.setIndex(m++);
				// Hot stream: END, available, START.
				sequence.add(new Token(TokenType.END));
				if (match[i]) {
					sequence.add(new Token(TokenType.HOT_AVAILABLE));
				}
				sequence.add(new Token(TokenType.START));
			}
			Debug.println(dl,"genotype.setHen("+hen+"): sequence "+i+" = "+sequence);
			sequences.add(sequence);
		}
		// Generate a copy of the initial sequences.
		initialSequences = new ArrayList<>();
		for (Iterator<Sequence> i = sequences.iterator(); i.hasNext(); ) {
			Sequence sequence = i.next();
			initialSequences.add(sequence.copy());
		}
	}
	
	public final void setNumberOfActions(int na) {
		this.na = na;
	}
	
	/**
	 * Set the optimizer to use for this problem.
	 * 
	 * @param optimizer to use
	 */
	public final void setOptimizer(Optimizer optimizer) {
		this.optimizer = optimizer;
		if (phenotype != null) {
			phenotype.setOptimizer(this.optimizer);
		}
	}
	
	/**
	 * Set the viewer used to display the network.
	 * 
	 * @param viewer to use when viewing the network
	 * @see NetworkViewer
	 */
	public final void setViewer(NetworkViewer viewer) {
		this.viewer = viewer;
	}
	
	/**
	 * Provide a short description of this genotype, its name 
	 * and a list of the rules in shorthand.
	 * 
	 * @see #getName()
	 */
	@Override
	public String toString() {
		return getName() + ":" + (rules != null ? rules.toString() : "w");
	}
	
	@Override
	public final void view() {
		if (debug) {
			Settings.output.printf("DDD genotype.view %s viewer=%s phenotype=%s\n",
					this,viewer,phenotype);
		}
		if (viewer != null && phenotype != null) {
			// Genotype.search() calls view() each time it finds a better phenotype, so an
			// optimisation in progress can be watched.
			phenotype.view(viewer);
		}
	}
	
	@Override
	public final void view(Object viewable) {
		if (debug) {
			Settings.output.printf("DDD Genotype %s .view (class=%s, instance of NetworkViewer=%s)\n",
					this,viewable.getClass(),viewable instanceof NetworkViewer);
		}
		if (viewable instanceof Genotype) {
			((Genotype)viewable).view();
		} else {
			if (viewable instanceof NetworkViewer && phenotype != null) {
				phenotype.view((NetworkViewer)viewable);
			}
		}
	}
	
	/**
	 * Mutation action enumerator.
	 */
	private static enum NeighbourAction {
		
		DELETE {
			@Override
			boolean doAction(Genotype genotype) {
				// Delete a randomly chosen rule and re-apply the remaining ones 
				// to the initial sequences.
				boolean accepted = false;
				// After a random rule is removed, the remaining rules are replayed on fresh
				// initial sequences. Later rules are re-indexed by add(), which randomises
				// parameters that have gone out of range.
				final int nr = genotype.rules.size();
				if (nr > 0) {
					int i = Misc.randomInt(nr);
					if (debug) {
						Settings.output.printf("DDD : removing rule %d: %s\n",
								i,genotype.rules.get(i));
					}
					genotype.rules.remove(i);
					// Create a new structural sequence.
					genotype.sequences = new ArrayList<>();
					for (Iterator<Sequence> j = genotype.initialSequences.iterator(); j.hasNext(); ) {
						Sequence sequence = j.next();
						genotype.sequences.add(sequence.copy());
					}
					// Re-apply all remaining rules to the new structure.
					ArrayList<Rule> old = genotype.rules;
					genotype.rules = new ArrayList<>();
					if (debug) {
						Settings.output.printf("DDD : re-applying rules %s\n",old);
					}
					for (Iterator<Rule> j = old.iterator(); j.hasNext(); ) {
						genotype.add(j.next());
					}
					accepted = true;
				}
				return accepted;
			}
		},
		
		ADD {
			@Override
			boolean doAction(Genotype genotype) {
				genotype.addAndApplyNewRule();
				// ADD always reports success, even when the chosen rule found no suitable token.
				return true;
			}
		};
		
		/**
		 * Perform action on the design.
		 * 
		 * @param genotype to alter
		 * @return true if the action was performed
		 */
		abstract boolean doAction(Genotype genotype);
	};
	
	/**
	 * The types of rules that can be performed on a Genotype 
	 * to modify the system topology.
	 */
	private static enum RuleType {
		CX, CS, HX, HS, NOOP, IX;
	}
	
	/**
	 * Rules which replace a token in a sequence by a sequence of tokens, 
	 * adding exchanges or splits. The parameter selects which of the 
	 * suitable tokens the rule is applied to.
	 */
	private static class Rule implements Cloneable {
		
		/**
		 * The array order fixes the rule ids. Rule.get(id) reads RULES[id-1], and
		 * getCompressedVersion() relies on ids 1 and 3 being the cold and hot exchange rules.
		 */
		private static final Rule[] RULES = new Rule[] {
			
			/* 1 */
			new Rule(RuleType.CX,"Cold exchange",TokenType.COLD_AVAILABLE,
					new TokenType[]{TokenType.EXCHANGE,TokenType.COLD_AVAILABLE}),
			/* 2 */
			new Rule(RuleType.CS,"Cold split",TokenType.COLD_AVAILABLE,
					new TokenType[]{
							TokenType.SPLIT,TokenType.STREAM_START,
								TokenType.EXCHANGE,TokenType.COLD_AVAILABLE,TokenType.STREAM_END,
							TokenType.STREAM_START,
								TokenType.EXCHANGE,TokenType.COLD_AVAILABLE,TokenType.STREAM_END,
							TokenType.MIX,TokenType.COLD_AVAILABLE}),
			/* 3 */
			new Rule(RuleType.HX,"Hot exchange",TokenType.HOT_AVAILABLE,
					new TokenType[]{TokenType.EXCHANGE,TokenType.HOT_AVAILABLE}),
			/* 4 */
			new Rule(RuleType.HS,"Hot split",TokenType.HOT_AVAILABLE,
					new TokenType[]{
							TokenType.MIX,TokenType.STREAM_END,
								TokenType.EXCHANGE,TokenType.HOT_AVAILABLE,TokenType.STREAM_START,
							TokenType.STREAM_END,
								TokenType.EXCHANGE,TokenType.HOT_AVAILABLE,TokenType.STREAM_START,
							TokenType.SPLIT,TokenType.HOT_AVAILABLE}),
			/* 5 */
			new Rule(RuleType.NOOP,"No-op",TokenType.NOTHING,new TokenType[]{}),
		};
		
		/** Special rule, not chosen at random, that inserts an exchange 
		 * before the END token. */
		public static final Rule INSERT_IMPLICIT_EXCHANGER = new Rule(
			RuleType.IX,
			"Insert implicit exchanger",
			TokenType.END,
			new TokenType[]{TokenType.EXCHANGE,TokenType.END});
		
		/** Number of times each rule was chosen. */
		private static int[] count = new int[RULES.length];
		
		/** The token type the rule is applied to. */
		private TokenType from;
		/** Unique identifier for this rule. */
		private int id = ++nr;
		/** Descriptive name for this rule. */
		private String name;
		/** Counter register. */
		private static int nr = 0;
		/** Index of the suitable token the rule is applied to. */
		private int parameter;
		/** Tokens to replace it with. */
		private TokenType[] to;
		/** The type of this rule. */
		private RuleType type;
		
		/**
		 * Instantiation constructor.
		 * 
		 * @param type the type of the rule
		 * @param name descriptive name for the rule
		 * @param from target token to apply the rule to
		 * @param to target sequence of tokens for the rule
		 */
		private Rule(RuleType type, String name, TokenType from, TokenType[] to) {
			this.name = name;
			this.from = from;
			this.to = to;
			this.type = type;
		}
		
		/**
		 * Randomly choose a rule and return it (as a copy of the one 
		 * in the array).
		 * 
		 * @return copy of the rule
		 */
		public static final Rule choose() {
			int i = Misc.randomInt(RULES.length);
			// The count is indexed by array position, so printCount reports it against id i+1.
			count[i]++;
			return RULES[i].copy();
		}
		
		/**
		 * Create a copy of this object and return it to the invoking object.
		 * 
		 * @return the copy
		 * @throws IllegalArgumentException if the object cannot be cloned. 
		 * 	This should not be the case ever.
		 */
		public final Rule copy() {
			try {
				return (Rule)clone();
			} catch (CloneNotSupportedException e) {
				System.err.println("hen.generator.Genotype.Rule instance cannot be cloned.");
				System.err.println("This should not happen: "+e);
				throw new IllegalArgumentException("Error that should not happen.");
			}
		}

		/**
		 * Fetch a copy of a rule by its identifier, i.e. its ordinal number.
		 * 
		 * @param id ordinal number of the Rule
		 * @return the copy of the rule
		 */
		public static final Rule get(int id) {
			return RULES[id-1].copy();
		}
		
		/**
		 * Get the ordinal number used to identify the rule.
		 * 
		 * @return the rule number
		 */
		public final int getId() {
			return id;
		}
		
		/**
		 * Return the sought token type in this rule.
		 * 
		 * @return the token type the rule is applied to
		 */
		public final TokenType getFrom() {
			return from;
		}
		
		/**
		 * Return the parameter of this rule.
		 * 
		 * @return the parameter
		 * @see #getFrom()
		 */
		public final int getParameter() {
			return parameter;
		}
		
		/**
		 * Return the sequence of tokens replacing the token the rule is applied to.
		 * 
		 * @return the tokens in order
		 */
		public final TokenType[] getTo() {
			return to;
		}
		
		/**
		 * Does this rule correspond with the type specified?
		 * 
		 * @param type the type to check
		 * @return true if this rule is of the type checked, false otherwise
		 */
		public boolean is(RuleType type) {
			return this.type == type;
		}
		
		/**
		 * Can this rule be applied to the token?
		 * 
		 * @param token to check
		 * @return true if the token can be matched, false otherwise
		 */
		public final boolean isSuitable(Token token) {
			return token.is(getFrom());
		}
		
		/**
		 * Print a representation of the object for debugging.
		 * 
		 * @param pw output
		 * @param indent indentation
		 */
		public void print(PrintWriter pw, String indent) {
			pw.printf("%s%s. %20s: %s -> ",indent,toString(),name,from);
			for (TokenType token : to) {
				pw.print(token.toString());
			}
			pw.println();
		}
		
		/**
		 * Print all the possible rules.
		 * 
		 * @param pw output
		 * @param indent indentation
		 */
		public static final void printAll(PrintWriter pw, String indent) {
			for (Rule rule : RULES) {
				rule.print(pw, indent);
			}
		}
		
		/**
		 * Print the number of times each one of the rules was chosen.
		 * 
		 * @param pw output
		 * @param indent indentation
		 */
		public static final void printCount(PrintWriter pw, String indent) {
			pw.printf("%s Number of times each rule was invoked:\n",indent);
			pw.printf("| Id | %20s | %6s |\n","Name","Count");
			for (int i = 0; i < RULES.length; i++) {
				pw.printf("| %2d | %20s | %6d |\n",
						i+1,RULES[i].name,count[i]);
			}
		}
		
		/**
		 * Set the parameter of the rule, i.e. the index of the suitable 
		 * token to apply the rule to.
		 * 
		 * @param parameter to set 
		 */
		public void setParameter(int parameter) {
			this.parameter = parameter;
		}
		
		@Override
		public String toString() {
			// The parameter is printed one-based, so a stored 0 shows as CX(1).
			return type + "(" + (parameter+1) + ")";
		}
		
	}
	
	/**
	 * The sequence of tokens describing the structure of a single stream (HTR).
	 */
	public static class Sequence implements Cloneable {
		
		/** The HTR that this sequence refers to. */
		private HTR htr;
		/** The index of this stream among the hot or cold streams. */
		private int index;
		/** The list of tokens. */
		private ArrayList<Token> tokens = new ArrayList<>();
		
		/**
		 * Constructor of a new sequence with an associated stream and no tokens.
		 */
		public Sequence(HTR htr) {
			this.htr = htr;
		}
		
		/**
		 * Add a token to the sequence.
		 * 
		 * @param token to add
		 */
		public void add(Token token) {
			tokens.add(token);
		}
		
		/**
		 * Apply the rule to the sequence at the indicated token, placing 
		 * the new tokens of the rule in its place.
		 * 
		 * @param rule the rule to apply
		 * @param token that must be matched by the rule
		 */
		public final void apply(Rule rule, Token token) {
			// indexOf() finds the token by object identity, because Token does not override
			// equals. The token must be the same instance held in this sequence.
			int index = tokens.indexOf(token);
			Debug.printf(dl,
					"Applying rule %s to sequence %s at token %s (index=%d)\n",
					rule.toString(),toString(),token.toString(),index);
			// Remove the token to replace it with the sequence given in the rule.
			tokens.remove(index);
			TokenType[] tokenTypes = rule.getTo();
			for (TokenType tokenType : tokenTypes) {
				// Each new token records the rule that created it.
				tokens.add(index++, new Token(tokenType, rule));
			}
			Debug.println(dl,"... result is "+this);
		}
		
		/**
		 * Create a copy of this sequence with copies of its tokens.
		 * 
		 * @return the copy of the object
		 */
		public final Sequence copy() {
			// Define the sequence before entering the 'try' clause.
			Sequence copy = null;
			try {
				copy = (Sequence)clone();
				// Create a deep copy of the list of tokens.
				copy.tokens = new ArrayList<>();
				for (Iterator<Token> j = tokens.iterator(); j.hasNext(); ) {
					// Copied tokens lose their instantiation. Exchange links must be assigned
					// again on the copy.
					copy.tokens.add(j.next().copy());
				}
			} catch (CloneNotSupportedException e) {
				Settings.output.println("** Error: "+e);
				Input.quit();
			}
			return copy;
		}

		/**
		 * Identify a token of the sequence given the token type. Note that 
		 * the last token matching the sought type is given.
		 * 
		 * @param type of the token to locate
		 * @return the token, or null if not found
		 */
		public final Token find(TokenType type) {
			// The last matching token is returned, so insertImplicitExchange() acts on the final
			// END token of the sequence.
			Token found = null;
			for (Iterator<Token> i = tokens.iterator(); i.hasNext(); ) {
				Token token = i.next();
				if (token.is(type)) {
					found = token;
				}
			}
			return found;
		}
		
		/**
		 * What HTR (i.e. hot or cold stream) is this sequence describing?
		 * 
		 * @return the HTR of which this sequence is describing the structure
		 */
		public final HTR getHTR() {
			return htr;
		}
		
		/**
		 * Return the index (0, 1, ...) that identifies the stream 
		 * in its category (hot or cold).
		 * 
		 * @return the index of the sequence in the set of (hot or cold) streams
		 */
		public final int getIndex() {
			return index;
		}

		/**
		 * Access the list of tokens in the sequence.
		 * 
		 * @return the list of tokens
		 */
		public final ArrayList<Token> getTokens() {
			return tokens;
		}
		
		/**
		 * Verify the existence of an exchange that is not assigned.
		 * 
		 * @return true if there is an exchange without corresponding instantiation
		 */
		public final boolean hasUnassignedExchange() {
			boolean found = false;
			for (Iterator<Token> j = tokens.iterator(); j.hasNext() && !found; ) {
				Token token = j.next();
				if (token.is(TokenType.EXCHANGE) && !token.instantiated()) {
					found = true;
				}
			}
			return found;
		}
		
		/**
		 * Insert an implicit exchange before the last END token of the sequence.
		 */
		public final void insertImplicitExchange() {
			Token token = find(TokenType.END);
			apply(Genotype.Rule.INSERT_IMPLICIT_EXCHANGER,token);
		}
		
		/**
		 * Link every unassigned exchange token in this sequence to the 
		 * target sequence.
		 * 
		 * @param sequence target sequence for the new exchange
		 */
		public final void insertParametrisedExchange(Sequence sequence) {
			boolean found = false;
			for (Iterator<Token> j = tokens.iterator(); j.hasNext(); ) {
				Token token = j.next();
				if (token.is(TokenType.EXCHANGE) && !token.instantiated()) {
					// Every unassigned exchange in the sequence is linked to the same target.
					// parametriseExchange() links only the first one.
					token.instantiate(sequence);
					found = true;
				}
			}
			assert found : 
				"Did not find the newly inserted exchange token!";
		}
		
		/**
		 * Is this the sequence of a cold stream?
		 * 
		 * @return true if the HTR is cold
		 */
		public final boolean isCold() {
			return htr.isCold();
		}
		
		
		
		/**
		 * Link the first unassigned exchange token in this sequence to the 
		 * target sequence.
		 * 
		 * @param sequence target sequence for the new exchange
		 */
		public final void parametriseExchange(Sequence sequence) {
			boolean found = false;
			for (Iterator<Token> j = tokens.iterator(); j.hasNext(); ) {
				Token token = j.next();
				if (token.is(TokenType.EXCHANGE) && !token.instantiated()) {
					token.instantiate(sequence);
					found = true;
					break;
				}
			}
			assert found : 
				"Tried to instantiate an explicit exchange but none present in "+this;
		}
		
		/**
		 * Print a simple label describing the object.
		 * 
		 * @param pw output
		 * @param indent indent string
		 * @see #toString()
		 */
		public void print(PrintWriter pw, String indent) {
			pw.println(indent+this);
		}
		
		/**
		 * Set the stream index among the hot or cold streams (i.e. 0, 1, 2, ...).
		 * 
		 * @param index index to set
		 */
		public final void setIndex(int index) {
			this.index = index;
		}
		
		/**
		 * Return a label describing the sequence: the stream name and its tokens.
		 * 
		 * @return the label
		 */
		@Override
		public String toString() {
			return htr.getName() + ":" + (tokens == null ? "" : tokens.toString());
		}
		
	}

	/**
	 * Types of tokens making up a sequence.
	 */
	public static enum TokenType {

		/** Cold stream slot available for a rule. */
		COLD_AVAILABLE("-","Cold stream"),
		/** End of stream. */
		END("E","End of stream"),
		/** Exchange. */
		EXCHANGE("x","Exchange"),
		/** Hot stream slot available for a rule. */
		HOT_AVAILABLE("+","Hot"),
		/** Mix. */
		MIX("m","Mix"),
		/** Not a token. */
		NOTHING(".","Not a token"),
		/** Split. */
		SPLIT("s","Split"),
		/** Start of stream. */
		START("S","Start"),
		/** End of a split stream. */
		STREAM_END("]","Split stream end"),
		/** Start of a split stream. */
		STREAM_START("[","Split stream start");
		
		/** Description of the token. */
		private String description;
		/** Symbol used when printing the token. */
		private String symbol;
		
		/**
		 * Default constructor.
		 */
		private TokenType(String symbol, String description) {
			this.symbol = symbol;
			this.description = description;
		}
		
		@Override
		public String toString() {
			return this.symbol;
		}
		
	}
	
	/**
	 * A token in a sequence, of a given type and possibly linked to 
	 * another sequence.
	 */
	public static class Token implements Cloneable {
		
		/** The object (normally a sequence) this token is linked to, or null. */
		private Object instantiation = null;
		/** Label used when printing the token. */
		private String label;
		/** The rule that created this token, if any. */
		private Rule rule;
		/** The type of the token. */
		private TokenType type;
		
		/**
		 * Create a token not created by any rule. The label is 
		 * the same as the type.
		 * 
		 * @param type the token type
		 */
		private Token(TokenType type) {
			this(type,null);
		}

		private Token(TokenType type, Rule rule) {
			this.type = type;
			this.rule = rule;
			this.label = type.toString();
		}
		
		/**
		 * Return a copy of this token without its instantiation.
		 * 
		 * @return the copy
		 */
		public final Token copy() {
			try {
				// The instantiation is not copied as it is tied to a specific 
				// sequence.
				Token t = (Token)clone();
				// The instantiation points at a sequence of the original structure, so it is
				// cleared rather than carried into a copy. The label is reset to match.
				t.instantiation = null;
				t.label = t.type.toString();
				return t;
			} catch (CloneNotSupportedException e) {
				System.err.println("hen.generator.Genotype.Token instance cannot be cloned.");
				System.err.println("This should not happen: "+e);
				throw new IllegalArgumentException("Error that should not happen.");
			}
		}

		/**
		 * Return the instantiation (if existing) attached to the token.
		 * 
		 * @return the instantiation or null
		 */
		public final Object getInstantiation() {
			return instantiation;
		}

		public final Rule getRule() {
			return rule;
		}
		
		/**
		 * The type of the token.
		 * 
		 * @return the type
		 */
		public final TokenType getType() {
			return type;
		}
		
		/**
		 * Is the token of the type given?
		 * 
		 * @param type of token to check
		 * @return true if the token is of the type given
		 */
		public boolean is(TokenType type) {
			return this.type == type;
		}
		
		/**
		 * Set the instantiation, updating the label.
		 * 
		 * @param instantiation object to link the token to
		 */
		public final void instantiate(Object instantiation) {
			this.instantiation = instantiation;
			if (this.instantiation instanceof Sequence) {
				this.label = type + "("+
						((Sequence)this.instantiation).getHTR().getName()+")";
			} else {
				// Links to anything other than a Sequence are labelled only with a trailing prime.
				this.label = type + "'";
			}
		}
		
		/**
		 * Has the token been instantiated?
		 * 
		 * @return true if the token has an instantiation
		 */
		public final boolean instantiated() {
			return this.instantiation != null;
		}
		
		/**
		 * Return the label of the token.
		 * 
		 * @return string label identifying the object
		 */
		@Override
		public String toString() {
			return label;
		}
		
	}
	
}
