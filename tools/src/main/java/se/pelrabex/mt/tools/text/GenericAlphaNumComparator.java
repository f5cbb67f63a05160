package se.pelrabex.mt.tools.text;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Orders objects by a string taken from each, with {@link AlphaNumComparator}.
 *
 * @param <T> the type of the objects
 */
public class GenericAlphaNumComparator<T> implements Comparator<T> {

    private final Function<? super T, String> key;
    private final AlphaNumComparator comparator = new AlphaNumComparator();

    public GenericAlphaNumComparator(Function<? super T, String> key) {
        this.key = key;
    }

    @Override
    public int compare(T o1, T o2) {
        return comparator.compare(key.apply(o1), key.apply(o2));
    }
}
