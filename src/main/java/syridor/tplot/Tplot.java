package syridor.tplot;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
* class Tplot - java graphics utility class
*/
public class Tplot extends Canvas {
// private variables
  private Graphics destg;       // Graphics to draw on
  private Image image;          // image to draw on
  private Graphics g;           // Graphics of image
  private Point2D lastpt;       // last addressed device point in device coords
  private double xmin;          // under-bounding limits in world coords
  private double xmax;          // parallelogram
  private double ymin;
  private double ymax;
  private double zmin;
  private double zmax;
  private double xrange, xcentre;   // coordinate transform parameters
  private double yrange, ycentre;
  private double zrange, zcentre;
  private double alpha, beta, dist; // 3D projection parameters
  private double sa, ca, sb, cb;// |
  private double devxrange;     // under-bounding rectangle in device coords
  private double devxbase;
  private double devyrange;
  private double devybase;

// constants for character size and axis selection
  static final double CSIZE = 3.0;
  static final int XAXIS = 1;
  static final int YAXIS = 2;
  static final int ZAXIS = 3;

// private constants for text box size (also scale factor for characters)
  private static final double SCALE = 0.8;
  private static final int GRIDX = 5;
  private static final int GRIDY = 7;
  private static final int DESCENDERS = 2;

// private methods
  private void def2drange() {
// define under-bounding parallelogram in projected coords
    Point2D pmin;
    Point2D[] parallelo = new Point2D[8];

    // All eight corners of the world box are projected so the device area covers every corner
    // under any view angle.
    parallelo[0] = map(xmin,ymin,zmin);
    parallelo[1] = map(xmin,ymin,zmax);
    parallelo[2] = map(xmin,ymax,zmin);
    parallelo[3] = map(xmin,ymax,zmax);
    parallelo[4] = map(xmax,ymin,zmin);
    parallelo[5] = map(xmax,ymin,zmax);
    parallelo[6] = map(xmax,ymax,zmin);
    parallelo[7] = map(xmax,ymax,zmax);

    // After this step xmin..ymax no longer hold world limits: they are overwritten with the
    // projected x and y range, and map2dev and unmap rely on that meaning from here on.
    pmin = findminmax(parallelo,1);    // get x range of projected corners
    xmin = pmin.x;
    xmax = pmin.y;

    pmin = findminmax(parallelo,2);    // get y range of projected corners
    ymin = pmin.x;
    ymax = pmin.y;
  }

  private void deviceinit() {
    // The canvas draws in its own coordinates, so the rectangle sits at 0,0 and the image is the
    // full canvas size wherever the canvas sits in its parent.
    Rectangle rect = new Rectangle(getSize());
    devxbase = rect.x;
    devxrange = rect.width - rect.x;
    devybase = rect.y;
    devyrange = rect.height - rect.y;
    // The Graphics of an earlier init are released before they are replaced.
    if(destg != null) destg.dispose();
    if(g != null) g.dispose();
    destg = getGraphics();
    // The off-screen image is created anew on every init, so earlier drawing is discarded;
    // createImage needs the canvas to be displayable.
    image = createImage((int)devxrange,(int)devyrange);
    g = image.getGraphics();
  }

  private Point2D findminmax(Point2D[] poly, int minormax) {
// find minimum and maximum of x or y coordinates for a polygon
    Point2D pt;
    // A minormax value of 1 selects x; any other value selects y. The result packs the minimum in
    // x and the maximum in y, so poly must hold at least one point.
    double val = (minormax == 1) ? poly[0].x : poly[0].y;
    pt = new Point2D(val,val);
    for(int count = 1; count < poly.length; count++) {
      val = (minormax == 1) ? poly[count].x : poly[count].y;
      if(val < pt.x) pt.x = val;
      if(val > pt.y) pt.y = val;
    }
    return pt;
  }

  private Point2D map2dev(Point2D mappt) {
// map points from projected coords to device coords (note y device axis is inverted)
    Point2D dev;
    double x = mappt.x;
    double y = mappt.y;

// crop input to coord limits
    if( x < xmin ) x = xmin; else
    if( x > xmax ) x = xmax;
    // Points outside the projected range are clamped to the edge, so off-range lines are flattened
    // onto the border rather than dropped.
    if( y < ymin ) y = ymin; else
    if( y > ymax ) y = ymax;
    // Device y is inverted: a projected ymax maps to device row 0 and ymin to devyrange. For
    // example, with ymin 0, ymax 10 and devyrange 400, y = 2.5 maps to row 300.
    dev = new Point2D((x-xmin)/(xmax-xmin)*devxrange,
                      (1.0-(y-ymin)/(ymax-ymin))*devyrange);
    return dev;
  }

  protected Point2D unmap(Point2D pt) { return unmap(pt.x,pt.y); }

  /**
   * This inverts map2dev and the translate-and-scale of map but not the rotation or perspective,
   * so it only returns world coords when the view is a plain 2D one.
   */
  protected Point2D unmap(double x, double y) { // map points from device coords to world coords
    return new Point2D(
        xrange*((x-devxbase)*(xmax-xmin)/devxrange+xmin)+xcentre,
       yrange*(-((y-devybase)/devyrange-1.0)*(ymax-ymin)+ymin)+ycentre);
  }

