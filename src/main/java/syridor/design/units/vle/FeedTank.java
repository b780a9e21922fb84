package syridor.design.units.vle;

import syridor.design.ps.PSException;
import syridor.design.ps.PStream;
import syridor.design.units.StreamUnitVar;
import syridor.design.units.UnitModel;

/** Feed tank model.
 *  This model merely serves as the interface to the flowsheet for its
 *  feed stream. The 'feed' stream is thus really just a 'product'.
 * */
public class FeedTank extends UnitModel {

   public FeedTank() {
      this("?",null);
   }
   /** Create a feed stream with the Stream 'feed' as its stream. */
   public FeedTank(String tag, PStream feed) {
      super(tag);
      addVar(new StreamUnitVar("feed","Feed stream",72));
      setStreamVar("feed",feed);
      colour = 4;
   }
   /** Feed tank has no degrees of freedom. */
   public void design() throws PSException {
      // design re-initializes the stored stream. A null stream, as left by the no-arg constructor,
      // makes design throw.
      PStream feed = (PStream)getStreamVar("feed");
      if(feed != null) {
         feed.initialize();
         setStreamVar("feed",feed);
      } else
         throw new PSException("Feed stream not defined for feed tank unit.");
   }
   /** Feed tank accepts no feed streams. */
   public boolean setFeed(syridor.design.ps.Stream feed) {
      // Always false: nothing can be connected as a feed to this unit.
      return(false);
   }
}
