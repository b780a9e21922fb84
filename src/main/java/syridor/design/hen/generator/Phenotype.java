package syridor.design.hen.generator;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.design.hen.Network;
import syridor.design.hen.NetworkViewer;
import syridor.design.hen.generator.Genotype.Sequence;
import syridor.design.hen.generator.Genotype.Token;
import syridor.design.hen.generator.Genotype.TokenType;
import syridor.util.DoubleArray;
import syridor.util.Misc;
import syridor.util.opt.Infeasibility;
import syridor.util.opt.Optimizer;
import syridor.util.opt.Variables;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The detailed heat exchanger network described by a {@link Genotype}: the exchange tokens of its
 * sequences are paired between hot and cold streams (at random among the streams that can match,
 * adding an implicit exchange at the end of a stream with no exchange left to pair), the
 * {@link Network} is built from the sequences and its duties and split fractions are optimised
 * with the genotype's optimizer.
 * <p>
 * Each stream is read in the direction it flows: cold sequences left to right, hot sequences right
 * to left. An exchange token is an exchange node shared with its partner; <code>s [..] [..] m</code>
 * is a splitter, two branches and a mixer. The maximum duty of an exchange is the duty of its hot
 * stream times the split fractions on its hot branch.
 */
public class Phenotype extends EGO {

	/** The class version number. */
	private static String version = "2026.05.12 10:00:00";

	static {
		Settings.output.printf(": [%s] HEN generator phenotype\n", version);
	}

	/** Thrown when the exchanges of a genotype cannot be paired or built into a network. */
	public static class ConfigurationException extends RuntimeException {
		public ConfigurationException(String message) {
			super(message);
		}
	}

	/** The criteria of the optimised network, null until evaluated or if infeasible. */
	private double[] criteria;
	/** The genotype described. */
	private Genotype genotype;
	/** The network built from the sequences, null until evaluated. */
	private Network network;
	/** Node names of the paired exchange tokens. */
	private Map<Token,String> names;
	/** The optimizer of the network's variables. */
	private Optimizer optimizer;
	/** The pairs of exchange tokens, cold then hot, and whether each was implicit. */
	private ArrayList<Token[]> pairs;
	/**
	 * The exchange tokens that unassigned inserted because their sequence had none left; back uses
	 * this list to prefer the explicit token of a pair.
	 */
	private ArrayList<Token> implicit;
	/** Copies of the genotype's sequences, instantiated by the pairing. */
	private ArrayList<Sequence> sequences;
	/** The optimised point of the network's variables. */
	private Variables solution;

	/** Counters for the names of edges, splitters and mixers. */
	private int ne, ns;

	/**
	 * The sequences are copied in reset, so pairing never alters the genotype.
	 */
	public Phenotype(Genotype genotype) {
		this.genotype = genotype;
		setName(genotype.getName());
		optimizer = genotype.getOptimizer();
		reset();
	}

	/**
	 * Optimise the network of this phenotype with the optimizer, from no heat exchanged, and keep
	 * the criteria at the solution.
	 *
	 * @throws Infeasibility if the network is infeasible at the solution
	 */
	public void evaluate() throws Infeasibility {
		// Pairs every exchange still unpaired; pairs made by match are kept.
		matchExchanges();
		// Cleared first, so a failure below leaves the criteria null.
		criteria = null;
		network = build();
		// The lower bounds are the starting point, i.e. no heat exchanged.
		Variables start = network.getLowerBounds();
		solution = start;
		try {
			// With no variables there is nothing to optimise, and the network is evaluated at the
			// start point.
			if (start.x.length > 0) {
				optimizer.setObjectiveFunction(network);
				optimizer.initialize(start);
				solution = optimizer.solve();
			}
			criteria = network.evaluate(solution);
		} catch (Optimizer.ConvergenceException e) {
			// Convergence and arithmetic failures both count as infeasibility; a
			// ConfigurationException from building passes through as it is.
			throw new Infeasibility(e);
		} catch (ArithmeticException e) {
			throw new Infeasibility(e);
		}
	}

	/** @return the criteria of the optimised network, or null if not evaluated or infeasible */
	public double[] getCriteria() {
		return criteria;
	}

	/** @return the network, or null if it has not been evaluated */
	public Network getNetwork() {
		// Null before evaluation and after pair or reset.
		return solution == null ? null : network;
	}

	/** @return the optimised point, indexed as the network's backlinks */
	public Variables getSolution() {
		return solution;
	}