  private Point2D map(Point3D pt) { return map(pt.x,pt.y,pt.z); }

  private Point2D map(double x, double y, double z) {
   // map points from world coords to projected coords
    double xe, ye, ze, xa, ya, xb, yb;
// do 3D coord transformation axis
    xe = (x-xcentre)/xrange;             // translate and scale world coords
    ye = (y-ycentre)/yrange;
    ze = (z-zcentre)/zrange;
    xa = ca*xe + sa*ye;             // rotate around z axis
    ya = -sa*cb*xe + ca*cb*ye - sb*ze;     // rotate around x axis
    yb = -sa*sb*xe + ca*sb*ye + cb*ze;
    // Perspective divides by dist+ya, so a point where ya equals -dist produces an infinite value;
    // a larger dist flattens the view toward a parallel projection.
    double e_p = dist/(dist+ya);    // do perspective transform
    xb = e_p*xa;
    yb = e_p*yb;
    return new Point2D(xb, yb);
  }

  public Tplot() {
    setBackground(Color.white); // default to white background
  }

  @Override
  public void paint(Graphics g) { repaint(); }

public void axes(double xmin, double xmax, String xtitle, double ymin, double ymax, String ytitle)
{    // do y axis
    move(xmin,ymin);
    draw(xmin,ymax);

    Scale sc = new Scale(ymax-ymin);     // number of y axis divisions
    int logmin = (0.0 < Math.abs(ymin)) ?
            (int)(Math.log(Math.abs(ymin))/Math.log(10.0)) : 0;
    int logmax = (0.0 < Math.abs(ymax)) ?
            (int)(Math.log(Math.abs(ymax))/Math.log(10.0)) : 0;
    // The exponent is rounded down to a multiple of three for engineering notation. For ymin 0 and
    // ymax 5000, logmin is 0 and logmax is 3, so order is 3 and labels are divided by 1000.
    int order = Math.max(Math.min(logmin,logmax),logmax-logmin)/3*3;      // y axis power
    double scale = Math.pow(10.0,order);    // y axis scale factor

    // Tick and text sizes are a fiftieth of the whole world range set by init, not of the axis
    // range passed in.
    double tickwidth = xrange/50.0;
    double tickheight = yrange/50.0;
    double txtlen = 20*sc.ntics;
    double txw = tickwidth;
    double txh = tickheight;

// draw y axis ticks and numbering
    double xoff, yoff, x2, y2;
    y2 = ymin;
    for(int count = 0; count <= sc.ntics; count++) {
      move(xmin-tickwidth,y2);
      draw(xmin,y2);
      // The label is rounded to four decimal places after scaling, so 1.23456 prints as 1.2346.
      String s = String.valueOf(Math.round(10000*y2/scale)/(double)10000);
      xoff = xmin-(txw+tickwidth);
      yoff = y2 - txh*s.length()/2.0;
      text(s,xoff,yoff,txh,txw,90.0);
      y2 += sc.inc;
    }
// draw y axis title
    xoff = xmin-(2.0*txw+tickwidth);
    yoff = (ymax+ymin)/2.0 - txh*ytitle.length()/2.0;
    text(ytitle,xoff,yoff,txh,txw,90.0);
    if(0 != order) {
      String s = "*1e"+String.valueOf(order);
      xoff = xmin-(2.5*txw+tickwidth);
      yoff = ymax - txh*s.length();
      text(s,xoff,yoff,txh,txw,90.0);
    }

// do x axis
    move(xmin,ymin);
    draw(xmax,ymin);
    sc = new Scale(xmax-xmin);     // number of x axis divisions
    logmin = (0.0 < Math.abs(xmin)) ?
            (int)(Math.log(Math.abs(xmin))/Math.log(10.0)) : 0;
    logmax = (0.0 < Math.abs(xmax)) ?
            (int)(Math.log(Math.abs(xmax))/Math.log(10.0)) : 0;
    order = Math.max(Math.min(logmin,logmax),logmax-logmin)/3*3;      // x axis power
    scale = Math.pow(10.0,order);    // x axis scale factor

// draw x axis ticks and numbering
    x2 = xmin;
    for(int count = 0; count <= sc.ntics; count++) {
      move(x2,ymin-tickheight);
      draw(x2,ymin);
      String s = String.valueOf(Math.round(10000*x2/scale)/(double)10000);
      int lens = s.length();
      xoff = x2 - txw*lens/2.0;
      yoff = ymin-1.1*(txh+tickheight);
      text(s,xoff,yoff,txw,txh,0.0);
      x2 += sc.inc;
    }
// draw x axis title
    xoff = (xmax+xmin)/2.0 - txw*xtitle.length()/2.0;
    yoff = ymin-(txh+1.1*(txh+tickheight));
    text(xtitle,xoff,yoff,txw,txh,0.0);
    if(0 != order) {
      String s = "*1e"+String.valueOf(order);
      xoff = xmax - txw*s.length();
      yoff = ymin - (2.5*txh+1.1*(txh+tickheight));
      text(s,xoff,yoff,txw,txh,0.0);
    }
}

