package syridor.util;

/**
 * Something that shows objects, e.g. the solutions found by an optimiser.
 */
public interface Viewer
{
  /**
   * Any Object may be passed; each viewer decides what it shows.
   */
  void view(Object o);
}