	/**
	 * Match the two streams named: the first unpaired exchange of each (an implicit one if none)
	 * is paired.
	 */
	public void match(String hotStreamName, String coldStreamName) {
		Sequence hot = find(hotStreamName), cold = find(coldStreamName);
		// The first stream must not be cold and the second must be; pair takes the cold one first.
		if (hot.isCold() || !cold.isCold()) {
			throw new ConfigurationException("Match " + hotStreamName + " with " + coldStreamName
					+ " must be of a hot stream with a cold one");
		}
		pair(cold, hot);
	}

	/**
	 * Pair every unpaired exchange with one of a stream it can match, chosen at random and
	 * preferably one with an unpaired exchange. Pairs already made are kept.
	 */
	public void matchExchanges() {
		boolean[][] matches = genotype.getMatches();
		for (int i = 0; i < sequences.size(); i++) {
			Sequence sequence = sequences.get(i);
			// Each pair uses one unpaired exchange of this sequence, so the loop ends.
			while (sequence.hasUnassignedExchange()) {
				ArrayList<Sequence> open = new ArrayList<>(), all = new ArrayList<>();
				for (int j = 0; j < sequences.size(); j++) {
					// matches is indexed by sequence position, so sequences must keep the
					// genotype's order.
					if (matches[i][j]) {
						all.add(sequences.get(j));
						if (sequences.get(j).hasUnassignedExchange()) {
							open.add(sequences.get(j));
						}
					}
				}
				// Streams with an open exchange are preferred; otherwise the partner gets an
				// implicit exchange.
				ArrayList<Sequence> candidates = open.isEmpty() ? all : open;
				if (candidates.isEmpty()) {
					throw new ConfigurationException("No stream to exchange with " + sequence);
				}
				Sequence other = candidates.get(Misc.randomInt(candidates.size()));
				if (sequence.isCold()) {
					pair(sequence, other);
				} else {
					pair(other, sequence);
				}
			}
		}
	}

	/** Pair the first unpaired exchanges of a cold and a hot sequence. */
	private void pair(Sequence cold, Sequence hot) {
		// Both tokens are taken before the sequences are parametrised, so each is the exchange
		// that was unpaired on entry.
		Token[] pair = new Token[] {unassigned(cold), unassigned(hot)};
		cold.parametriseExchange(hot);
		hot.parametriseExchange(cold);
		pairs.add(pair);
		// Both tokens share one name, x1, x2, ..., so they become one exchange node.
		String name = "x" + pairs.size();
		names.put(pair[0], name);
		names.put(pair[1], name);
		// A new pair changes the structure, so any earlier evaluation is dropped.
		network = null;
		solution = null;
		criteria = null;
	}

	/** The first unpaired exchange of a sequence, after adding an implicit one if it has none. */
	private Token unassigned(Sequence sequence) {
		// An implicit exchange is added only when the sequence has none unpaired, and it is then
		// recorded as implicit.
		boolean added = !sequence.hasUnassignedExchange();
		if (added) {
			sequence.insertImplicitExchange();
		}
		for (Token token : sequence.getTokens()) {
			if (token.is(TokenType.EXCHANGE) && !token.instantiated()) {
				if (added) {
					implicit.add(token);
				}
				return token;
			}
		}
		throw new ConfigurationException("No exchange in " + sequence);
	}

	private Sequence find(String name) {
		for (Sequence sequence : sequences) {
			if (sequence.getHTR().getName().equals(name)) {
				return sequence;
			}
		}
		throw new ConfigurationException("No stream " + name + " in " + genotype.getHEN());
	}

	/** Build the network: hot streams first, so that each exchange takes its hot maximum duty. */
	private Network build() {
		Network net = new Network();
		net.setName(getName() + ".network");
		net.setHEN(genotype.getHEN());
		// The counters restart in every build, so names are numbered from 1 each time.
		ne = 0;
		ns = 0;
		try {
			for (boolean cold : new boolean[] {false, true}) {
				for (Sequence sequence : sequences) {
					if (sequence.isCold() == cold) {
						List<Token> tokens = new ArrayList<>(sequence.getTokens());
						// Hot streams flow right to left, so their tokens are read reversed.
						if (!cold) {
							Collections.reverse(tokens);
						}
						String name = sequence.getHTR().getName();
						// A one-element array serves as a cursor that the recursive walk advances.
						int[] pos = {0};
						walk(net, tokens, pos, name, name, name);
						// walk stops at a STREAM_END that it does not consume; at the top level
						// that means a branch closed with no split open.
						if (pos[0] < tokens.size()) {
							throw new ConfigurationException("Unbalanced split in " + sequence);
						}
					}
				}
			}
			net.initialize();
		} catch (ConfigurationException e) {
			// Rethrown as it is, so that its message is not wrapped twice.
			throw e;
		} catch (Exception e) {
			throw new ConfigurationException("Network of " + this + " not built: " + e.getMessage());
		}
		return net;
	}