  public void axes(double xmin, double xmax, String xtitle, 
                   double ymin, double ymax, String ytitle, 
                   double zmin, double zmax, String ztitle) {
    axis(XAXIS,xmin,ymin,zmin,xmin,xmax,true,xtitle,true,false,0,0.0);
    axis(YAXIS,xmin,ymin,zmin,ymin,ymax,true,ytitle,true,false,0,0.0);
    axis(ZAXIS,xmin,ymin,zmin,zmin,zmax,true,ztitle,true,false,0,0.0);
  }

  public void axis(int axis, double xbase, double ybase, double zbase, 
      double min, double max, boolean showtitle, String title,
      boolean shownumbering, boolean showdivisions, int markpos, double marklen) {

    double tickwidth,tickheight,tickdepth, x, y, z;
    // In 3D the tick sizes are a hundredth of each world range, and character size is CSIZE times
    // that.
    tickwidth = xrange/100.0;
    tickheight = yrange/100.0;
    tickdepth = zrange/100.0;
    int logmin = (0.0 < Math.abs(min)) ?
            (int)(Math.log(Math.abs(min))/Math.log(10.0)) : 0;
    int logmax = (0.0 < Math.abs(max)) ?
            (int)(Math.log(Math.abs(max))/Math.log(10.0)) : 0;
    int order = Math.max(Math.min(logmin,logmax),logmax-logmin)/3*3;      // axis power
    double scale = Math.pow(10.0,order);    // axis scale factor

    switch (axis) {
      case XAXIS:  move(min,ybase,zbase);     // draw axis
                    draw(max,ybase,zbase);
      break;
      case YAXIS:  move(xbase,min,zbase);     // draw axis
                    draw(xbase,max,zbase);
      break;
      case ZAXIS:  move(xbase,ybase,min);     // draw axis
                    draw(xbase,ybase,max);
    }

    Scale sc = new Scale(max - min);     // number of axis divisions

// draw ticks, numbering and division marks
    if( shownumbering || showdivisions ) {
      double val = min;
      for(int count = 0; count <= sc.ntics; count++) {
        String s = String.valueOf(Math.round(10000*val/scale)/(double)10000);
        switch (axis) {
          case XAXIS:  x = val;     // draw x axis
                    if(shownumbering) {
                      move(x,ybase-tickheight,zbase);
                      draw(x,ybase,zbase);
                      text(s,x-CSIZE*tickwidth*s.length()/2.0,ybase-4.5*tickheight,
                      zbase,CSIZE*tickwidth,CSIZE*tickheight,XAXIS,YAXIS);
                    }
                    if(showdivisions) switch (markpos) { // draw division marks
                      case ZAXIS:
                      case -ZAXIS: move(x,ybase,zbase);
                      // markpos/ZAXIS is +1 or -1 by integer division, so the mark points along +z
                      // or -z with length marklen.
                      draw(x,ybase,zbase+(markpos/ZAXIS)*marklen);
                      break;
                      case YAXIS:
                      case -YAXIS: move(x,ybase,zbase);
                      draw(x,ybase+(markpos/YAXIS)*marklen,zbase);
                    }
                    break;
          case YAXIS:  y = val;     // draw y axis
                    if(shownumbering) {
                      move(xbase-tickwidth,y,zbase);
                      draw(xbase,y,zbase);
                      text(s,xbase-3.0*tickwidth,y-3.0*tickheight*s.length()/2.0,
                      zbase,CSIZE*tickheight,CSIZE*tickwidth,YAXIS,-XAXIS);
                    }
                    if(showdivisions) switch (markpos) { // draw division marks
                    case ZAXIS:
                    case -ZAXIS: move(xbase,y,zbase);
                    draw(xbase,y,zbase+(markpos/ZAXIS)*marklen);
                    break;
                    case XAXIS:
                    case -XAXIS: move(xbase,y,zbase);
                    // Here markpos is XAXIS, which is 1, so markpos*marklen gives the signed mark
                    // length directly.
                    draw(xbase+markpos*marklen,y,zbase);
                    }
                    break;
          case ZAXIS:  z = val;     // draw z axis
                    if(shownumbering) {
                      move(xbase,ybase-tickheight,z);
                      draw(xbase,ybase,z);
                      text(s,xbase-3.0*tickwidth,ybase,z-tickdepth*s.length()/2.0,
                      tickdepth,CSIZE*tickwidth,ZAXIS,-XAXIS);
                    }
                    if(showdivisions) switch (markpos) { // draw division marks
                    case YAXIS:
                    case -YAXIS: move(xbase,ybase,z);
                    draw(xbase,ybase+(markpos/YAXIS)*marklen,z);
                    break;
                    case XAXIS:
                    case -XAXIS: move(xbase,ybase,z);
                    draw(xbase+markpos*marklen,ybase,z);
                    }
        }
        val += sc.inc;
      }
    }
    
    if(shownumbering) { // draw axis number power  
      if(0 != order) {
        String s = "*1e"+String.valueOf(order);
        switch (axis) {
          case XAXIS: text(s,max-CSIZE*tickwidth*s.length(),ybase-9.0*tickheight,
                      zbase,CSIZE*tickwidth,CSIZE*tickheight,XAXIS,YAXIS);
                    break;
          case YAXIS: text(s,xbase-6.0*tickwidth,max-CSIZE*tickheight*s.length(),
                      zbase,CSIZE*tickheight,CSIZE*tickwidth,YAXIS,-XAXIS);
                    break;
          case ZAXIS: text(s,xbase-6.0*tickwidth,ybase,max-tickdepth*s.length(),
                      tickdepth,CSIZE*tickwidth,ZAXIS,-XAXIS);
        }
      }
    }
    
    if(showtitle) { // draw axis title
      switch (axis) {
        case XAXIS: double xoff1 = (min+max)/2.0 - CSIZE*tickwidth*title.length()/2.0;
                    x = xoff1;
                    y = ybase - 9.0*tickheight;
                    text(title,x,y,zbase,CSIZE*tickwidth,CSIZE*tickheight,XAXIS,YAXIS);
                    break;
        case YAXIS: double yoff = (min+max)/2.0 - CSIZE*tickheight*title.length()/2.0;
                    x = xbase - 6.0*tickwidth;
                    y = yoff;
                    text(title,x,y,zbase,CSIZE*tickheight,CSIZE*tickwidth,YAXIS,-XAXIS);
        		break;
        case ZAXIS: double zoff = (min+max)/2.0 - tickdepth*title.length()/2.0;
                    x = xbase - 6.0*tickwidth;
                    y = ybase;
                    z = zoff;
                    text(title,x,y,z,tickdepth,CSIZE*tickwidth,ZAXIS,-XAXIS);
      }
    }
  }

