/*
 * Holds either a value or the Throwable that kept it from being produced, built through of or
 * exception.
 */
package com.bratedex.swung.util;

public class Try<Value> {

    private final Value value;

    private final Throwable throwable;

    private Try(Value value, Throwable throwable) {
        this.value = value;
        this.throwable = throwable;
    }

    public boolean isOk() {
        // Only the throwable decides, so of(null) is ok with a null value.
        return throwable == null;
    }

    public Value getValue() {
        return value;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public static <V> Try<V> of(V value) {
        return new Try<>(value, null);
    }

    public static <V> Try<V> exception(Throwable e) {
        return new Try<>(null, e);
    }
}
