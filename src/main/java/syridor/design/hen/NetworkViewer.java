package syridor.design.hen;

import syridor.base.EGO;
import syridor.base.Settings;
import syridor.design.ps.Debug;
import syridor.util.DoubleArray;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** Abstract class with the bulk of what should be the basic viewer for heat exchanger networks as 
  * built by the synthesis methods provided in this package.
  * The main entry point is the {@link #view} method, which must also be called in derived classes to
  * ensure that initialization is done correctly.
  * The typical implementation is to display the HEN using some other interface mechanism, such as
  * JFC/Swing, or Java3D.
  */
abstract public class NetworkViewer extends EGO {
   /** Debug level. */
   private static int dl = 5;
   
   /** Version (date and time) of the last modification. */
   private static String version = "2007.07.13 10:45:47";

   // Static initialization block
   static {
      Settings.output.println (": HEN Network base viewer, version " + version);
   }

   /** The window title, a String. */
   protected String title;

   /** The label and heat loads of the network being viewed, as given to {@link #view}. */
   protected String label;
   protected DoubleArray heatLoad;
   
   /** Default constructor initializes title to "Network viewer". */
   public NetworkViewer () {
      this ("Network viewer");
   }
   
   /** Optional constructor with a specified title for the window.
     * @param _title The title for the window to display.
     */
   public NetworkViewer (String _title) {
      title = _title;
   }
   
   /** Display method to be implemented by extending classes. */
   protected abstract void display (
      Network hex, Network.Node[] nodes, Network.Edge[] edges,
      int[] rows, int rownum, int pivot, int[] columns, int colnum
   );
   
   /** Main entry method of the viewer, does all the work putting the nodes and edges of the
     * given heat exchanger network into the arrays to display.
     * Then the virtual {@link #display} method is called to actually display the network.
     * Columns are assigned by repeatedly processing nodes whose column in the adjacency matrix is empty;
     * sources and utilities are then forced to the extremes. Rows are distributed by
     * starting from each utility and source in the list of nodes, and traversing their edges depth-first.
     * @param network The network to display.
     * @param label A label for the network.
     * @param heat_load A DoubleArray with heat loads for each exchanger previously computed.
     * @param adjacency A square matrix representing the network connections.
     * @param nodes The array of nodes of the network.
     * @param _edges The map of edges of the network.
     * @throws IllDefinedNetwork if no node can be processed in a pass (e.g. the network has loops in it).
     */
   public void view (Network network, String label, DoubleArray heat_load, boolean[][] adjacency,
                     Network.Node[] nodes, Map<String, Network.Edge> _edges) throws IllDefinedNetwork {
      // Edge order in this array fixes the indices used by edgerow and findEdge for the whole
      // layout.
      Network.Edge[] edges = _edges.values ().toArray (new Network.Edge[0]);
      int totedges = edges.length;
      Debug.printf (dl, "There are %d edges in the network\n", totedges);
      for (Network.Edge e : edges) {
         e.setTraversed (false);
      }
      
      // Build Adjacency matrix copy from the boolean adjacency matrix
      int size = adjacency.length;
      boolean[][] mat = new boolean[size][size];
      for (int i = 0; i < size; i++) 
         for (int j = 0; j < size; j++) 
            mat[i][j] = adjacency[i][j];

      if (Settings.debug > dl) Network.printAdjacencyMatrix (mat, nodes);
      
      // Prelims
      int rows = 0, columns = 1;
      int pivot;
      
      // Now visit the nodes
      int[] edgerow = new int[totedges];
      for (int i = 0; i < totedges; i++) edgerow[i] = -1;
      int[] nodecol = new int[size];
      boolean[] done = new boolean[size];

      int ndone = 0;
      boolean nodechecked;
      // Column assignment is a topological pass: a node is taken once no unfinished node points to
      // it, then its outgoing links are cleared so its successors become free.
      while (ndone < size) {
         nodechecked = false;
         for (int colcheck = 0; colcheck < size; colcheck++) {
            Debug.printf (dl, "Checking column %d, %s already\n", colcheck+1, done[colcheck] ? "done" : "not done");
            if (!done[colcheck] && isColumnEmpty (mat, colcheck)) {
               nodechecked = true;
               Debug.printf (dl, "Processing node %d: %s\n", colcheck+1, nodes[colcheck]);
               // Column checked empty, do stuff
               if (nodes[colcheck] instanceof Network.Split || nodes[colcheck] instanceof Network.Mixer || nodes[colcheck] instanceof Network.Exchange) {
                  // Only splits, mixers and exchanges take interior columns, starting at 1 so that
                  // column 0 stays free for the left extreme.
                  nodecol[colcheck] = columns++;
               }
               visitEdges (nodes, colcheck, mat);
               done[colcheck] = true;
               ndone++;
               Debug.printf (dl, ".. finished processing node %d=%s\n", colcheck, nodes[colcheck]);
               if (Settings.debug > dl) Network.printAdjacencyMatrix (mat, nodes);
            }
         }
         // A whole pass with no node freed means every remaining node has an incoming link, as
         // happens with a cycle, so the loop would never end.
         if (!nodechecked) throw new IllDefinedNetwork ("Ill defined network");
      }
            
      // Force sources and utilities to the extremes, regardless of where the network connects
      for (int i = 0; i < size; i++) {
         Debug.printf (dl, "Fixing node %s which is %s currently column=%d",
               nodes[i], (isCold (nodes[i]) ? "cold" : "hot"), nodecol[i]);
         // Cold sources and hot utilities go to column 0 and the others to the column one past the
         // last interior one; the increment below counts that extra column.
         if (nodes[i] instanceof Network.Source) {
            // Either all the way left, or all the way right;
            if (isCold (nodes[i]))
               nodecol[i] = 0;
            else
               nodecol[i] = columns;
         } else {
            if (nodes[i] instanceof Network.Utility) {
               if (isCold (nodes[i]))
                  nodecol[i] = columns;
               else nodecol[i] = 0;
            }
         }
         Debug.printf (dl, " to %d\n", nodecol[i]);
      }
      columns++;
            
      // Now we can start building the grid of rows. Re-use matrix copy for the purpose
      Debug.println (dl, "Doing the vertical positioning now");
      // The matrix was emptied by the column pass, so it is refilled from the original before
      // empty columns are tested again.
      for (int i = 0; i < size; i++) 
         for (int j = 0; j < size; j++) 
            mat[i][j] = adjacency[i][j];
      if (Settings.debug > dl) Network.printAdjacencyMatrix (mat, nodes);
      
      // First all the paths from the utilities must be traversed and placed (for pivot alignment)
      for (int i = 0; i < size; i++) {
         if (nodes[i] instanceof Network.Utility) {
            if (isColumnEmpty (mat, i)) {
               // Utilities are laid out first, following inputs upstream, so that all their rows
               // lie above the pivot line.
               rows += traverse (nodes[i], nodes, edges, rows, edgerow, true);
            }
         }
      }
      // The pivot row sits between utility paths and source paths and takes a row of its own.
      pivot = rows++;
      // Now all paths from the pivot line on
      for (int i = 0; i < size; i++) {
         if (nodes[i] instanceof Network.Source) {
            if (isColumnEmpty (mat, i)) {
               Debug.printf (dl, "Start of stream for row %d is %s\n", rows, nodes[i]);
               rows += traverse (nodes[i], nodes, edges, rows, edgerow, false);
            }
         }
      }

      // Report
      Debug.printf (dl, "%3s : %s\n", "col", "Node");
      for (int i = 0; i < size; i++) {
         Debug.printf (dl, "%3d : %s\n", nodecol[i], nodes[i]);
      }
      Debug.printf (dl, "%3s : %s\n", "row", "Edge");
      for (int i = 0; i < totedges; i++) {
         Debug.printf (dl, "%3s : %s\n", edgerow[i], edges[i]);
      }

      // and display
      this.label = label;
      heatLoad = heat_load;
      display (network, nodes, edges, edgerow, rows, pivot, nodecol, columns);
   }
 
   /** Checks if a given node is hot or cold.
     * @return true if the first edge found on the node (inputs first, then outputs) is cold, or if none is found.
     */
   private boolean isCold (Network.Node node) {
      // Only the first in-edge is checked, then the first out-edge if there are no inputs, so
      // mixed nodes are classed by whichever edge is met first.
      Network.Edge e = null;
      boolean isCold = true;
      Iterator<Network.Edge> iter = node.getIn ().iterator ();
      if (iter.hasNext ()) {
         e = iter.next ();
         isCold = e instanceof Network.Cold;
      } 
      if (e == null) {
         iter = node.getOut ().iterator ();
         if (iter.hasNext ()) {
            e = iter.next ();
            isCold = e instanceof Network.Cold;
         }
      }
      assert e != null : "Node " + node + " has neither in nor out edges.";
      return isCold;
   }
   
   /** Checks if a given column is empty.
     * @param mat The working adjacency matrix.
     * @param col The column to evaluate.
     * @return True if entirely free of 'true' labels.
     */
   private boolean isColumnEmpty (boolean[][] mat, int col) {
      int row = 0;
      boolean empty = true;
      while (row < mat.length && empty) {
         if (mat[row][col]) empty = false;
         row++;
      }
      Debug.printf (dl, "Column %d %s empty\n", col+1, (empty ? "is" : "is not"));
      return empty;
   }
   
   /** Traversal method for positioning, returns the number of rows taken by the traversed paths. */
   private int traverse (Network.Node node, Network.Node[] nodes, Network.Edge[] edges, int realrow, int[] edgerow, boolean inputs) {
      Debug.printf (dl, "Traversing %s on row %d\n", node, realrow);
      int rows = 0;
      int pos;
      
      Collection<Network.Edge> elist;
      if (inputs) elist = node.getIn ();
      else elist = node.getOut ();
      
      for (Network.Edge edge : elist) {
         pos = findEdge (edge, edges);
         Debug.printf (dl, ".. node %s leads to edge %s [%d] traversed=%s\n", node, edge, pos, edge.isTraversed ());
         assert pos >= 0 : "Failed to find edge " + edge + " in list of edges.";
         
         if (!edge.isTraversed ()) {
            // Going upstream from utilities only hot edges are followed, and going downstream from
            // sources only cold edges, so each path keeps one stream type.
            if (inputs && edge instanceof Network.Hot || !inputs && edge instanceof Network.Cold) {
               // Mark as traversed
               edge.setTraversed (true);
               // Place the edge on the next free row
               edgerow[pos] = realrow + rows;
               // Traverse using recursion
               rows += traverse (inputs ? edge.getFrom () : edge.getTo (), nodes, edges, realrow + rows, edgerow, inputs);
            }
         }
      }
      // A node with no untraversed matching edges still occupies one row, so width is never zero.
      if (rows == 0) rows = 1;
      Debug.printf (dl, ".. coming back from node %s on row %d with width=%d\n", node, realrow, rows);
      return rows;
   }
   
   /** Finds the position of a given edge in the given array of edges.
     * @return The position of the edge in the given array of edges, -1 if not found.
     */
   protected int findEdge (Network.Edge e, Network.Edge[] edges) {
      for (int i = 0; i < edges.length; i++) {
         // Edges are matched by identity, not equals, because positions refer to the exact objects
         // in the array.
         if (e == edges[i]) return i;
      }
      return -1;
   }
   
   /** Clears all connections from a given node position (row) in the working adjacency matrix.
     */
   private void visitEdges (Network.Node[] nodes, int row, boolean[][] mat) {
      // Clearing the node's row removes its outgoing links, so the nodes it pointed to may get
      // empty columns in the next scan.
      for (int i = 0; i < mat.length; i++) {
         mat[row][i] = false;
      }
   }
   
   // Inner classes
   
   /** Inner exception class. */
   public static class IllDefinedNetwork extends Exception {
      public IllDefinedNetwork (String msg) { 
         super (msg);
      }
   }
}
