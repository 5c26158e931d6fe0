/*
 * Retrofit callback base whose success and failure handlers do nothing, so a subclass overrides
 * only the handlers it needs.
 */
package com.valdetec.webclient2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AbstractAsyncController<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }
}
