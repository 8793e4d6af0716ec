// Stand-in for the RateMyApp library's OptionalValue (no registry here serves it): a value or none (null).
package com.mariosangiorgio.ratemyapp;

public class OptionalValue<T> {
    private final T value;

    public OptionalValue() {
        this(null);
    }

    public OptionalValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
