/*
 * Single-method callback that hands one result of type T to its receiver.
 */
package com.transsion.athena.data;

public interface Callback<T> {
    void onResult(T result);
}
