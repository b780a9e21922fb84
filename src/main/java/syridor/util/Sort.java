package syridor.util;

/**
 * Ordering of objects.
 */
public class Sort
{
  /// Objects that can be ordered among themselves.
  public interface Sortable
  {
    /**
     * Ordering is defined only among Sortable objects.
     */
    int compareTo(Sortable other);
  }
}
