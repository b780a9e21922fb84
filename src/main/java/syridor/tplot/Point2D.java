package syridor.tplot;

public class Point2D
{
    public double x, y;

    public Point2D(double x, double y)
    {
	    this.x = x;
	    this.y = y;	
    }

    public void dump(String comment)
    {
	    System.out.println("Point2D: " + comment + " ("+x+","+y+").");	
    }

    /* 
    Re-chooses values of x and y that are some nice round number.
    Returns the power of ten used for rounding, or 0 when y is not
    greater than x.
    */
    public int rescale(){
        double dx = x;
        double dy = y;
        double diff = dy-dx;
        int round;

        if (0 < diff) {
            // round is the power of ten of the span, truncated toward zero; for x=3, y=47, diff=44
            // gives round=1.
            round = (int)(Math.log(diff)/Math.log(10.0));

            double unit = Math.pow(10, round);
            int minround =   (int)(dx/unit);
            int maxround =   (int)(dy/unit);

            // Round the upper bound up when it is not already a multiple: 47/10=4.7 so maxround
            // becomes 5.
            if(dy/unit>maxround) ++maxround;

            // A negative lower bound steps one unit further out because the int cast truncates
            // toward zero, which already rounds a negative upper bound up; for x=3, y=47 the
            // result is x=0, y=50, and for x=-47, y=-3 it is x=-50, y=0.
            x = unit*(float)(  x<0 ? (minround-1) : minround);
            y = unit*(float)maxround;
        } else {
            round = 0;
        }
        
        return round;
    }

}
