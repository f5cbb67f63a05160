/*
 * An immutable holder of two values, either of which may be null, compared by value.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;

/**
 * Two values kept together.
 */
public class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Pair matches, whatever its type arguments. Both equals and hashCode use the Objects
        // helpers, so null members compare and hash without error and equal pairs hash alike.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
