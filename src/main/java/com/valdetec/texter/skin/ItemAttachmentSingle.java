/*
 * Shows one image attachment as a small preview with a cancel button, inflated from
 * item_attachment_single into this frame. setImage stores the caller's key and full bitmap and
 * displays the result of ImageUtils.scaleImage at the 192 by 128 preview bounds. getImage and
 * getKey return the stored originals, so the scaled bitmap is used only for display.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valdetec.texter.R;
import com.valdetec.texter.util.ImageUtils;

public class ItemAttachmentSingle extends FrameLayout {

    private static final int PREVIEW_WIDTH = 192;
    private static final int PREVIEW_HEIGHT = 128;

    private Bitmap sourceImage;
    /**
     * Null until setImage is called; getKey returns it as given.
     */
    private Long key;

    public ItemAttachmentSingle(Context context) {
        super(context);
        inflate(context);
    }
    
    public ItemAttachmentSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_attachment_single, this);
    }

    /**
     * Wraps the listener so that a null one is allowed and clicks then do nothing; each call
     * replaces the previous wrapper on the button.
     */
    public void setOnCancelClickListener(final OnClickListener listener) {
        this.getCancelButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    ImageView getImageView() {
        return (ImageView) this.findViewById(R.id.item_attachment_preview);
    }

    ImageButton getCancelButton() {
        return findViewById(R.id.item_attachment_cancel);
    }

    public Bitmap getImage() {
        return sourceImage;
    }

    public void setImage(Long key, Bitmap sourceImage) {
        this.key = key;
        this.sourceImage = sourceImage;

        Bitmap previewImage = ImageUtils.scaleImage(sourceImage, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0);
        this.getImageView().setImageBitmap(previewImage);
    }

    public Long getKey() {
        return key;
    }
}
