package syridor.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * A node of a directed graph: it carries an object (e.g. a unit model) and a label, and has
 * labelled edges to other nodes; an edge to null leads out of the graph.
 */
public class Node implements Serializable {

    protected Object object;
    protected String label;
    /** Edges: the nodes they lead to (null for none) and their labels. */
    protected Vector<Node> next = new Vector<Node>();
    /**
     * next and edgeLabels run in parallel, with index i of each being the same edge. link keeps
     * them in step; relink changes only the target.
     */
    protected Vector<String> edgeLabels = new Vector<String>();

    public Node(Object object, String label) {
        this.object = object;
        this.label = label;
    }

    /** The object this node carries. */
    public Object get() {
        return object;
    }

    public String getLabel() {
        return label;
    }

    /** Adds an edge to the node (null: out of the graph) with a label. */
    public void link(Node to, String edgeLabel) {
        // to may be null; GraphPlot draws such an edge into open space.
        next.addElement(to);
        edgeLabels.addElement(edgeLabel);
    }

    /** Points edge i at another node, keeping its label. */
    public void relink(int i, Node to) {
        // i must be an existing edge.
        next.setElementAt(to, i);
    }

    public String toString() {
        return label;
    }
}
