/*
 * Unchecked exception that only wraps a cause from a persistence failure.
 */
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {
    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
