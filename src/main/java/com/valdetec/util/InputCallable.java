package com.valdetec.util;

/**
 * A Callable that takes an input.
 */
public interface InputCallable<TInput, TOutput> {

    TOutput call(TInput input) throws Exception;
}
