package syridor.design.ps;

import syridor.base.EGO;

import java.util.Vector;

/**
 * A chemical component. Every component created is registered and gets
 * the next global index (0, 1, ...). A copy made by clone keeps the index,
 * and components are equal when their indices are.
 */
public class Component extends EGO {

    private static Vector<Component> registry = new Vector<Component>();

    /** The global index of this component. */
    protected int index;

    public Component() {
        super();
        register();
    }

    public Component(String name) {
        super(name);
        register();
    }

    private void register() {
        type = "component";
        // The index is the position in the registry, so indices run 0, 1, ... with no gaps.
        index = registry.size();
        registry.addElement(this);
    }

    /** A component read back stands for the registered one of its name, or is registered anew. */
    protected Object readResolve() {
        // Called by Java serialization: a component read back is replaced by the registered one of
        // its name, so equality by index still holds.
        Component c = find(getName());
        // An unknown name gets the next index, not the one it was written with.
        if (c == null) register();
        return c == null ? this : c;
    }

    /** Number of components registered so far. */
    public static int ncomponents() {
        return registry.size();
    }

    /** The registered component with the given global index. */
    public static Component getComponent(int index) {
        return registry.elementAt(index);
    }

    /** The registered component with the given name, or null. */
    public static Component find(String name) {
        for (Component c : registry)
            if (c.getName().equals(name)) return c;
        return null;
    }

    public int getIndex() {
        return index;
    }

    /** Short key used in phase keys and reaction strings: A for index 0, B for 1, ... */
    public String getKey() {
        // E.g. index 2 gives C.
        return String.valueOf((char) ('A' + index));
    }

    public boolean equals(Object o) {
        // Equality and hash use only the index, so a clone equals its original.
        return o instanceof Component && ((Component) o).index == index;
    }

    public int hashCode() {
        return index;
    }

    public String toString() {
        return getName();
    }
}
