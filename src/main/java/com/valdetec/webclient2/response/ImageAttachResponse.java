/*
 * Successful response whose payload is an array of image attachments; the getter returns the
 * stored array itself, not a copy.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.ImageAttach;

public class ImageAttachResponse extends SuccessResponse {
    private ImageAttach[] response;

    public ImageAttach[] getResponse() {
        return response;
    }

    public void setResponse(ImageAttach[] response) {
        this.response = response;
    }
}
