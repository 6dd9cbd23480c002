package org.apache.commons.lang3;

/**
 * Defines a builder contract. A builder collects a certain structured data, validates it, and composes an output object.
 *
 * @param <T> the type of object built by this builder.
 */
@FunctionalInterface
interface Builder<T> {
    /**
     * Builds an object.
     * 
     * @return the built object.
     */
    T build();
}