	/**
	 * Add the nodes of the tokens from pos on, up to the end of a split branch, to the network.
	 *
	 * @return the last edge
	 */
	private String walk(Network net, List<Token> tokens, int[] pos, String edge, String stream,
			String maxDuty) {
		// Stops before a STREAM_END and leaves it for expect in the caller; tokens other than
		// exchanges and splits are passed over.
		while (pos[0] < tokens.size() && !tokens.get(pos[0]).is(TokenType.STREAM_END)) {
			Token token = tokens.get(pos[0]++);
			if (token.is(TokenType.EXCHANGE)) {
				String name = names.get(token);
				if (name == null) {
					throw new ConfigurationException("Exchange not paired in stream " + stream);
				}
				// ne runs over the whole build, so edge names are unique, e.g. H1.1, H1.2, then
				// C1.3 for the next stream.
				String out = stream + "." + ++ne;
				net.addExchanger(edge, name, out, maxDuty, back(token));
				edge = out;
			} else if (token.is(TokenType.SPLIT)) {
				// Splitter and mixer share the number: s1 closes at m1.
				String split = "s" + ++ns;
				String mixer = "m" + ns;
				String[] branch = {stream + "." + ++ne, stream + "." + ++ne};
				net.addSplitter(edge, split, branch[0], branch[1], token);
				// The second branch carries the remaining fraction; when splits nest, a maximum
				// duty becomes e.g. H1*s1*(1-s2).
				String[] fraction = {split, "(1-" + split + ")"};
				for (int b = 0; b < 2; b++) {
					expect(tokens, pos, TokenType.STREAM_START, stream);
					branch[b] = walk(net, tokens, pos, branch[b], stream, maxDuty + "*" + fraction[b]);
					expect(tokens, pos, TokenType.STREAM_END, stream);
				}
				expect(tokens, pos, TokenType.MIX, stream);
				String out = stream + "." + ++ne;
				net.addMixer(branch[0], branch[1], mixer, out);
				edge = out;
			}
		}
		return edge;
	}

	private void expect(List<Token> tokens, int[] pos, TokenType type, String stream) {
		// The token is consumed even when it is of the wrong type.
		if (pos[0] >= tokens.size() || !tokens.get(pos[0]++).is(type)) {
			throw new ConfigurationException("Expected " + type + " in stream " + stream);
		}
	}

	/** The token linked to an exchange node: the explicit one of its pair where there is one. */
	private Token back(Token token) {
		for (Token[] pair : pairs) {
			if (pair[0] == token || pair[1] == token) {
				// An implicit token is linked through its explicit partner; a token in no pair is
				// linked to itself.
				return implicit.contains(pair[0]) ? pair[1] : pair[0];
			}
		}
		return token;
	}

	/** Forget the pairs and the evaluation, starting again from the genotype's sequences. */
	public void reset() {
		sequences = new ArrayList<>();
		for (Sequence sequence : genotype.getSequences()) {
			sequences.add(sequence.copy());
		}
		pairs = new ArrayList<>();
		implicit = new ArrayList<>();
		// Keyed by identity, so tokens that compare equal in different sequences keep separate
		// names.
		names = new IdentityHashMap<>();
		network = null;
		solution = null;
		criteria = null;
	}

	public void setOptimizer(Optimizer optimizer) {
		this.optimizer = optimizer;
	}

	/** Show the network with the viewer, if it has been evaluated. */
	public void view(NetworkViewer viewer) {
		if (getNetwork() != null) {
			network.view(viewer);
		}
	}

	@Override
	public void print(PrintWriter pw, String indent) {
		pw.printf("%s Phenotype %s\n", indent, this);
		pw.println("Sequences after pairing the exchanges:");
		for (Sequence sequence : sequences) {
			pw.printf(": %s\n", sequence);
		}
		if (getNetwork() != null) {
			pw.printf("Optimised point %s\n", solution);
			// One org level deeper than this phenotype's heading.
			network.print(pw, indent + "*");
		} else {
			pw.println("Network not evaluated.");
		}
	}

	@Override
	public String toString() {
		return getName() + (criteria == null ? " (not evaluated)" : " " + new DoubleArray(criteria));
	}
}
