package syridor.design.hen;

import syridor.base.Settings;

/** The default viewer of heat exchanger networks: it writes the grid laid out by
  * {@link NetworkViewer} to Settings.output as text, one line per row of edges and one cell per
  * column of nodes. Hot streams run above the pivot line from their sources (right) to their
  * utilities (left), cold streams below it from their sources (left) to their utilities (right).
  * Nodes are drawn S (source), U (utility), X (exchange), s (splitter) and m (mixer); a vertical
  * line joins the rows of one node, e.g. the hot and cold sides of an exchange.
  */
public class TextNetworkViewer extends NetworkViewer {
   /** Width of a column in characters. */
   private static final int W = 4;

   /** Version (date and time) of the last modification. */
   private static String version = "2026.05.12 10:00:00";

   static {
      // Printed once, when the class is loaded.
      Settings.output.println (": HEN Network text viewer, version " + version);
   }

   public TextNetworkViewer () {
      super ();
   }

   public TextNetworkViewer (String _title) {
      super (_title);
   }

   protected void display (Network hex, Network.Node[] nodes, Network.Edge[] edges,
                           int[] rows, int rownum, int pivot, int[] columns, int colnum) {
      // Columns are W characters apart, one cell each: 3 columns give 9 characters, with nodes at
      // offsets 0, 4 and 8.
      char[][] grid = new char[rownum][(colnum - 1) * W + 1];
      String[] names = new String[rownum];
      for (char[] line : grid) java.util.Arrays.fill (line, ' ');
      int[] top = new int[nodes.length], bottom = new int[nodes.length];
      // Each node's row span starts empty, top past the last row and bottom before the first, so a
      // node on no placed row draws no vertical line.
      java.util.Arrays.fill (top, rownum);
      java.util.Arrays.fill (bottom, -1);
      // Each placed edge is a line between the columns of its two nodes on its row.
      for (int e = 0; e < edges.length; e++) {
         int r = rows[e];
         // A negative row marks an edge left unplaced; it is not drawn.
         if (r < 0) continue;
         // A row is named after its stream, the edge that leaves a source
         if (names[r] == null || edges[e].getFrom () instanceof Network.Source) names[r] = edges[e].toString ();
         int a = Network.viewFindIndexOf (edges[e].getFrom (), nodes);
         int b = Network.viewFindIndexOf (edges[e].getTo (), nodes);
         // Dashes fill only blanks, so symbols already drawn survive; the node symbols are then
         // written over both ends.
         for (int c = Math.min (columns[a], columns[b]) * W; c <= Math.max (columns[a], columns[b]) * W; c++)
            if (grid[r][c] == ' ') grid[r][c] = '-';
         for (int n : new int[] {a, b}) {
            grid[r][columns[n] * W] = symbol (nodes[n]);
            top[n] = Math.min (top[n], r);
            bottom[n] = Math.max (bottom[n], r);
         }
      }
      // A vertical bar fills the rows strictly between a node's top and bottom; it turns into +
      // where it crosses a line, and symbols stay.
      for (int n = 0; n < nodes.length; n++)
         for (int r = top[n] + 1; r < bottom[n]; r++) {
            char ch = grid[r][columns[n] * W];
            grid[r][columns[n] * W] = ch == ' ' ? '|' : ch == '-' ? '+' : ch;
         }

      Settings.output.printf ("%s: %s\n", title, label);
      if (heatLoad != null) Settings.output.println ("  criteria: " + heatLoad);
      // The pivot row is printed with no name, and trailing blanks are trimmed.
      for (int r = 0; r < rownum; r++)
         Settings.output.printf ("  %-10s %s\n", r == pivot ? "" : names[r] == null ? "" : names[r],
                                 new String (grid[r]).replaceAll (" +$", ""));
      // Legend: the nodes in each column
      for (int c = 0; c < colnum; c++) {
         StringBuilder sb = new StringBuilder ();
         for (int n = 0; n < nodes.length; n++)
            if (columns[n] == c) sb.append (' ').append (nodes[n]);
         // Columns are numbered from 1 in the legend.
         Settings.output.printf ("  column %d:%s\n", c + 1, sb);
      }
   }

   private static char symbol (Network.Node node) {
      // Any node not of the first four kinds is drawn as a mixer.
      return node instanceof Network.Source ? 'S' : node instanceof Network.Utility ? 'U'
         : node instanceof Network.Exchange ? 'X' : node instanceof Network.Split ? 's' : 'm';
   }
}
