package com.valdetec.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of observers and notifies them in the order they were added. Safe to change while
 * notifying.
 */
public class ObservableHelper<T> {

    private final List<Observer<T>> observers = new CopyOnWriteArrayList<Observer<T>>();

    public void addObserver(Observer<T> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    public void notifyObservers(Object sender, T item) {
        for (Observer<T> observer : observers) {
            observer.notify(sender, item);
        }
    }
}
