package com.valdetec.events;

/**
 * Receives items from whatever it observes; sender is the object that notified.
 */
public interface Observer<T> {

    void notify(Object sender, T item);
}
