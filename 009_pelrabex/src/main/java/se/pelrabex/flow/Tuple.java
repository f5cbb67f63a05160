/*
 * Holds an immutable pair of two possibly null values, built only through the static factories.
 * Equality is value-based, the map and reduce methods return new pairs or single results, and the
 * right side can be compared with null handled.
 */
package se.pelrabex.flow;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Tuple<L,R>{
    final L left;
    final R right;

    private Tuple(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L,R> Tuple<L,R> of(L left, R right){
        return new Tuple<>(left,right);
    }

    /**
     * The right side is null and typed Object, so Tuple.left(x) equals Tuple.of(x, null).
     */
    public static <L> Tuple<L,Object> left(L left){
        return new Tuple<L,Object>(left, null);
    }

    public static <R> Tuple<Object,R> right(R right){
        return new Tuple<Object,R>(null, right);
    }

    public L left(){
        return left;
    }

    public R right(){
        return right;
    }

    public Optional<L> maybeLeft() {
        return Optional.ofNullable(left);
    }

    public Optional<R> maybeRight(){
        return Optional.ofNullable(right);
    }

    /**
     * A null other gives -1, a non-null right sorts before a null right, and two null rights give
     * 0. comp is called only when both rights are non-null.
     */
    public int compareRight(Tuple<?,R> other, Comparator<R> comp){
        Objects.requireNonNull(comp);
        if(other == null){
            return -1;
        }else if(right != null && other.right != null){
            return comp.compare(right,other.right);
        }else if(right != null){
            return -1;
        }else if(other.right != null){
            return 1;
        }
        return 0;
    }

    /**
     * The mapping is applied even when left is null, so it must accept null; right is carried over
     * unchanged.
     */
    public <T> Tuple<T,R> mapLeft(Function<L,T> mapping){
        return of(mapping.apply(left),right);
    }

    public <T> Tuple<L,T> mapRight(Function<R,T> mapping){
        return of(left,mapping.apply(right));
    }

    /**
     * The function builds the whole resulting pair, unlike mapLeft and mapRight, which keep one
     * side as it is.
     */
    public <A,B> Tuple<A,B> flatMap(BiFunction<? super L, ? super R, Tuple<A, B>> mapping) {
        return mapping.apply(left, right);
    }

    public <T> T reduce(BiFunction<? super L, ? super R, T> mapping) {
        return mapping.apply(left, right);
    }

    @Override
    public String toString() {
        return "["+maybeLeft().map(Object::toString).orElse("empty")+", "+maybeRight().map(Object::toString).orElse("empty")+"]";
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof Tuple<?,?>){
            return Objects.equals(((Tuple) obj).left, left) && Objects.equals(((Tuple<?, ?>) obj).right, right);
        }else{
            return false;
        }
    }
    @Override
    public int hashCode(){
        // Int overflow wraps silently; a pair of two nulls hashes to 0.
        return 827 * Objects.hashCode(left) + 139 * Objects.hashCode(right);
    }
}