  public void box(double x0, double y0, double x1, double y1, boolean fill, int colourindex) {
    double[] xpts = new double[5];
    double[] ypts = new double[5];
    xpts[0] = x0; ypts[0] = y0;
    xpts[1] = x0; ypts[1] = y1;
    xpts[2] = x1; ypts[2] = y1;
    xpts[3] = x1; ypts[3] = y0;
    xpts[4] = x0; ypts[4] = y0;
    if(fill) fill(xpts,ypts,5,colourindex);
    move(xpts[0],ypts[0]);
    for(int count = 1; count < 5; count++) draw(xpts[count],ypts[count]);
  }

  public void box(double xmin, double ymin, double zmin,
                  double xmax, double ymax, double zmax) {
    // draw box between two corners in 3D coords
    move(xmin,ymin,zmin);
    draw(xmin,ymin,zmax);
    draw(xmin,ymax,zmax);
    draw(xmin,ymax,zmin);
    draw(xmin,ymin,zmin);
    move(xmax,ymin,zmin);
    draw(xmax,ymin,zmax);
    draw(xmax,ymax,zmax);
    draw(xmax,ymax,zmin);
    draw(xmax,ymin,zmin);
    move(xmin,ymin,zmin);
    draw(xmax,ymin,zmin);
    move(xmin,ymin,zmax);
    draw(xmax,ymin,zmax);
    move(xmin,ymax,zmin);
    draw(xmax,ymax,zmin);
    move(xmin,ymax,zmax);
    draw(xmax,ymax,zmax);
}

public void clear() { // clear graph area
    g.clearRect((int)(devxbase), (int)(devybase),
    		(int)(devxrange+devxbase), (int)(devyrange+devybase) );
    g.setColor(Color.white);  // fill background
    g.fillRect((int)(devxbase), (int)(devybase),
    		(int)(devxbase+devxrange)+1, (int)(devybase+devyrange)+1);
    g.setColor(Color.black);  // restore default colour to black
  }

  /**
   * An index at or past the colour table end falls back to black; a negative index is not checked.
   */
  public void colour(int col) { if(col >= ncolours) col = 1;
    Color c = new Color(rgbcolours[col][0],rgbcolours[col][1],rgbcolours[col][2]);
    g.setColor(c);
  }

  public void draw(double x, double y) { draw(x,y,0.0); }
  
  public void draw(Point3D pt) { draw(pt.x, pt.y, pt.z); }
  
  public void draw(double x, double y, double z) {
    Point2D dev = map2dev(map(x,y,z));
    // lastpt must have been set by a move first; draw lines continue from the previous end point,
    // and +0.5 rounds to the nearest pixel.
    g.drawLine((int)(lastpt.x+0.5),(int)(lastpt.y+0.5),(int)(dev.x+0.5),(int)(dev.y+0.5));
    lastpt = dev;
  }

  public void drawpoly(Point3D[] poly, int colourindex, boolean fill) { // draw and fill a 3D point polygon
    Point2D dev;
    int polylen = poly.length;
    if(fill) {
      int[] xpolydev = new int[polylen+1]; int[] ypolydev = new int[polylen+1];
      for(int count=0; count < polylen; count++) { // make device coords arrays
        dev = map2dev(map(poly[count]));
        xpolydev[count]=(int)(dev.x+0.5);
        ypolydev[count]=(int)(dev.y+0.5);
      }
      // The first point is repeated to close the outline before filling.
      xpolydev[polylen] = xpolydev[0]; ypolydev[polylen] = ypolydev[0];
      colour(colourindex); // set colour
      g.fillPolygon(xpolydev,ypolydev,polylen+1); // fill polygon
      // The draw colour is reset to black after filling so the outline and later lines are drawn
      // in black.
      colour(1);
     }
    move(poly[0]);
    for(int count=0; count < polylen; count++) draw(poly[count]);
    draw(poly[0]);
  }

