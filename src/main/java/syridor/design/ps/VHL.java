package syridor.design.ps;

/**
 * A heat link: heat exchanged with another part of the process rather than with a utility, up
 * to a duty (kW; positive: heat given for heating, between Tin and Tout falling; negative: heat
 * taken for cooling, Tin and Tout rising), at a price per kJ (0 unless <code>cost</code> is
 * given). Input as a {@link LimitedUtility}; a qualified problem takes it with
 * <code>qualifier NAME</code> and meets a heat transfer requirement through it before the
 * utilities.
 *
 * @see HTR#satisfy(java.util.Vector, Utilities)
 */
public class VHL extends LimitedUtility {

    /**
     * duty keeps its sign: positive for heating and negative for cooling.
     */
    public String toString() {
        return "heat link " + getName() + ": " + duty + " kW, " + Tin + " -> " + Tout + " K";
    }
}
