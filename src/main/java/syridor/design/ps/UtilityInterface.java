package syridor.design.ps;

import syridor.util.expr.Variables;

import java.io.PrintWriter;

/**
 * A utility as a heat exchanger sees it: the other stream of the exchanger, with its
 * temperatures, film coefficient and price.
 * @see HeatExchanger#setOtherStream(UtilityInterface)
 */
public interface UtilityInterface {

    /** Price of the heat transferred [$/kJ]. */
    double getCost();

    /** Puts the utility's own variables into the exchanger variables before the exchanger
        model is evaluated. */
    void evaluate(Variables v);

    /**
     * Writes the utility to pw, each line preceded by indent.
     */
    void print(PrintWriter pw, String indent);

    /** Inlet temperature [K]. */
    double getTin();

    /** Outlet temperature [K]. */
    double getTout();

    /** Film heat transfer coefficient [kW/m^2/K]. */
    double getTransferCoefficient();
}