  public void fill(double[] xpoly, double[] ypoly, int polylen, int colourindex) {
                                    // fill polygon defined in world coords
    Point2D dev;
    int[] xpolydev;
    int[] ypolydev;
    if(polylen > 0) {
      xpolydev = new int[polylen];
      ypolydev = new int[polylen];
      for(int count=0; count < polylen; count++) { // make points arrays
        dev = map2dev(map(xpoly[count],ypoly[count],0.0));
        xpolydev[count]=(int)(dev.x+0.5);
        ypolydev[count]=(int)(dev.y+0.5);
      }
      colour(colourindex); // set colour
      g.fillPolygon(xpolydev,ypolydev,polylen); // fill polygon
     }
  }

  public void graph(double[] xpoints, String xtitle, double[] ypoints, String ytitle)
{
// simple y versus x graph plot
    int datapts = xpoints.length;
    if(datapts != ypoints.length) throw new IllegalArgumentException
       ("Number of X and Y points not the same");
    double ymin = ypoints[0];
    double ymax = ymin;
    Point2D data;
    double xmin = 0.0;
    // The x range is taken as 0 to the last x value, so the x data are assumed to start at zero
    // and rise.
    double xmax = xpoints[datapts-1];
// scan for y limits
    for(int count = 0; count < datapts; count++) {
      if(ypoints[count] < ymin) ymin = ypoints[count];
      if(ypoints[count] > ymax) ymax = ypoints[count];
    }
    // Equal y values would give a zero world y range, so the range is opened around them.
    if(ymin == ymax) { ymin -= 0.5*(1.0+Math.abs(ymin)); ymax += 0.5*(1.0+Math.abs(ymax)); }
    data = new Point2D(ymin,ymax); // range of data
// set up 2D parallel-sided graph area
    init(xmin-0.3*(xmax-xmin),xmax+0.2*(xmax-xmin),
         ymin-0.3*(ymax-ymin),ymax+0.2*(ymax-ymin));
    axes(xmin,xmax,xtitle,ymin,ymax,ytitle); // draw axes
    move(xpoints[0],ypoints[0]);
    for(int count = 1; count < datapts; count++) {
        draw(xpoints[count],ypoints[count]);
    }
    repaint();
}

public void graph(double[] xpoints, String xtitle,
                        double[][] ypoints, String ytitle)
{
// multiple y versus x graph plot
    int datapts = xpoints.length;
    // The row length of the first data point sets the number of curves, so every row must hold at
    // least that many values.
    int numplots = ypoints[0].length;
    double ymin = ypoints[0][0];
    double ymax = ymin;
    Point2D data;

    double xmin = 0.0;
    double xmax = xpoints[datapts-1];
// scan for y limits
    for(int count = 0; count < datapts; count++) {
        for(int counta = 0; counta < numplots; counta++) {
            if(ypoints[count][counta] < ymin) ymin = ypoints[count][counta];
            if(ypoints[count][counta] > ymax) ymax = ypoints[count][counta];
        }
    }
    if(ymin == ymax) { ymin -= 0.5*(1.0+Math.abs(ymin)); ymax += 0.5*(1.0+Math.abs(ymax)); }
    data = new Point2D(ymin,ymax); // range of data
// set up 2D parallel-sided graph area
    init(xmin-0.3*(xmax-xmin),xmax+0.2*(xmax-xmin),
         ymin-0.3*(ymax-ymin),ymax+0.2*(ymax-ymin));
    axes(xmin,xmax,xtitle,ymin,ymax,ytitle); // draw axes
    for(int counta = 0; counta < numplots; counta++) {
        move(xpoints[0],ypoints[0][counta]);
        for(int count = 1; count < datapts; count++) {
            draw(xpoints[count],ypoints[count][counta]);
        }
    }
    repaint();
}

  public void init() {
// initialize 2D graphics space to defaults
    init(-1.0,1.0,-1.0,1.0,-1.0,1.0,0.0,90,100);
  }

  public void init(double xmin,double xmax,double ymin,double ymax) {
// initialize 2D graphics space to world coords (xmin,ymin) to (xmax,ymax)
    init(xmin,xmax,ymin,ymax,-1.0,1.0,0.0,90,100);
}

  public void init(double xmin,double xmax,double ymin,double ymax,
       double zmin,double zmax) {
// initialize 3D graphics space to world coords with default view angles and distance
    init(xmin,xmax,ymin,ymax,zmin,zmax,20, 30, 3);
}

  public void init(double x1,double x2,double y1,double y2,
       double z1,double z2,double a,double b,double d) {
// initialize 3D graphics space to world coords (x1,y1,z1) to (x2,y2,z2)
// viewed at angles a, b (degrees) from distance d
    deviceinit(); // make sure drawing image has been created
// coordinates of under-bounding parallelogram
    xmin = x1;
    xmax = x2;
    xrange = xmax - xmin;
    xcentre = (xmin + xmax) / 2.0;
    ymin = y1;
    ymax = y2;
    yrange = ymax - ymin;
    ycentre = (ymin + ymax)/ 2.0;
    zmin = z1;
    zmax = z2;
    zrange = zmax - zmin;
    zcentre = (zmin + zmax)/ 2.0;
    alpha = a; beta = b; dist = d;
    // The angles are given in degrees and converted to radians once here for map.
    sa = Math.sin(alpha*(Math.PI/180));    //  |
    ca = Math.cos(alpha*(Math.PI/180));    //  |
    sb = Math.sin(beta*(Math.PI/180));     //  |
    cb = Math.cos(beta*(Math.PI/180));     //  |
    // This must follow the sines and cosines being set, since it projects the box with map.
    def2drange(); // store under-bounding parallelogram in projected coords
    clear();
    colour(1); // set draw colour to black
  }

