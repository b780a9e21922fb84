package syridor.design.ps;

import java.util.Vector;

/**
 * The problem of one pass of an {@link IDP} iteration: the stream of the iterated problem with
 * its qualifiers plus recycle qualifiers, and streams (the dependencies of the iterated
 * solution) that its units must take as secondary feeds. Its solutions are those that take
 * them; they are feasible only if each such stream is recycled back downstream.
 */
public class MustUseProblem extends QualifiedProblem {

    protected Vector<Qualifier> mustuse = new Vector<Qualifier>();

    public MustUseProblem() {
        super();
    }

    public void setMustUseQualifiers(Vector<Qualifier> m) {
        // Copying keeps later changes to the caller's vector out of this problem's feeds and key.
        mustuse = new Vector<Qualifier>(m);
    }

    protected Vector<Qualifier> getFeedQualifiers() {
        return mustuse;
    }

    /** The key of the qualified problem, then <code>!</code> and the must-use qualifiers. */
    protected String defineKey() {
        // The "!" stays even with no must-use qualifiers, so these keys never equal those of a
        // plain qualified problem.
        return super.defineKey() + "!" + keys(mustuse);
    }
}
