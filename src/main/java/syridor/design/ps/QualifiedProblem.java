package syridor.design.ps;

import syridor.ui.Parser;
import syridor.util.DoubleArray;
import syridor.util.ParseException;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * A hierarchical synthesis problem that carries qualifiers, which its nodes use and hand down
 * to their subproblems:
 * <ul>
 * <li>a {@link RecycleQualifier} whose stream is this problem's stream gives a node that
 * recycles the stream back (feasible, status PRODUCT, no cost);</li>
 * <li>heat links ({@link VHL}, {@link LimitedUtility}) meet the heat transfer requirements of a
 * unit before the utilities, the first link that can take a requirement being used up there;</li>
 * <li>secondary feeds ({@link FeedQualifier}), those of a {@link MustUseProblem}, are taken by
 * every unit of the problem together with its stream.</li>
 * </ul>
 * A subproblem gets the qualifiers of its node less those used there, and its key includes
 * them. Each solution records the qualifiers used at its node and below, those given to the
 * problem from outside, and the heat links of each requirement of its unit.
 * <p>
 * Input: as HPS_Problem, and <code>qualifier NAME</code> adds a qualifier defined before
 * (e.g. a <code>syridor.design.ps.VHL</code>).
 */
public class QualifiedProblem extends HPS_Problem {

    /** The qualifiers in force for this problem. */
    protected Vector<Qualifier> quals = new Vector<Qualifier>();

    /** The qualifiers given to this problem from outside, not handed down by a node. */
    protected Vector<Qualifier> introduced;

    public QualifiedProblem() {
        super();
    }

    public void setQualifiers(Vector<Qualifier> q) {
        quals = new Vector<Qualifier>(q);
        // introduced is the same vector as quals, not a copy.
        introduced = quals;
    }

    /** The key of the stream, then the ids of the qualifiers in force. */
    protected String defineKey() {
        return super.defineKey() + keys(quals);
    }

    /** The ids of the qualifiers, e.g. <code>{0,3}</code>; empty for none. */
    static String keys(Vector<Qualifier> q) {
        // With no qualifiers the key adds nothing, so it equals the inherited key.
        if (q.isEmpty()) return "";
        StringBuilder s = new StringBuilder("{");
        // A comma goes before every id but the first, since the buffer holds only "{" before the
        // first.
        for (Qualifier x : q) s.append(s.length() > 1 ? "," : "").append(x.getKey());
        return s.append("}").toString();
    }

    /** The secondary feeds that every unit of this problem takes with its stream. */
    protected Vector<Qualifier> getFeedQualifiers() {
        return new Vector<Qualifier>();
    }

    protected Problem.ImplicitEnumeration nodes(Problem p) {
        return new ImplicitEnumeration(p, new IENode(p));
    }

    protected boolean parseLine(String[] words, Parser p) {
        if (words.length == 2 && words[0].equals("qualifier")) {
            Object q = p.getIdentifier(words[1]);
            if (q instanceof Qualifier) {
                quals.addElement((Qualifier) q);
                // introduced stays pointing at quals as qualifiers are added.
                introduced = quals;
            } else p.error("No qualifier " + words[1]);
            // The line counts as handled even when the name is not a qualifier and an error is
            // reported.
            return false;
        }
        return super.parseLine(words, p);
    }

    public void show(PrintWriter out, String margin) {
        super.show(out, margin);
        out.println("- Qualified problem settings ::");
        out.println("  - qualifiers: " + (quals.isEmpty() ? "none" : quals.toString()));
    }

    /** Node of a qualified problem: a unit, the stream not processed, or the stream recycled. */
    protected class IENode extends HPS_Problem.IENode {

        /** The qualifiers in force at this node. */
        protected Vector<Qualifier> quals;

        /** The recycle qualifier used, when the node recycles its stream back. */
        protected RecycleQualifier recycle;