  public void lineArrow(double x0, double y0, double x1, double y1) {
     // draws an arrow line from (x0, y0) with head at (x1, y1)  
    move(x0,y0); // draw arrow line
    draw(x1,y1);
    // The arrow head is a twentieth of the line length, and each barb is turned by 22.5 degrees
    // from the line.
    double dx =  0.05*(x1-x0);
    double dy =  0.05*(y1-y0);
    double len = Math.sqrt(dx*dx+dy*dy);
    // A nearly vertical line is treated as exactly vertical to avoid dividing by a tiny dx.
    double angle = (Math.abs(dx) < 0.0001) ? Math.PI/2.0 : Math.atan(dy/dx);
    double w = len*Math.tan(Math.PI*22.5/180.0);
    double a = w*Math.sin(angle);
    double b = w*Math.cos(angle);
    draw(x1-dx-a,y1-dy+b); // draw arrow head
    draw(x1-dx+a,y1-dy-b);
    draw(x1,y1);
  }

  public void move(double x, double y) { move(x,y,0.0); }
  
  public void move(Point3D pt) { move(pt.x, pt.y, pt.z); }
  
  public void move(double x, double y, double z) {
    lastpt = map2dev(map(x,y,z));
  }

  public void point(double x, double y) { point(x,y,0.0); }
  
  /**
   * A point is a zero-length line from the position to itself.
   */
  public void point(Point3D pt) { move(pt); draw(pt); } // draw single point

  public void point(double x, double y, double z) {
    move(x,y,z);
    draw(x,y,z); // draw single point
  }

  @Override
  public void repaint() { // display image of graphics
  	// Nothing is shown until init has created both the image and the on-screen Graphics.
  	if(image != null && destg != null)
  		destg.drawImage(image,(int)(devxbase),(int)(devybase),this);
  }
  
  public void surface(double zpts[][], int xptsmax, int yptsmax, 
    double xmin, double xmax, String xtitle, double ymin, double ymax, 
    String ytitle, double zmin, double zmax, String ztitle,
    double a, double b, double d) {
    // rescale axis limits
    Point2D dpt1 = new Point2D(xmin,xmax);
    // rescale adjusts each pair of limits in place, and only the adjusted limits are used for the
    // axes and margins.
    dpt1.rescale();
    double xmind = dpt1.x; double xmaxd = dpt1.y;
    Point2D dpt2 = new Point2D(ymin,ymax);
    dpt2.rescale();
    double ymind = dpt2.x; double ymaxd = dpt2.y;
    Point2D dpt3 = new Point2D(zmin,zmax);
    dpt3.rescale();
    double zmind = dpt3.x; double zmaxd = dpt3.y;
    init(xmind-0.1*(xmaxd-xmind),xmaxd+0.1*(xmaxd-xmind),
         ymind-0.1*(ymaxd-ymind),ymaxd+0.1*(ymaxd-ymind),
         zmind-0.1*(zmaxd-zmind),zmaxd+0.1*(zmaxd-zmind),
         a,b,d); // initialize with 10% margins and view angles
    axes(xmind,xmaxd, xtitle, ymind,ymaxd, ytitle, zmind,zmaxd, ztitle);
    repaint();
    // The grid spacing uses the limits as passed in, not the rescaled ones, and needs at least two
    // points on each axis.
    double deltax = (xmax-xmin)/(xptsmax-1);
    double deltay = (ymax-ymin)/(yptsmax-1);
    double x, y;
    for(int county = 0; county < yptsmax; county++)  {
        y = ymin + deltay*county;
// do x variation at fixed y
        move(xmin,y,zpts[0][county]);
        for(int countx = 1; countx < xptsmax; countx++)  {
          draw(xmin + deltax*countx,y,zpts[countx][county]);
        }
    }
    repaint();
    for(int countx = 0; countx < xptsmax; countx++) {
        x = xmin + deltax*countx;
// do y variation at fixed x
        move(x,ymin,zpts[countx][0]);
        for(int county = 1; county < yptsmax; county++) 
             draw(x,ymin + deltay*county,zpts[countx][county]);
    }
    repaint();
}
  
