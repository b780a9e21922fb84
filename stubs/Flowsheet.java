package syridor.design.ps;

import syridor.base.EGO;
import syridor.design.units.UnitModel;

import java.util.List;

/** Placeholder for syridor.design.ps.Flowsheet until [synthesis] writes it: only what
  * HEN.setHTRS(Flowsheet) calls. Delete this file once the real Flowsheet exists.
  */
public abstract class Flowsheet extends EGO {
   public abstract List<UnitModel> getUnits ();
}
