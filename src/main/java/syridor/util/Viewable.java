package syridor.util;

/**
 * An object that can show itself.
 */
public interface Viewable
{
  /**
   * How the object is shown is left to each class.
   */
  void view();
}
