package com.valdetec.webclient2.dto;

/**
 * The name the server knows for a mobile number (face/name).
 */
public class FaceEco {
    private String fullName;

    public String getFullName() {
        return fullName;
    }
}
