package syridor.util;

import syridor.tplot.Tplot;

import java.util.HashMap;
import java.util.List;

/**
 * A plot of a directed graph, such as a flowsheet: each node is a labelled box, placed in the
 * column of its depth from the first node, and each edge an arrow with its label; edges out of
 * the graph end in open space. The plot must be shown (e.g. in a TplotFrame) before drawing.
 */
public class GraphPlot extends Tplot {

    /**
     * Draws the graph.
     * @param nodes The nodes; the first one is fed from outside.
     * @param inlet Label of the arrow into the first node, or null for none.
     */
    public void plot(List<Node> nodes, String inlet) {
        HashMap<Node, double[]> at = new HashMap<Node, double[]>();
        // rows[col] is the next free row of a column. A column is never more than a node's index,
        // so size()+1 entries are enough.
        int[] rows = new int[nodes.size() + 1];
        int ncol = 0, nrow = 1;
        for (Node n : nodes) {
            int col = 0, row = 0;
            // Only nodes placed earlier in the list count as predecessors. A node goes one column
            // right of its rightmost placed predecessor, and no higher than its lowest one.
            for (Node m : nodes) {
                double[] p = at.get(m);
                if (p != null && m.next.contains(n)) {
                    col = Math.max(col, (int) p[0] + 1);
                    row = Math.max(row, (int) p[1]);
                }
            }
            // This stops two nodes of the same column from sharing a row.
            row = Math.max(row, rows[col]);
            rows[col] = row + 1;
            at.put(n, new double[] { col, row });
            ncol = Math.max(ncol, col + 1);
            nrow = Math.max(nrow, row + 1);
        }
        // x starts at -1.5 to leave room for the inlet arrow. Columns are 2 units apart, and rows
        // go downward from 0.
        init(-1.5, 2.0 * ncol + 1.0, -nrow, 0.5);
        // For example, 3 columns on a frame 500 pixels wide give 7*8.5/500 = 0.119 units per
        // letter. The max keeps a frame of size zero from dividing by zero.
        cw = 7.0 * (2.0 * ncol + 2.5) / Math.max(getWidth(), 1);
        ch = 9.0 * (nrow + 0.5) / Math.max(getHeight(), 1);
        double w = 1.2, h = 0.5;
        if (inlet != null && !nodes.isEmpty()) {
            double[] p = at.get(nodes.get(0));
            lineArrow(-1.5, -p[1], 2 * p[0] - w / 2, -p[1]);
            label(inlet, -1.4, -p[1] + 0.05);
        }
        for (Node n : nodes) {
            double[] p = at.get(n);
            double x = 2 * p[0], y = -p[1];
            colour(4);
            box(x - w / 2, y - h / 2, x + w / 2, y + h / 2, false, 4);
            label(n.getLabel(), x - w / 2 + 0.1, y - ch / 2);
            colour(1);
            for (int i = 0; i < n.next.size(); i++) {
                // Edges are spread evenly down the right side of the box: with 2 edges, they leave
                // at 1/3 and 2/3 of its height.
                double y0 = y + h / 2 - (i + 1) * h / (n.next.size() + 1);
                double[] q = at.get(n.next.elementAt(i));
                // An edge leaving the graph goes 1.5 units right at the same height. Any other
                // edge ends at the middle of the left side of its target's box.
                double x1 = (q == null) ? x + 1.5 : 2 * q[0] - w / 2, y1 = (q == null) ? y0 : -q[1];
                lineArrow(x + w / 2, y0, x1, y1);
                label(n.edgeLabels.elementAt(i), x + w / 2 + 0.05, y0 + 0.05);
            }
        }
        repaint();
    }

    /** Letter width and height in plot coordinates, about 7 by 9 pixels. */
    private double cw, ch;

    /** Draws a short text at (x,y). */
    protected void label(String s, double x, double y) {
        if (s != null) text(s, x, y, cw, ch, 0.0);
    }
}
