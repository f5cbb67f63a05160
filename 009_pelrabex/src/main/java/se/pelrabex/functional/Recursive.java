/*
 * Builds self-calling lambdas. Each recurse call creates a holder whose function field wraps the
 * given body and hands that same function back as the body's recursive handle.
 */
package se.pelrabex.functional;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class Recursive<Func> {

    public interface RecursiveFunction<A, R> {
        R apply(A arg, Function<A, R> recursive);
    }
    public interface RecursiveBiFunction<A, B, R> {
        R apply(A arg0, B arg1, BiFunction<A, B, R> recursive);
    }
    public interface RecursiveSupplier<T> {
        T get(Supplier<T> recursive);
    }

    public static <A, R> Function<A, R> recurse(RecursiveFunction<A, R> func) {
        Recursive<Function<A, R>> recursive = new Recursive<>();
        // The lambda reads recursive.function when it is invoked, not when it is created; by then
        // the assignment has finished, so the handle is not null.
        recursive.function = a -> func.apply(a, recursive.function);
        return recursive.function;
    }

    public static <A, B, R> BiFunction<A, B, R> recurse(RecursiveBiFunction<A, B, R> func) {
        Recursive<BiFunction<A, B, R>> recursive = new Recursive<>();
        recursive.function = (a, b) -> func.apply(a, b, recursive.function);
        return recursive.function;
    }

    public static <T> Supplier<T> recurse(RecursiveSupplier<T> func) {
        Recursive<Supplier<T>> recursive = new Recursive<>();
        recursive.function = () -> func.get(recursive.function);
        return recursive.function;
    }

    /**
     * The field is public and read on every call, so reassigning it changes what later recursive
     * calls reach.
     */
    public Func function;

}
