package syridor.design.ps;

import syridor.design.units.UnitModel;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Cache of unit designs by unit key (unit, feed and selected alternative). It holds at most
 * maximum designs; when full, the clear oldest ones are dropped.
 */
public class Cache {

    protected int maximum, clear;
    protected LinkedHashMap<String, UnitDesign> designs = new LinkedHashMap<String, UnitDesign>();

    public Cache(int maximum, int clear) {
        this.maximum = maximum;
        this.clear = clear;
    }

    /** The design kept for the unit in its present state, or null. */
    public UnitDesign get(UnitModel u) {
        return designs.get(u.getKey());
    }

    public void put(UnitModel u, UnitDesign d) {
        // The clear oldest entries go in insertion order, and replacing an existing key keeps its
        // place. With maximum 100 and clear 10, the 101st design leaves 91.
        if (designs.size() >= maximum) {
            Iterator<String> i = designs.keySet().iterator();
            for (int n = 0; n < clear && i.hasNext(); n++) {
                i.next();
                i.remove();
            }
        }
        designs.put(u.getKey(), d);
    }
}