  public void text(String str, double x, double y, 
        double charwidth, double charheight, double angle) {
// draw string at position x,y in world coords with character width and height
// at the given angle (degrees)
    boolean done = false;
    double cosangle = Math.cos(angle*(Math.PI/180));
    double sinangle = Math.sin(angle*(Math.PI/180));
    double xinitial = x;
    double yinitial = y;
    int count = 0; // first character
    // The loop ends only when charAt runs past the string end and throws, which stops the drawing.
    while( !done ) {
        try {
          // Characters are indexed from the space character; codes outside the table are skipped
          // but still take no position step.
          char w = (char)(str.charAt(count++)-' ');
          move(xinitial,yinitial);      // move to next character position
          if( w >= 0 && w < nchars) {
// draw character w from its format table entry
            int oldj = 0;  int oldi = 0;  int start = 0;  int i = 0;  int cell, j, toprow, row;
            // Each glyph is a zero-terminated list of grid cells numbered from 1 across the 5-wide
            // grid; a negative cell moves the pen and a positive one draws to it.
            while( 0 != (cell = chars[w][i++]) ) {
              j = (cell < 0) ? -cell : cell;
              // With GRIDX 5, cell 14 lies in row 2 and column 3, counted from zero.
              toprow = (j-1)/GRIDX;    // grid row from top
              j = (j-1)%GRIDX;      // grid column
              // Rows are flipped so the grid is counted upward, and two rows are left below the
              // baseline for descenders.
              row = GRIDY-toprow-DESCENDERS-1;
              double xinc = SCALE*charwidth/(GRIDX-1)*(j - oldj);
              double yinc = SCALE*charheight/(GRIDY-1)*(row - oldi);  // draw next line segment
              oldj = j;
              oldi = row;
              x += xinc*cosangle - yinc*sinangle;
              y += xinc*sinangle + yinc*cosangle;
              if(0 < cell)
              {
                // A stroke that ends on the cell it started from draws a single dot.
                if(start == cell) point(x,y);
                else draw(x,y);
              } else move(x,y);
              start = Math.abs(cell);
            }
            // Each character advances one full character width along the text direction.
            xinitial += charwidth*cosangle;
            yinitial += charwidth*sinangle;
            x = xinitial; y = yinitial;
          }
        }
        catch (StringIndexOutOfBoundsException e) {
		done = true;
        }
    }
  }

  public void text(String str, double x0, double y0, double z0, 
        double charwidth, double charheight, int displace, int increment) {
// draw string at position x,y,z in 3D coords with character width along axis
// displace and character height along axis increment
    boolean done = false;
    Point3D p0 = new Point3D(x0,y0,z0);
    Point3D p;

    int count = 0; // first character
    while( !done ) {
        try {
          char w = (char)(str.charAt(count++)-' ');
          // This text checks chars.length where the 2D version checks nchars; both equal the table
          // length.
          if( w >= 0 && w < chars.length) {
            int start = 0;
            move(p0);      // move to next character position
// draw character w from its format table entry
            p = new Point3D(p0);
            int oldj = 0;  int oldi = 0;  int i = 0;  int cell, j, toprow, row;
            while( 0 != (cell = chars[w][i++]) ) {
              j = (cell < 0) ? -cell : cell;
              toprow = (j-1)/GRIDX;    // grid row from top
              j = (j-1)%GRIDX;      // grid column
              row = GRIDY-toprow-DESCENDERS-1;
              double xinc = SCALE*charwidth/(GRIDX-1)*(j - oldj);
              double yinc = SCALE*charheight/(GRIDY-1)*(row - oldi);  // draw next line segment
              oldj = j;
              oldi = row;
              // Width steps go along the displace axis and height steps along increment, whose
              // sign sets the direction.
              p.inc(displace,xinc);
              p.inc(increment,yinc);
              if(0 < cell) {
                if(start == cell) point(p);
                else draw(p);
              } else move(p);
              start = Math.abs(cell);
            }
            p0.inc(displace,charwidth);
          }
        }
        catch (StringIndexOutOfBoundsException e) {
		done = true;
        }
    }
  }

  static final String colours[] = { "white", "black", "yellow", "orange", "red", "green", 
  "navy", "blue", "magenta", "grey", "cyan", "azure", "lavender", 
  "turquoise", "chartreuse", "khaki", "gold", "sienna", "peru", "beige", "wheat",
  "tan", "brown", "salmon", "coral", "tomato", "pink", "maroon", "violet", 
  "plum", "orchid", "purple", "thistle" };

  static final int rgbcolours[][] = {
    {255,255,255},{0, 0, 0},
    {255,255,0},{255,165,0},{255,0,0},{0,255,0},{0,0,128},{0,0,255},
    {255,0,255},{190,190,190},{0,255,255},{240,255,255},{230,230,250},{64,224,208},
    {127,255,0},{240,230,140},{255,215,0},{160,82,45},{205,133,63},{245,245,220},
    {245,222,179},{210,180,140},{165,42,42},{250,128,114},{255,127,80},{255,99,71},
    {255,192,203},{176,48,96},{238,130,238},{221,160,221},{218,112,214},{160,32,240},
    {216,191,216} };
  
  static final int ncolours = colours.length;
  
