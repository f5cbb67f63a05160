/*
 * Captures a failed router call as a RuntimeException whose message carries Java-like statements
 * that rebuild the call's arguments, followed by a line calling the function again with them. The
 * constructor walks the arguments once, producing one declaration and one variable name for each
 * recorded argument. getMessage joins these into the dump every time it is called. Helper toString
 * overloads render points, point arrays, point lists, maps, shapes and AdjustInfo collections as
 * constructor expressions. Shapes are passed through ShapeTools.serialize.
 */
package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Shape;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class DebugInfoException extends RuntimeException 
{
    /**
     * function names the failed method in the header and replay line. serializedArgs and vars grow
     * together, one statement and one name per recorded argument, in argument order.
     */
    private String function;
    private List<String> serializedArgs = new ArrayList<String>();
    private List<String> vars = new ArrayList<String>();
    
    /**
     * Create an exception but with a cause so that the original
     * stack trace still can be found.
     * @param cause  the cause
     * @param function  the function that was called
     * @param args      the arguments for the function
     */
    public DebugInfoException(Throwable cause, String function, Object... args) {
        super(String.format("Failed to call %s", function), cause);
        this.function = function;
        // Names are numbered per kind: arguments (list, point, shape, shape) become list0, point0,
        // shape0, shape1.
        int point = 0;
        int pointArray = 0;
        int shape = 0;
        int list = 0;
        int map = 0;
        int obj = 0;
        int info = 0;
        // The branch order fixes the declared type. A null argument matches no instanceof and
        // becomes Object objN = null. A List is written as List<Point>, and any other Collection
        // as Collection<AdjustInfo>.
        for (Object arg : args) {
            if (arg instanceof Point) {
                String var = "point" + point++;
                vars.add(var);
                serializedArgs.add(String.format("Point %s = %s;", var, toString((Point)arg)));
            }
            else if (arg instanceof Point[]) {
                String var = "arr"+pointArray++;
                vars.add(var);
                serializedArgs.add(String.format("Point[] %s = %s;", var, toString((Point[])arg)));
            }
            else if (arg instanceof Shape) {
                String var = "shape" + shape++;
                vars.add(var);
                serializedArgs.add(String.format("Shape %s = ShapeTools.deserialize(%s);",
                    var, toString((Shape)arg)));
            }
            else if (arg instanceof Collection) {
                if (arg instanceof List) {
                    String var = "list" + list++;
                    vars.add(var);
                    serializedArgs.add(String.format("List<Point> %s = %s;",
                        var, toString((List<Point>)arg)));
                }
                else {
                    String var = "infos"+info++;
                    vars.add(var);
                    serializedArgs.add(String.format("Collection<AdjustInfo> %s = %s",
                        var, toString((Collection<EdgeRouter.AdjustInfo>)arg)));
                }
            }
            else if (arg instanceof Map) {
                String var = "map" + map++;
                vars.add(var);
                // The map is declared empty and followed, after a line break, by one put statement
                // per entry under the same variable name.
                serializedArgs.add(String.format("Map<Point, Point> %s = new HashMap<Point, Point>();%n%s",
                    var, toString((Map<Point, Point>) arg, var)));
            }
            else if (arg instanceof EdgeRouter.AdjustInfo) {
                // single AdjustInfo arguments are not serialized
            }
            else {
                String var = "obj"+obj++;
                vars.add(var);
                if (arg != null) {
                    serializedArgs.add(String.format("Object %s = new %s(%s);", var, arg.getClass().getSimpleName(), arg.toString()));
                }
                else {
                    serializedArgs.add(String.format("Object %s = null;", var));
                }
            }
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        // The OutputStreamWriter buffers, so the flush is needed for the trace to reach the
        // stream. The writer is not closed, so the stream, such as System.err, stays open.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(s));
        printStackTrace(writer);
        writer.flush();
    }

    @Override
    public String getMessage() {
        // Throwable.toString, and so printed traces and log records, use getMessage, so the dump
        // shows up there. It is rebuilt on each call.
        return super.getMessage() + " Debug info: " + getDebugInfo();
    }

    /**
     * Builds a header line, one tab-indented statement per argument, then the replay line. For
     * appendControlPoint with vars list0, point0, shape0, shape1, the replay line reads
     * appendControlPoint(list0, point0, shape0, shape1);.
     */
    private String getDebugInfo() {
        StringBuilder s = new StringBuilder();
        s.append(String.format("Failed to call %s with the following arguments: %n", function)).append("\n");
        for (String arg : serializedArgs) {
            s.append(String.format("\t%s%n", arg)).append("\n");
        }
        s.append("\t");
        s.append(function);
        s.append("(");
        // Separators go only between names; with no recorded arguments the line reads function();.
        for (int i=0;i<vars.size();i++) {
            s.append(vars.get(i));
            if (i < vars.size()-1) {
                s.append(", ");
            }
        }
        s.append(");\n");
        return s.toString();
    }

    private String toString(Point p) {
        return String.format("new Point(%d, %d)", p.x, p.y);
    }

    private String toString(Collection<EdgeRouter.AdjustInfo> infos) {
        if (infos == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("new HashSet<AdjustInfo>(Arrays.asList(");
        Iterator<EdgeRouter.AdjustInfo> infoIt = infos.iterator();
        while(infoIt.hasNext()) {
            EdgeRouter.AdjustInfo info = infoIt.next();
            builder.append("\n\t\tnew AdjustInfo() {\n");
            // Each AdjustInfo becomes an anonymous class holding its current points and both
            // shapes. Its setNewPoints is empty, so results of a replayed adjust are discarded.
            builder.append("\t\t\tprivate List<Point> points = ").append(toString(info.getCurrentPoints())).append(";");
            builder.append("\n\t\t\tprivate Shape from = ShapeTools.deserialize(").append(toString(info.getFrom())).append(");");
            builder.append("\n\t\t\tprivate Shape to = ShapeTools.deserialize(").append(toString(info.getTo())).append(");");
            builder.append("\n\t\t\t@Override\n\t\t\tpublic Shape getFrom() { \n\t\t\t\treturn from; \n\t\t\t};");
            builder.append("\n\t\t\t@Override\n\t\t\tpublic Shape getTo() { \n\t\t\t\treturn to; \n\t\t\t};");
            builder.append("\n\t\t\t@Override\n\t\t\tpublic List<Point> getCurrentPoints() { \n\t\t\t\treturn points; \n\t\t\t};");
            builder.append("\n\t\t\t@Override\n\t\t\tpublic void setNewPoints(List<Point> points) {};");
            builder.append("\n\t\t}");
            if (infoIt.hasNext()) {
                builder.append(",");
            }
        }
        builder.append("));");
        return builder.toString();
    }

    private String toString(Point[] segment) {
        if (segment == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("new Point[] {");
        // virgin is true only before the first element, so ", " is written between elements and
        // never in front.
        boolean virgin = true;
        for (Point p : segment) {
            if (!virgin) {
                builder.append(", ");
            }
            virgin = false;
            builder.append(toString(p));
        }
        builder.append("}");
        return builder.toString();
    }

    private String toString(Shape shape) {
        // The path is taken with no transform, so the coordinates are kept as they are. The result
        // is quoted to form the string argument of ShapeTools.deserialize in the dump.
        return shape != null ? "\"" + ShapeTools.serialize(shape.getPathIterator(null)) + "\"" : "null";
    }

    private String toString(List<Point> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Arrays.asList(");
        boolean virgin = true;
        for (Point p : list) {
            if (!virgin) {
                builder.append(", ");
            }
            virgin = false;
            builder.append(toString(p));
        }
        builder.append(")");
        return builder.toString();
    }

    private String toString(Map<Point, Point> map, String var) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Point, Point> entry : map.entrySet()) {
            // For example, key (1, 2) mapped to (3, 4) under map0 gives the tab-indented line
            // map0.put(new Point(1, 2), new Point(3, 4));.
            sb.append(String.format("\t%s.put(%s, %s);%n", var, toString(entry.getKey()), toString(entry.getValue())));
        }
        // Drops the line separator after the last put line. Math.max keeps an empty map from
        // giving a negative end index, so an empty map yields "".
        return sb.substring(0, Math.max(sb.length()-System.getProperty("line.separator").length(), 0));
    }
}
