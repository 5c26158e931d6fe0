/*
 * Runs one job with parameters, returning an observable future response.
 */
package com.valdetec.important;

import com.valdetec.concurrent.ObservableFuture;

public interface Worker<TParameters, TResponse> {

    ObservableFuture<TResponse> execute(TParameters params) throws Exception;

}
