package syridor.design.units;

import syridor.base.EGO;
import syridor.design.ps.HTR;

/** Placeholder for src/main/java/syridor/design/units/UnitModel.java until [units] joins it:
  * only what HEN.setHTRS(Flowsheet) calls. Delete this file (and the stubs root in pom.xml)
  * once design/units leaves the compiler excludes; javac then reports a duplicate class.
  */
public abstract class UnitModel extends EGO {
   public abstract HTR[] getHTRS ();
}