        /** The qualifiers used at this node. */
        protected Vector<Qualifier> used;

        /** The heat links of each heat transfer requirement of the unit; null without links. */
        protected Vector<Qualifier>[] htrquals;

        public IENode(Problem p) {
            super(p);
        }

        protected void init() {
            super.init();
            // The node shares the problem's vector. childQuals copies it before removing anything.
            quals = QualifiedProblem.this.quals;
            recycle = null;
            // init runs for every alternative, so the used list starts empty each time.
            used = new Vector<Qualifier>();
            htrquals = null;
        }

        protected void evalNodeCosts() {
            if (recycle != null) {
                // A recycle node costs nothing. Marking its qualifier used keeps it from being
                // handed down and records it in the solution.
                nodeCosts.assign(0);
                used.addElement(recycle);
                feasible = true;
                status = hierarchy.getStatusValue(Hierarchy.PRODUCT);
                runningstat += status;
            } else {
                // Secondary feeds count as used only when a unit is designed.
                if (unitdes != null) used.addAll(getFeedQualifiers());
                super.evalNodeCosts();
            }
        }

        /** Heat exchange costs, each requirement met through the first heat link free that can. */
        @SuppressWarnings("unchecked")
        protected DoubleArray costHeatExchange() throws DesignError {
            Vector<Qualifier> links = new Vector<Qualifier>();
            // Only LimitedUtility qualifiers are heat links. With none, htrquals stays null and
            // the utilities meet every requirement.
            for (Qualifier q : quals) if (q instanceof LimitedUtility) links.addElement(q);
            if (links.isEmpty()) return super.costHeatExchange();
            htrquals = new Vector[unitdes.nhtr];
            for (int i = 0; i < unitdes.nhtr; i++) {
                htrquals[i] = new Vector<Qualifier>();
                HTR h = unitdes.htrs[i];
                // An empty slot keeps an empty link list.
                if (h == null) continue;
                HeatExchanger[] x = null;
                for (int j = 0; j < links.size() && x == null; j++) {
                    // A link meets at most one requirement of this node.
                    if (used.contains(links.elementAt(j))) continue;
                    Vector<Qualifier> one = new Vector<Qualifier>();
                    one.addElement(links.elementAt(j));
                    try {
                        x = h.satisfy(one, Data.utilities);
                        // The link is recorded only after satisfy succeeds. A DesignError is not
                        // caught and ends the costing.
                        htrquals[i] = one;
                        used.addElement(links.elementAt(j));
                    } catch (SingleQualifierNotAppropriateException | ParseException e) {
                        Debug.println(1, "QP: " + h.getName() + " not met by " + links.elementAt(j) + ": " + e);
                    }
                }
                // A requirement that no free link can take falls back to the utilities.
                if (x == null) x = h.satisfy(Data.utilities);
                for (HeatExchanger e : x) Data.getCriteria().doOps(hecosts, e.evaluate());
            }
            return hecosts;
        }

        /** The qualifiers handed down: those in force less those used here. */
        protected Vector<Qualifier> childQuals() {
            Vector<Qualifier> c = new Vector<Qualifier>(quals);
            // removeAll matches by equals, dropping every qualifier used here.
            c.removeAll(used);
            return c;
        }

        protected void createKeys() {
            super.createKeys();
            String k = keys(childQuals());
            // The child qualifiers go into each subproblem key, so the same stream with different
            // qualifiers has a separate table entry.
            for (int i = 0; i < np; i++) spkeys[i] += k;
        }

        protected void createProblem(int i) {
            problems[i] = new QualifiedProblem();
        }

        protected void fillInProblem(int i) throws PSException {
            super.fillInProblem(i);
            ((QualifiedProblem) problems[i]).quals = childQuals();
        }

        protected void createSolution() {
            solution = new QualifiedSolution();
        }

