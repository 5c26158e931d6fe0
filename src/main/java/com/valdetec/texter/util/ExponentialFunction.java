/*
 * Fits a curve y = scale·e^(rate·x) to the stored points by least squares on ln y, refitting every
 * time a point is added, and inverts it in getXbyY. The constructor needs two points so that a fit
 * always exists.
 */
package com.valdetec.texter.util;

import java.util.ArrayList;
import java.util.List;

public class ExponentialFunction {
    private double scale;
    private double rate;
    private List<Pair> pairs;
    private class Pair{
        Pair(int x, double y){
            this.x=x;
            this.y=y;
        }
        int x;
        int getX(){
            return x;
        }
        double y;
        double getY(){
            return y;
        }
    }
    /**
     * Adds the first point without fitting, then addPair adds the second and runs the first fit,
     * since recalc throws below two points.
     */
    public ExponentialFunction(int x1, double y1, int x2, double y2) {
        pairs=new ArrayList<>();
        pairs.add(new Pair(x1, y1));
        addPair(x2, y2);
    }

    public void addPair(int x, double y){
        pairs.add(new Pair(x,y));
        recalc();
    }

    /// Compute x value for y.
    public double getXbyY(double y) {
        // Inverts the curve as x = ln(y/scale)/rate; scale is always positive, so y must be
        // positive for a finite result.
        return Math.log(y/scale) / rate;
    }

    /**
     * Least squares of ln y against x; sx sums x·ln y, sy sums x, slogy sums ln y and sx2 sums x².
     * Example (0,1),(1,e): all four sums are 1, so rate = (2−1)/(2−1) = 1 and scale = e^0 = 1. Any
     * y of zero or below, or all x equal, leaves NaN or infinity instead of throwing.
     */
    private void recalc(){
        int len=pairs.size();
        if(len<2) throw new RuntimeException("Wrong number of points.");
        double sx=0.0, sy=0.0, slogy=0.0, sx2=0.0;
        for(int i=0;i<len;i++){
            double x=pairs.get(i).getX();
            double y=pairs.get(i).getY();
            sx += x * Math.log(y);
            sy += x;
            slogy += Math.log(y);
            sx2 += x*x;
        }
        rate = (len * sx - sy * slogy) / (len * sx2 - sy * sy);
        scale = Math.exp((slogy - rate * sy ) / len );
    }
}
