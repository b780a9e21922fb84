package syridor.design.ps;

import java.io.Serializable;

/** Counters of a synthesis run. */
public class Statistics implements Serializable {

    /** Unit constraints evaluated, and those that failed. */
    public int constraintsevaluated = 0, constraintsfailed = 0;
}
