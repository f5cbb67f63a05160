package se.pelrabex.mt.tools.functional;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Dispatch on the runtime class of a value, like a switch over types:
 * <pre>
 * String text = Switch.on(value)
 *         .caseIsNull("nothing")
 *         .caseIs(Integer.class, i -&gt; "number " + i)
 *         .caseIs(String.class, s -&gt; "text " + s)
 *         .getDefault("other");
 * </pre>
 * The first case that matches decides; later cases are not tried. Starting with
 * {@link #caseIsNull()} instead gives cases that run actions rather than produce a value.
 *
 * @param <T> the type of the value
 */
public final class Switch<T> {

    private final T value;

    private Switch(T value) {
        this.value = value;
    }

    public static <T> Switch<T> on(T value) {
        return new Switch<>(value);
    }

    /**
     * A null value gives the result.
     */
    public <R> Cases<T, R> caseIsNull(R result) {
        return new Cases<>(value, value == null, () -> result);
    }

    /**
     * A null value gives the supplier's result.
     */
    public <R> Cases<T, R> caseIsNull(Supplier<R> result) {
        return new Cases<>(value, value == null, result);
    }

    /**
     * A null value throws the supplied exception when the result is asked for.
     *
     * @param type the type of the results of the following cases
     */
    public <R> Cases<T, R> caseIsNull(Supplier<? extends RuntimeException> exception, Class<R> type) {
        return new Cases<>(value, value == null, () -> {
            throw exception.get();
        });
    }

    /**
     * A null value does nothing.
     */
    public Actions<T> caseIsNull() {
        return new Actions<>(value, value == null);
    }

    /**
     * Thrown by {@link Cases#get()} when no case matched.
     */
    public static class NoMatchException extends Exception {

        private static final long serialVersionUID = 1L;

        public NoMatchException(String message) {
            super(message);
        }
    }

    /**
     * Cases that produce a result.
     */
    public static final class Cases<T, R> {

        private final T value;
        private boolean matched;
        private Supplier<? extends R> result;

        private Cases(T value, boolean matched, Supplier<? extends R> result) {
            this.value = value;
            this.matched = matched;
            this.result = matched ? result : null;
        }

        /**
         * A value of the given class gives the function's result for it.
         */
        @SuppressWarnings("unchecked")
        public <C> Cases<T, R> caseIs(Class<? extends C> type, Function<? super C, ? extends R> function) {
            if (!matched && type.isInstance(value)) {
                matched = true;
                C cast = (C) value;
                result = () -> function.apply(cast);
            }
            return this;
        }

        /**
         * @throws NoMatchException when no case matched
         */
        public R get() throws NoMatchException {
            if (!matched) {
                throw new NoMatchException("No case for " + value.getClass().getName());
            }
            return result.get();
        }

        /**
         * @return the result of the matching case, or the default
         */
        public R getDefault(R defaultValue) {
            return matched ? result.get() : defaultValue;
        }

        /**
         * @return the result of the matching case, or the default supplier's result
         */
        public R getDefault(Supplier<R> defaultValue) {
            return matched ? result.get() : defaultValue.get();
        }

        /**
         * @return the result of the matching case
         * @throws RuntimeException the supplied exception when no case matched
         */
        public R getOrThrow(Supplier<? extends RuntimeException> exception) {
            if (!matched) {
                throw exception.get();
            }
            return result.get();
        }
    }

    /**
     * Cases that run an action.
     */
    public static final class Actions<T> {

        private final T value;
        private boolean matched;
        private Runnable action;

        private Actions(T value, boolean matched) {
            this.value = value;
            this.matched = matched;
            this.action = () -> {
            };
        }

        /**
         * A value of the given class runs the action with it.
         */
        @SuppressWarnings("unchecked")
        public <C> Actions<T> caseIs(Class<? extends C> type, Consumer<? super C> consumer) {
            if (!matched && type.isInstance(value)) {
                matched = true;
                C cast = (C) value;
                action = () -> consumer.accept(cast);
            }
            return this;
        }

        /**
         * Runs the action of the matching case, or the fallback with the value when no case
         * matched.
         */
        public void runOrElse(Consumer<? super T> fallback) {
            if (matched) {
                action.run();
            } else {
                fallback.accept(value);
            }
        }
    }
}
