/*
 * Single-method callback that hands one message string to its implementer.
 */
package com.dorvimex.riji;

public interface SyncServiceCallback {
    void callback(String message);
}
