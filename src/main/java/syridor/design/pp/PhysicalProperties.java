package syridor.design.pp;

import syridor.base.EGO;

/**
 * Base of the physical property data sets and methods.
 */
public abstract class PhysicalProperties extends EGO {

    public PhysicalProperties() {
        super();
        // The type tag for physical property data sets; subclasses may set their own.
        type = "physicalproperties";
    }
}
