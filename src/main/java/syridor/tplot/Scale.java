/*
 * Picks a tick step for a range from its leading digit and power of ten, then counts whole steps
 * that fit.
 */
package syridor.tplot;

class Scale {
    public double inc;
    public int ntics;
    
    public Scale(double range){
        double log = Math.log(range)/Math.log(10.0);
        int order = (int)log;
        // round negative logarithms down rather than towards zero
        if (log < 0 && order != log) order--;

        int highdigit=(int)(range/Math.pow(10.0,order));

        // For range 30, order 1 and digit 3 give inc 5 and 6 tics.
        if (highdigit >= 5 && highdigit <= 9) {
            inc=Math.pow(10,order);
        } else {
            inc=Math.pow(10,order);
            if (highdigit == 1) inc/=5;
            else inc/=2;
        }

        ntics=(int)(range/inc);
    }
}
