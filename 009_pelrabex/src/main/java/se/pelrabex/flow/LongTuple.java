/*
 * Pairs a primitive long with a possibly null reference value. Equality and hashing are based on
 * both values, ordering looks only at the reference side and treats null specially, and toString
 * gives a printable form.
 */
package se.pelrabex.flow;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

public class LongTuple<R> {
    final long left;
    final R right;

    public LongTuple(long left, R right) {
        this.left = left;
        this.right = right;
    }

    public long left(){
        return left;
    }

    public R right(){
        return right;
    }

    public long maybeLeft() {
        return left;
    }

    public Optional<R> maybeRight(){
        return Optional.ofNullable(right);
    }

    /**
     * Orders by the right side only. A null other gives -1, and a present value sorts before an
     * absent one: right "a" against a null right gives -1, and two nulls give 0.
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

    @Override
    public String toString() {
        return "["+left+", "+maybeRight().map(Object::toString).orElse("empty")+"]";
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof LongTuple<?>){
            return ((LongTuple)obj).left == left && Objects.equals(((LongTuple<?>) obj).right, right);
        }else{
            return false;
        }
    }
    @Override
    public int hashCode(){
        // The product is computed as a long and then narrowed, keeping only its low 32 bits.
        return (int)(827 * left) + 139 * Objects.hashCode(right);
    }
}
