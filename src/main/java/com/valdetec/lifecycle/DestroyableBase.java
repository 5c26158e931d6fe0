package com.valdetec.lifecycle;

/**
 * Runs onDestroy once, on the first destroy call; later calls do nothing.
 */
public abstract class DestroyableBase implements Destroyable {

    private volatile boolean destroyed;

    @Override
    public void destroy() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    protected abstract void onDestroy();
}
