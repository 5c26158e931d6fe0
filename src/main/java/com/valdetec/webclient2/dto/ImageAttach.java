package com.valdetec.webclient2.dto;

/**
 * One stored upload of hostedContent/save/verbose; storageKey names it for hostedContent/get.
 */
public class ImageAttach {
    private String storageKey;

    public String getStorageKey() {
        return storageKey;
    }
}