        /**
         * Records the qualifiers used here, then those used by the subproblem solutions. A
         * solution that takes a must-use stream and does not recycle that stream back is not
         * feasible: the stream would come from nowhere.
         */
        protected void fillInSolution() {
            super.fillInSolution();
            QualifiedSolution s = (QualifiedSolution) solution;
            Vector<Qualifier> all = new Vector<Qualifier>(used);
            // A missing subproblem solution, or one that is not qualified, adds nothing.
            for (int i = 0; spsols != null && i < np; i++) {
                Solution sub = (spsols[i] == null) ? null : spsols[i].getSolution(criterion, which[i]);
                if (sub instanceof QualifiedSolution && ((QualifiedSolution) sub).getQualsUsed() != null)
                    all.addAll(((QualifiedSolution) sub).getQualsUsed());
            }
            // An empty list is stored as null, matching the null test above.
            s.setQualsUsed(all.isEmpty() ? null : all);
            s.setNLocalQuals(used.size());
            s.setNewQuals(introduced);
            s.setHTRQuals(htrquals);
            for (Qualifier q : used)
                if (q instanceof MustUseQualifier && s.isFeasible() && !recycled(((MustUseQualifier) q).getStream(), all)) {
                    s.setFeasible(false);
                    s.setStatus(s.getStatus() + hierarchy.getStatusValue(Hierarchy.NOSOLUTION));
                }
        }

        private boolean recycled(Stream st, Vector<Qualifier> all) {
            for (Qualifier q : all)
                if (q instanceof RecycleQualifier && ((RecycleQualifier) q).getStream().getKey().equals(st.getKey()))
                    return true;
            return false;
        }
    }

    /**
     * Enumeration of a qualified problem: the stream not processed, then the stream recycled back
     * through each recycle qualifier of the same stream, then the units, which also take the
     * secondary feeds. A problem with secondary feeds has only the units.
     */
    protected class ImplicitEnumeration extends HPS_Problem.ImplicitEnumeration {

        private boolean first = true;
        private int next = -1;
        private RecycleQualifier recycle;

        public ImplicitEnumeration(Problem p, IENode n) {
            super(p, n);
        }

        public boolean hasMoreElements() {
            recycle = null;
            // "plain" means this problem has no secondary feeds.
            boolean plain = getFeedQualifiers().isEmpty();
            if (first) {
                first = false;
                // the node of the stream not processed comes first
                super.hasMoreElements();
                // With secondary feeds the first node is skipped: there is no recycle loop, and
                // super moves on to the units.
                if (plain) return true;
            }
            // next persists between calls, so each matching recycle qualifier is offered once,
            // after the unprocessed node and before the units.
            while (plain && feed != null && ++next < quals.size()) {
                Qualifier q = quals.elementAt(next);
                if (q instanceof RecycleQualifier && ((RecycleQualifier) q).getStream().getKey().equals(feed.getKey())) {
                    recycle = (RecycleQualifier) q;
                    return true;
                }
            }
            return super.hasMoreElements();
        }

        public Object nextElement() {
            if (recycle == null) return super.nextElement();
            // The one node object is reused. init clears recycle, so recycle is set after it.
            node.init();
            ((IENode) node).setUnit(-1, -1, null);
            ((IENode) node).recycle = recycle;
            return node;
        }

        /** Designs the unit on its stream mixed with the secondary feeds, if any. */
        protected UnitDesign designUnit() {
            Vector<Qualifier> f = getFeedQualifiers();
            if (!f.isEmpty()) {
                Stream[] all = new Stream[f.size() + 1];
                all[0] = feed;
                for (int i = 0; i < f.size(); i++) all[i + 1] = ((FeedQualifier) f.elementAt(i)).getStream();
                // When the mixed feeds are rejected, a UnitDesign of the unit is returned without
                // designing it.
                if (!u.setAndCheckFeeds(all)) return new UnitDesign(u);
                u.prepareForAlternatives();
            }
            return super.designUnit();
        }
    }
}
