package com.valdetec.texter.skin;

/**
 * Told by ZoomableImageView when a pinch ends bigger or smaller than it started.
 */
public interface ZoomableListener {

    void zoomIn();

    void zoomOut();
}
