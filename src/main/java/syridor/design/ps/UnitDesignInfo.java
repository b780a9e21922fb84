package syridor.design.ps;

import syridor.design.units.UnitModel;

import java.util.List;

/** A unit designed in a solution structure: the unit, its feeds, its products and its heat exchangers. */
public class UnitDesignInfo {

    public UnitModel unit;
    public Stream[] feeds;
    public Stream[] products;
    /** Heat exchangers; null if there are none. */
    public List hexes;

    /**
     * The arrays and the list are stored as passed; nothing is copied.
     */
    public UnitDesignInfo(UnitModel unit, Stream[] feeds, Stream[] products, List hexes) {
        this.unit = unit;
        this.feeds = feeds;
        this.products = products;
        this.hexes = hexes;
    }
}
