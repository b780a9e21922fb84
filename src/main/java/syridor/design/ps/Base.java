package syridor.design.ps;

import syridor.base.EGO;

/** Base of the synthesis problems: the run statistics they and the unit models share. */
public abstract class Base extends EGO {

    /** Run counters. */
    public static Statistics stats = new Statistics();
}
