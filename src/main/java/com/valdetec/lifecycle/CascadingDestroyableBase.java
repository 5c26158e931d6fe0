package com.valdetec.lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Destroys every linked Destroyable along with itself: the linked ones first, newest first, then
 * its own onDestroy.
 */
public abstract class CascadingDestroyableBase extends DestroyableBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CascadingDestroyableBase.class);

    protected List<Destroyable> destroyables = new ArrayList<Destroyable>();

    public synchronized void link(Destroyable destroyable) {
        destroyables.add(destroyable);
    }

    public synchronized void unlink(Destroyable destroyable) {
        destroyables.remove(destroyable);
    }

    @Override
    public void destroy() {
        if (isDestroyed()) {
            return;
        }

        List<Destroyable> linked;
        synchronized (this) {
            linked = new ArrayList<Destroyable>(destroyables);
        }

        // A failing child is logged so the others and this object still get destroyed.
        for (int i = linked.size() - 1; i >= 0; i--) {
            try {
                linked.get(i).destroy();
            } catch (Exception e) {
                LOGGER.error("Error destroying " + linked.get(i), e);
            }
        }

        super.destroy();
    }
}
