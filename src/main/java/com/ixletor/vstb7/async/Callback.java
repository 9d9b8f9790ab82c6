/*
 * Generic single-method callback that receives a result and an accompanying state value.
 */
package com.ixletor.vstb7.async;

@FunctionalInterface
public interface Callback<R, E> {
    public void complete(R result, E state);
}