  static final int chars[][] = {    // ascii character set for GRIDX x GRIDY text characters
  	    {0},          // ' '
            {-3,18,-23,23,0},   // !
            {-8,18,-9,19,0},   // "
            {0},          // #
            {0},          // $
            {-7,8,13,12,7,-22,9,-18,19,24,23,18,0}, // %
            {0},          // &
            {-3,8,12,0},        // '
            {-3,7,12,17,23,0},     // (
            {-3,9,14,19,23,0},     // )
            {-12,14,-7,19,-8,18,-9,17,0},   // *
            {-12,14,-8,18,0},   // +
            {-18,23,27,0},    // ,
            {-12,14,0},       // -
            {-23,23,0},       // .
            {-22,9,0},      // /
            {-2,4,24,22,2,-4,22,0},  // 0
            {-7,3,23,22,24,0},    // 1
            {-2,4,14,12,22,24,0},  // 2
            {-2,4,14,12,14,24,22,0}, // 3
            {-23,3,12,17,19,0},  // 4
            {-4,2,12,14,24,22,0},  // 5
            {-2,22,24,14,12,0},  // 6
            {-7,2,4,9,13,23,0},  // 7
            {-9,4,2,7,19,24,22,17,9,0}, // 8
            {-24,4,2,12,14,0},  // 9
            {-13,13,-23,23,0},  // :
            {0},          // ;
            {-4,12,24,0},       // <
            {-7,9,-17,19,0},    // =
            {-2,14,22,0},       // >
            {-7,3,9,15,18,-23,23,0},  // ?
            {-24,22,2,4,19,18,8,9,0},   // @
            {-22,7,3,9,24,-14,12,0},    // A
            {-22,2,3,9,13,12,13,19,23,22,0}, // B
            {-4,2,22,24,0},     // C
            {-22,2,3,9,19,23,22,0},     // D
            {-24,22,2,4,-12,14,0}, // E 
            {-22,2,4,-12,14,0}, // F 
            {-9,4,2,22,24,14,13,18,0},  // G
            {-2,22,-12,14,-4,24,0},     // H
            {-2,4,-22,24,-3,23,0},     // I
            {-12,22,24,4,3,5,0},     // J
            {-2,22,-4,12,24,0},     // K
            {-2,22,24,0},       // L
            {-22,2,13,4,24,0},    // M
            {-22,2,7,19,24,4,0},     // N
            {-2, 22, 24, 4, 2, 0},     // O
            {-22,2,4,14,12,0},     // P
            {-22,2,4,24,22,-18,30,0},  // Q
            {-22,2,4,14,12,24,0},  // R
            {-17,23,19,7,3,9,0},     // S
            {-23,3,2,4,0},       // T
            {-2,22,24,4,0},     // U
            {-2,23,4,0},       // V
            {-2,22,23,13,23,24,4,0},     // W
            {-2,7,19,24,-22,17,9,4,0},     // X
            {-2,7,13,23,13,9,4,0},     // Y
            {-2,4,9,17,22,24,0},     // Z
            {-3,2,22,23,0},       // [  
            {-2,24,0},        // '\'
            {-3,4,24,23,0},      // ]
            {-12,3,14,0},       // ^
            {-22,24,0},       // _
            {-3,8,14,0},        // `
            {-12,14,24,22,17,19,0},     // a
            {-2,22,23,19,13,12,0},     // b
            {-14,12,22,24,0},     // c
            {-4,24,23,17,13,14,0},     // d
            {-24,22,12,14,19,17,0},     // e
            {-9,13,23,27,-12,14,0}, // f
            {-27,32,34,24,12,22,24,0},     // g
            {-2,22,12,14,24,0},     // h
            {-23,13,-8,8,0},     // i
            {-22,32,34,14,-9,9,0},     // j
            {-2,22,-12,24,-18,14,0},     // k
            {-2,3,23,22,24,0},     // l
            {-22,12,13,23,13,14,24,0},     // m
            {-22,12,14,24,0},     // n
            {-22,12,14,24,22,0},     // o
            {-32,12,14,24,22,0},     // p
            {-34,14,12,22,24,0},     // q
            {-22,12,14,0},     // r
            {-22,24,19,17,12,14,0},     // s
            {-8,23,19,-12,14,0},     // t
            {-12,22,24,14,0},     // u
            {-12,17,23,19,14,0},     // v
            {-12,22,23,13,23,24,14,0},     // w
            {-12,24,-14,22,0},     // x
            {-12,22,24,19,34,32,27,0},     // y
            {-12,14,22,24,0},     // z
            {-4,8,14,13,14,18,24,0},     // {
            {-3,23,0},       // |
            {-2,8,12,13,12,18,22,0},     // }
            {-12,8,19,10,0},     // ~
  }, nchars = chars.length;

// unit test program
public static void main(String[] args) {
    Frame f = new Frame("Tplot test");
    f.setLayout(new BorderLayout());
    Tplot graph = new Tplot();           // 'smart' graphics class
    f.setSize(400,400);
    f.add("Center",graph);
    // The frame is shown before drawing, so the canvas is displayable when surface calls init.
    f.setVisible(true);

// plot data as 2D planar error surface
    int arrays = 30, arraylen = 2*arrays;
    double[][] zpts = new double[arrays][arraylen];
    for(int count = 0; count < arrays; count++) {
        double x = count;
        for(int counta = 0; counta < arraylen; counta++) {
            double y = counta;
            zpts[count][counta] = arrays*((Math.exp(-(0.125*(x-5))*(0.125*(x-5)))
                    + 0.25*Math.exp(-(0.25*(x-20))*(0.25*(x-20))))*
                    Math.exp(-(0.125*(y-15))*(0.125*(y-15))));
        }
    }
    graph.surface(zpts, arrays, arraylen, 0, arrays, "X", 0, arraylen, "Y", 
        0, arrays, "SURFACE", 120, 30, 2);
  }
}
