package se.pelrabex.mt.store;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;

/**
 Holds all EdgeRouters from different extensions and makes it possible to get
  an EdgeRouter using its ID.
 */
public class RouterLookup{
    /**
     * Keyed by router ID. Adding a router whose ID is already present replaces the earlier one.
     */
    private Map<String, EdgeRouter> routers;
    
    public RouterLookup(){
        routers = new ConcurrentHashMap<>();
    }
    
    public synchronized void add(EdgeRouter router){
        routers.put(router.getID(), router);
    }
    
    public synchronized void remove(EdgeRouter router){
        // Removal is by ID only, so this drops whichever router currently holds that ID, even if
        // it is a different instance.
        routers.remove(router.getID());
    }
    
    /**
     Returns an EdgeRouter.
     @param routerID or null to get an EdgeRouter that always returns a straight
      line.
     @return An EdgeRouter.
     */
    public synchronized EdgeRouter getRouter(String routerID){
        // Perhaps getRouter should throw Exception when routerID is null
        // or not registred:
        if(routerID == null || !routers.containsKey(routerID)){
            // A null or unregistered ID never yields null. Each call builds a new fallback
            // instance, so two calls return distinct objects.
            return new UnknownRouter();
        }
        return this.routers.get(routerID);
    }
    
    /**
     * A fallback EdgeRouter, it does not do much (it returns the input
     * parameters)
     * for most methods. The createShape() method returns a straight line.
     * It is used when asking for an edge router that is not installed.
     */
    private class UnknownRouter implements EdgeRouter{
        
        /**
         * The id of this router.
         */
        @Override
        public String getID() {
            return "se.pelrabex.extender.store.unknown-router";
        }

        public String getName(Locale locale) {
            return "Router Not Found";
        }

        @Override
        public boolean contains(List<Point> allControlPoints, Point p) {
            // Hit test against the straight line between the first and last control points. With
            // points (0,0) and (100,0), p=(50,9) is inside and p=(50,10) is not, because the
            // distance must be strictly below 10.
            Shape shape = this.createShape(
                allControlPoints, Collections.emptyList(), Collections.emptyList());
            if(shape instanceof Line2D.Double){
                Line2D.Double line = (Line2D.Double) shape;
                final double bias = 10;
                return line.ptSegDist(p.x, p.y) < bias;
            }
            return false;
        }

        @Override
        public Shape createShape(List<Point> allControlPoints, 
                List<IntersectionPoint> ipoints,
                List<OverlappingSegment> overlappingSegments) {
            // Intermediate control points are ignored. With fewer than two points, a 10-pixel
            // vertical stub at the origin is returned so callers always get a shape.
            if(allControlPoints.size() >= 2)
                return new Line2D.Double(allControlPoints.get(0),
                    allControlPoints.get(allControlPoints.size() - 1));
            
            return new Line2D.Double(new Point(0,0), new Point(0,10));
        }

        @Override
        public List<Point> updateEndpoints(List<Point> allControlPoints,
                List<Point> modifiedPoints, Shape fromLast, Shape fromNew,
                Shape toLast, Shape toNew, Point offset) {
            // The input list itself is returned, so edits routed through this class change
            // nothing.
            return allControlPoints;
        }

        public List<Point> appendControlPoint(List<Point> allControlPoints,
                Point newPoint, Shape from, Shape to,
                List<Point[]> otherEdgesSegments) {
            return allControlPoints;
        }

        @Override
        public List<Point> removeControlPoint(List<Point> allControlPoints,
                Point p, Shape from, Shape to) {
            return allControlPoints;
        }

        @Override
        public List<Point> moveControlPoint(List<Point> allControlPoints,
                Point activePoint, Point offset, Shape from, Shape to,
                List<Point[]> otherEdgesSegments) {
            return allControlPoints;
        }

        @Override
        public List<Point> moveSegment(List<Point> allControlPoints,
                Point[] segment,
                Map<Point,Point> alreadyMovedControlPoints, Point offset,
                Shape from, Shape to, List<Point[]> otherEdgesSegments) {
            return allControlPoints;
        }

        @Override
        public Point[] getSegment(List<Point> allControlPoints, Point p) {
            // Always the first segment, whatever p is.
            if(allControlPoints.size() >= 2)
                return allControlPoints.subList(0, 2).toArray(new Point[0]);
            return new Point[]{new Point(0,0), new Point(0, 10)};
        }

        @Override
        public Rectangle getNewLabelBounds(Rectangle oldBounds, List<Point> controlPoints) {
            return oldBounds;
        }

        /**
         Returns a straight line from the location of the source bounds to the
          location of the target bounds.
         */
      @Override
      public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        // Uses the top-left corners of the bounds, not their centres.
        Point fromPoint = from.getBounds().getLocation();
        Point toPoint = to.getBounds().getLocation();
        return Arrays.asList(fromPoint, toPoint);
      }

        @Override
        public List<Point> addControlPoint(List<Point> allControlPoints,
                Point p) {
            return allControlPoints;
        }

        @Override
        public void adjust(Collection<AdjustInfo> allControlPoints) {
            // does nothing
        }

        @Override
        public List<Point> getDefaultControlPoints(Shape from, Shape to,
            double startAngle, double endAngle) {
            return this.getDefaultControlPoints(from, to);
        }

        @Override
        public double rotateLabelToFollowShape(Rectangle rectangle,
                List<Point> allControlPoints) {
            return 0;
        }
        
        /**
         * Returns the label bounds for new labels.
         * 
         * @param contentsSize the total size, including any padding (ie, 
         * the size of the OffscreenLabel image)
         * @param allControlPoints The control points for the edge with the label.
         */
        @Override
        public Rectangle getDefaultLabelBounds(Dimension contentsSize,
                List<Point> allControlPoints){
          // Needs at least one control point. An empty list makes get(0) throw
          // IndexOutOfBoundsException.
          return new Rectangle(allControlPoints.get(0), contentsSize);
        }
        
        /**
         * Specifies where to place an icon for doing edge breakdown.
         * @return where to place the edge breakdown icon.
         */
        @Override
        public Point getBreakdownLocation(List<Point> allControlPoints){
          // Unlike getDefaultLabelBounds, this tolerates an empty list by falling back to the
          // origin.
          return allControlPoints.isEmpty() ? new Point(0,0) : allControlPoints.get(0);
        }

        public void adjust(Collection<AdjustInfo> allControlPoints, Set<Shape> nodes) {
        }
    }
}
