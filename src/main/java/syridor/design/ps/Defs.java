package syridor.design.ps;

/**
 * Marker for the classes of the process synthesis framework.
 */
public interface Defs {
}
