package syridor.ui;

import syridor.base.EGO;
import syridor.base.Method;
import syridor.base.Settings;

/** An object whose class adds a method to the Method menu. */
public class Counter extends EGO
{
  /**
   * Starts at 0; the stored input runs increment once.
   */
  public int n = 0;

  /**
   * Increments before printing, so the first call prints n = 1.
   */
  public void increment() { Settings.output.println(": "+getName()+" n = "+(++n)); }

  /**
   * Appends to the inherited methods, so the menu keeps the base items ahead of increment.
   */
  public Method[] getMethods() { return combineMethods(super.getMethods(), new Method[]{new Method("increment",0,0)}); }
}
