/*
 * Single-method interface that hands a caller an untyped result object.
 */
package com.brarifen.fort.util;

public interface Callback {
    void handleMessage(Object result);
}
