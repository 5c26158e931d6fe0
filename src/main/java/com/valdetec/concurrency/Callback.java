/*
 * Callback that receives the sender and the resulting value when an operation completes.
 */
package com.valdetec.concurrency;

public interface Callback<TSender, TValue> {
    void onComplete(TSender sender, TValue value);
}
