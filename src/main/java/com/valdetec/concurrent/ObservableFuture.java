package com.valdetec.concurrent;

import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask that tells its observers when it completes, is cancelled or fails; the observers
 * receive the future itself and read the outcome from it.
 */
public class ObservableFuture<T> extends FutureTask<T> {

    private final ObservableHelper<ObservableFuture<T>> observableHelper = new ObservableHelper<ObservableFuture<T>>();

    public ObservableFuture(Callable<T> callable) {
        super(callable);
    }

    public void addObserver(Observer<ObservableFuture<T>> observer) {
        observableHelper.addObserver(observer);
    }

    public void removeObserver(Observer<ObservableFuture<T>> observer) {
        observableHelper.removeObserver(observer);
    }

    @Override
    protected void done() {
        observableHelper.notifyObservers(this, this);
    }
}
