/*
 * Models an input field in four states: a present value, an explicit null, an absent field, and a
 * value that a mapping step could not convert, which keeps the original input. Callers chain the
 * if... methods. Each one runs its action or throws only in its own state and returns this. map
 * and flatMap transform a present value and carry the other states through. For serialization,
 * only a present value is emitted; every other state becomes null.
 */
package se.pelrabex.mt.backend.dto.input;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface InputField<T> permits Provided, ExplicitNull, NotProvided, Unmapped {

    default boolean isValueProvided() {
        return this instanceof Provided<T>;
    }

    default boolean isExplicitNull() {
        return this instanceof ExplicitNull<T>;
    }

    default boolean isNotProvided() {
        return this instanceof NotProvided<T>;
    }

    /**
     * Unmapped has two type parameters, so the check uses wildcards.
     */
    default boolean isUnmapped() {
        return this instanceof Unmapped<?, ?>;
    }

    default boolean isExplicitNullOrProvided() {
        return isExplicitNull() || isValueProvided();
    }

    default boolean isExplicitNullOrNotProvided() {
        return isExplicitNull() || isNotProvided();
    }

    default InputField<T> ifExplicitNullOrNotProvided(Runnable onExplicitNullOrNotProvided) {
        if (isExplicitNullOrNotProvided()) {
            onExplicitNullOrNotProvided.run();
        }
        return this;
    }

    /**
     * This throws for every state except Provided. Guard the call with isValueProvided, or use
     * orElse or toOptional instead.
     */
    default T getValue() {
        return switch (this) {
            case Provided<T> p -> p.value();
            default -> throw new UnsupportedOperationException("Value is not provided");
        };
    }

    /**
     * JsonValue makes Jackson write the wrapper as its bare value. NotProvided and Unmapped would
     * otherwise appear as null; InputFieldPropertyFilter drops them instead.
     */
    @JsonValue
    default T getSerializableValue() {
        // No default branch is needed because the interface is sealed to these four records.
        // Adding a new state makes this switch fail to compile until it is handled.
        return switch (this) {
            case Provided<T> p -> p.value();
            case NotProvided<T> n -> null;
            case ExplicitNull<T> e -> null;
            case Unmapped<T, ?> u -> null;
        };
    }

    /**
     * Optional.of cannot throw here because Provided rejects null when constructed.
     */
    default Optional<T> toOptional() {
        return isValueProvided() ? Optional.of(getValue()) : Optional.empty();
    }

    default InputField<T> ifNotProvided(Runnable onNotProvided) {
        if (isNotProvided()) onNotProvided.run();
        return this;
    }

    default InputField<T> ifNotProvidedThrow(Supplier<RuntimeException> ex) {
        if (isNotProvided()) throw ex.get();
        return this;
    }

    default <P> InputField<T> ifUnmapped(Consumer<P> onUnmapped) {
        // P is whatever type the caller names. The cast is unchecked, so the consumer must expect
        // the type of the original input that failed mapping.
        if (isUnmapped()) onUnmapped.accept(((Unmapped<T, P>) this).originalValue());
        return this;
    }

    default <P> InputField<T> ifUnmappedThrow(Function<P, RuntimeException> ex) {
        if (isUnmapped()) throw ex.apply(((Unmapped<T, P>) this).originalValue());
        return this;
    }

    default InputField<T> ifExplicitNull(Runnable onNull) {
        if (isExplicitNull()) onNull.run();
        return this;
    }

    /**
     * This overload passes null to the consumer, so a setter can be given directly to clear a
     * value. A zero-argument lambda selects the Runnable overload instead.
     */
    default InputField<T> ifExplicitNull(Consumer<? super T> onNull) {
        if (this instanceof ExplicitNull<T>) onNull.accept(null);
        return this;
    }

    default InputField<T> ifExplicitNullThrow(Supplier<RuntimeException> ex) {
        if (isExplicitNull()) throw ex.get();
        return this;
    }

    default InputField<T> ifProvided(Consumer<? super T> onProvided) {
        if (isValueProvided()) onProvided.accept(getValue());
        return this;
    }

    default InputField<T> ifProvidedThrow(Supplier<RuntimeException> ex) {
        if (isValueProvided()) throw ex.get();
        return this;
    }

    default InputField<T> ifExplicitNullOrProvided(Consumer<? super T> onProvidedOrNull) {
        // A present value is passed as itself and an explicit null as null. For example,
        // provided("x") passes "x", explicitNull() passes null, and notProvided() does nothing.
        if (isExplicitNullOrProvided()) onProvidedOrNull.accept(isValueProvided() ? getValue() : null);
        return this;
    }

    default InputField<T> ifExplicitNullOrProvidedThrow(Supplier<RuntimeException> ex) {
        if (isExplicitNullOrProvided()) throw ex.get();
        return this;
    }

    /**
     * Explicit null, not-provided and unmapped fields are all replaced. A null defaultValue makes
     * the Provided constructor throw.
     */
    default InputField<T> orProvide(T defaultValue) {
        return isValueProvided() ? this : new Provided<>(defaultValue);
    }

    /**
     * The supplier is called only when no value is present.
     */
    default InputField<T> orProvide(Supplier<T> defaultValue) {
        return isValueProvided() ? this : new Provided<>(defaultValue.get());
    }

    default T orElse(T defaultValue) {
        return isValueProvided() ? getValue() : defaultValue;
    }

    default T orElse(Supplier<T> defaultValue) {
        return isValueProvided() ? getValue() : defaultValue.get();
    }

    /**
     * A null result from the mapper becomes Unmapped holding the input. For example, mapping "abc"
     * through a lookup that finds nothing gives Unmapped("abc"), which ifUnmappedThrow can report.
     * The other states carry no T, so they are cast through unchanged.
     */
    default <R> InputField<R> map(Function<? super T, R> mapper) {
        return switch (this) {
            case Provided<T> p -> {
                R mappedValue = mapper.apply(p.getValue());
                yield mappedValue == null ? new Unmapped<>(p.getValue()) : new Provided<>(mappedValue);
            }
            case ExplicitNull<T> e -> (ExplicitNull<R>) this;
            case NotProvided<T> n -> (NotProvided<R>) this;
            case Unmapped<T, ?> u -> (Unmapped<R, ?>) this;
        };
    }

    /**
     * Only exceptions of catchType are passed to rethrow, together with the input value; any other
     * exception propagates as is. The exception can only come from the mapper, which runs only on
     * a Provided field, so getValue does not throw here.
     */
    default <R, X extends RuntimeException, E extends RuntimeException> InputField<R> mapCatch(Function<? super T, R> mapper, Class<E> catchType, BiFunction<? super T, ? super E, ? extends X> rethrow) {
        try {
            return map(mapper);
        } catch (RuntimeException ex) {
            if (catchType.isInstance(ex)) {
                throw rethrow.apply(getValue(), catchType.cast(ex));
            }
            throw ex;
        }
    }

    default <R> InputField<R> flatMap(Function<? super T, Optional<R>> mapper) {
        return switch (this) {
            case Provided<T> p -> {
                Optional<R> mappedValue = mapper.apply(p.getValue());
                // An empty Optional is treated the same as a null Optional: both become Unmapped
                // with the original value.
                yield mappedValue == null || mappedValue.isEmpty()
                        ? new Unmapped<>(p.getValue())
                        : new Provided<>(mappedValue.get());
            }
            // New instances are created here where map casts; both give the same state.
            case ExplicitNull<T> e -> new ExplicitNull<>();
            case NotProvided<T> n -> new NotProvided<>();
            case Unmapped<T, ?> u -> (Unmapped<R, ?>) this;
        };
    }

    default <R, X extends RuntimeException, E extends RuntimeException> InputField<R> flatMapCatch(
            Function<? super T, Optional<R>> mapper,
            Class<E> catchType,
            BiFunction<? super T, ? super E, ? extends X> rethrow
    ) {
        try {
            return flatMap(mapper);
        } catch (RuntimeException ex) {
            if (catchType.isInstance(ex)) {
                throw rethrow.apply(getValue(), catchType.cast(ex));
            }
            throw ex;
        }
    }

    static <T> InputField<T> provided(T value) {
        return new Provided<>(value);
    }

    static <T> InputField<T> explicitNull() {
        return new ExplicitNull<>();
    }

    static <T> InputField<T> notProvided() {
        return new NotProvided<>();
    }

    /**
     * A null value becomes an explicit null, never NotProvided.
     */
    static <T> InputField<T> ofNullable(T value) {
        return value != null ? provided(value) : explicitNull();
    }
}
