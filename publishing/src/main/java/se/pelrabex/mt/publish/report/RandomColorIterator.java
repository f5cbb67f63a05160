package se.pelrabex.mt.publish.report;

import java.util.Iterator;
import java.util.Random;

/**
 * Endless supply of random colours as "#rrggbb", for telling blocks apart while debugging a
 * layout.
 */
public class RandomColorIterator implements Iterator<String> {

    private final Random random = new Random();

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public String next() {
        return String.format("#%06x", random.nextInt(0x1000000));
    }
}
