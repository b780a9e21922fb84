/*
 * Adds a z coordinate to the plane point, with copying and signed single-axis steps.
 */
package syridor.tplot;

public class Point3D extends Point2D
{
    double z;

    public Point3D(Point3D another)
    {
	    super(another.x, another.y);
	    z = another.z;
    }

    public Point3D(double x, double y, double z)
    {
	    super(x, y);
	    this.z = z;
    }

    public void inc(int index,double i) {
        switch (index) {
        case 1:
        case -1:
            x+=index*i;
            break;
        case 2: 
        case -2: 
            // Integer division turns ±2 into ±1, so -2 subtracts i from y.
            y+=index/2*i;
            break;
        case 3: 
        case -3: 
            z+=index/3*i;
            break;
        }
    }
}
