/*
 * Draws an analog clock face whose hour and minute hands show a time read from a label. The
 * constructor parses the label once and stores the two hand angles; the shapes are rebuilt from
 * the given bounds on each call. Index 0 is the round body, 1 is the hour hand and 2 is the minute
 * hand, and getShape, getPaint and getStroke all follow this numbering. parseTime tries a 12-hour
 * time with am/pm first, then a 24-hour time, and otherwise falls back to 06:57.
 */
package se.pelrabex.core.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Analog clock implementation of a drawable.
 * 
 */
public class ClockDrawable implements Drawable
{

    /**
     * Radians clockwise from twelve o'clock, fixed at construction, so an instance always shows
     * the same time.
     */
    private final double hourAngle;
    private final double minuteAngle;

    /**
     * Initializes a clock drawable showing the time found in the label.
     */
    public ClockDrawable(String label)
    {
        // Only the hour and minute fields of the returned calendar are read.
        Calendar c = parseTime(label);
        hourAngle = getHourAngle(c);
        minuteAngle = getMinuteAngle(c);
    }

    /**
     * Gets the shapes id.
     * 
     * @return The shapes id.
     */
    public String getId()
    {
        return "clock";
    }

    /**
     * Only the body's paint, index 0, may be transformed; the hands' paints may not.
     */
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        return index == 0;
    }

    public boolean hasShadow()
    {
        return true;
    }

    /**
     * The fixed count of 3 matches indices 0 to 2 in the other methods; any other index yields
     * null.
     */
    public int getShapeCount(Rectangle bounds)
    {
        return 3;
    }

    public Shape getOutline(Rectangle bounds)
    {
        return getBody(bounds);
    }

    public Shape getShape(int index, Rectangle bounds)
    {
        switch (index)
        {
            case 0:
                return getBody(bounds);
            case 1:
                return getHour(bounds);
            case 2:
                return getMinute(bounds);
            default:
                return null;
        }
    }

    public boolean isBorder(int index)
    {
        return index == 0;
    }

    public boolean isFillImage(int index)
    {
        return false;
    }

    /**
     * The body is filled white with a black border, and both hands are black for fill and stroke.
     * Text has no paint because the clock draws no text.
     */
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        switch (paintMode)
        {
            case FILL:
                switch (index)
                {
                    case 0:
                        return Color.WHITE;
                    case 1:
                        return Color.BLACK;
                    case 2:
                        return Color.BLACK;
                    default:
                        return null;
                }
            case STROKE:
                switch (index)
                {
                    case 0:
                        return Color.BLACK;
                    case 1:
                        return Color.BLACK;
                    case 2:
                        return Color.BLACK;
                    default:
                        return null;
                }
            case TEXT:
                return null;
            default:
                return null;
        }
    }

    /**
     * A new 1-unit stroke is created on every call rather than shared.
     */
    public Stroke getStroke(int index)
    {
        switch (index)
        {
            case 0:
                return new BasicStroke(1);
            case 1:
                return new BasicStroke(1);
            case 2:
                return new BasicStroke(1);
            default:
                return null;
        }
    }

    public BufferedImage getFillImage(int index, MTLanguage lang)
    {
        return null;
    }

    public boolean hasText(int index)
    {
        return false;
    }


    public String getText(int index, MTLanguage lang)
    {
        return null;
    }

    /**
     * A null font matches hasText returning false for every index.
     */
    public Font getTextFont(int index)
    {
        return null;
    }


    public TextDirection getTextDirection(int index)
    {
        return TextDirection.HORIZONTAL;
    }

    
    public TextHorizontalAlign getTextHorizontalAlign(int index)
    {
        return TextHorizontalAlign.CENTER;
    }


    public TextVerticalAlign getTextVerticalAlign(int index)
    {
        return TextVerticalAlign.MIDDLE;
    }

    /**
     * The ellipse fills the bounds, so bounds that are not square give an oval face.
     */
    private Shape getBody(Rectangle bounds)
    {
        return new Ellipse2D.Double(bounds.getX(), bounds.getY(), bounds
                .getWidth(), bounds.getHeight());
    }

    private Shape getHour(Rectangle bounds)
    {
        // The hand runs from the centre straight up for half the radius; with a height of 100 it
        // spans from centerY to centerY-25 and is then rotated about the centre. In y-down screen
        // coordinates a positive angle turns it clockwise.
        Shape hand =
                new Line2D.Double(bounds.getCenterX(), bounds.getCenterY(),
                        bounds.getCenterX(), bounds.getCenterY() - bounds.getHeight() / 2
                                * 0.5);
        AffineTransform transf =
                AffineTransform.getRotateInstance(hourAngle, bounds.getCenterX(),
                        bounds.getCenterY());
        return transf.createTransformedShape(hand);
    }

    private Shape getMinute(Rectangle bounds)
    {
        // Like the hour hand but 0.7 of the radius long, so a height of 100 gives a hand 35 long.
        Shape hand =
                new Line2D.Double(bounds.getCenterX(), bounds.getCenterY(),
                        bounds.getCenterX(), bounds.getCenterY() - bounds.getHeight() / 2
                                * 0.7);
        AffineTransform transf =
                AffineTransform.getRotateInstance(minuteAngle, bounds.getCenterX(),
                        bounds.getCenterY());
        return transf.createTransformedShape(hand);
    }

    /**
     * A 24-hour match needs a two-digit hour, so "7:05" with no am/pm matches neither pattern and
     * falls back to 06:57.
     */
    private static Pattern hour24 = Pattern.compile("(\\d\\d)[:.](\\d\\d)");
    private static Pattern hour12 =
            Pattern.compile("(\\d\\d?)[:.](\\d\\d)\\s*([aApP])\\.?([mM])");
    private static DateFormat df12 = new SimpleDateFormat("hh:mm a", Locale.US);

    /**
     * Parses a 12- or 24-hour time from the text, falling back to 06:57.
     */
    protected static Calendar parseTime(String txt)
    {
        Calendar c = Calendar.getInstance();
        try
        {
            if (txt != null && txt.trim().length() > 0)
            {
                // The 12-hour pattern is tried first so that "10:30 pm" is not read as 10:30 by
                // the 24-hour pattern.
                Matcher m = hour12.matcher(txt);
                if (m.find())
                {
                    try
                    {
                        // The matched parts are rebuilt into df12's "hh:mm a" shape, so "3.15 p.m"
                        // becomes "3:15 pm" before parsing.
                        String time =
                                String.format("%s:%s %s%s", m.group(1), m.group(2), m
                                        .group(3), m.group(4));
                        // setTime replaces the whole calendar with the parsed instant, but only
                        // its hour and minute are used later.
                        c.setTime(df12.parse(time));
                        return c;
                    }
                    catch (ParseException pex)
                    {
                        // fall through to the 24-hour format
                    }
                }

                m = hour24.matcher(txt);
                if (m.find())
                {
                    // Both groups are exactly two digits, so parseInt cannot fail; the range check
                    // rejects values such as "25:70".
                    int hour = Integer.parseInt(m.group(1));
                    int minute = Integer.parseInt(m.group(2));
                    if (hour >= 0 && hour < 24 && minute >= 0 && minute < 60)
                    {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        return c;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any unexpected exception is logged at INFO level, and control then reaches the 06:57
            // default.
            Logger.getLogger(ClockDrawable.class.getName()).log(Level.INFO, null, ex);
        }
        // Reached for null or blank text, for text with no usable match, or after an exception.
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 57);
        return c;
    }

    protected static double getHourAngle(Calendar c)
    {
        // Taking the hour modulo 12 folds 13:30 to 1 hour and 30 minutes, which is 90 minutes,
        // giving 90/720·2π = π/4. The hour hand therefore moves smoothly with the minutes.
        double hours = (c.get(Calendar.HOUR_OF_DAY) % 12);
        double minutes = c.get(Calendar.MINUTE);
        double totmin = hours * 60 + minutes;
        // totmin is at most 719, so the angle already lies in [0, 2π) and the modulo leaves it
        // unchanged.
        return (totmin / (12 * 60) * 2 * Math.PI) % (2 * Math.PI);
    }

    protected static double getMinuteAngle(Calendar c)
    {
        double minute = c.get(Calendar.MINUTE);
        // Each minute adds 2π/60; for example, minute 15 gives π/2, pointing at three o'clock.
        return (minute / (60) * 2 * Math.PI) % (2 * Math.PI);
    }
}
