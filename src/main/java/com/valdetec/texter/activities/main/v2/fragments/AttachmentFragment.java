/*
 * Shows one message attachment as a zoomable image and lets gestures drive the hosting
 * AttachmentsActivity. Two factory methods store either an attachment id or a task id plus
 * attachment key in the arguments, and onCreateView reads them back to pick an image source. It
 * first checks the in-memory bitmap cache, then falls back to a Glide load from the attachment's
 * storage key, a raw attachment key, or the scheduled message's URL. While a load runs the spinner
 * shows, and taps are ignored. Touches pass through a gesture detector that toggles the toolbar,
 * zooms, or closes the activity on a downward fling.
 */
package com.valdetec.texter.activities.main.v2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.AttachmentsActivity;
import com.valdetec.texter.activities.main.v2.controllers.MessageAttachmentLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ScheduledMessageLocalController;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.skin.ZoomableImageView;
import com.valdetec.texter.skin.ZoomableListener;
import com.valdetec.texter.util.BitmapCacheHelper;
import com.valdetec.texter.util.SessionSaver;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class AttachmentFragment extends AbstractTexterFragment implements ZoomableListener {

    /**
     * Argument keys shared by the factories and onCreateView; a value stored under one key must be
     * read back under the same key.
     */
    private static String MESSAGE_ID = "MESSAGE_ID";
    private static String TASK_ID = "TASK_ID";
    private static String MESSAGE_ATTACHMENT_KEY = "MESSAGE_ATTACHMENT_KEY";
    private static String MESSAGE_ATTACHMENT_ID = "MESSAGE_ATTACHMENT_ID";
    private String TAG = AttachmentFragment.class.getSimpleName();
    private ZoomableImageView imageView;
    private TextView textViewMessage;
    private ProgressBar progressBar;
    /**
     * Cache key for BitmapCacheHelper; neither factory stores MESSAGE_ID, so it reads as 0 unless
     * the arguments carry it.
     */
    private long messageId;
    private String taskId;
    private long messageAttachmentId;
    private String messageAttachmentKey;

    private GestureDetectorCompat gestureDetectorCompat;

    @Inject
    @Named("scheduledMessageLocalController")
    @Singleton
    private ScheduledMessageLocalController scheduledMessageLocalController;

    @Inject
    @Named("messageAttachmentLocalController")
    @Singleton
    private MessageAttachmentLocalController messageAttachmentLocalController;

    /**
     * Leaves TASK_ID and MESSAGE_ATTACHMENT_KEY unset, so onCreateView reads them as null and
     * picks the attachment-id branch when the id is nonzero.
     */
    public static AttachmentFragment newInstance(long messageAttachmentId) {
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ATTACHMENT_ID, messageAttachmentId);

        AttachmentFragment fragment = new AttachmentFragment();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Leaves MESSAGE_ATTACHMENT_ID unset, so it reads as 0 and the load falls through to the
     * attachment key, or to the task id when the key is null.
     */
    public static AttachmentFragment newInstance(String taskId, String attachmentKey) {
        Bundle args = new Bundle();

        args.putString(TASK_ID, taskId);
        args.putString(MESSAGE_ATTACHMENT_KEY, attachmentKey);

        AttachmentFragment fragment = new AttachmentFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment, container, false);
        imageView = view.findViewById(R.id.imageview_attachment_fragment);
        imageView.setZoomableListener(this);
        progressBar = view.findViewById(R.id.progress_bar_attachment);
        textViewMessage = view.findViewById(R.id.textview_attachment_fragment);
        // Runs on every layout pass of the message text and is never removed, so the text colour
        // keeps matching the toolbar state after each relayout.
        textViewMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AttachmentsActivity activity = getAttachmentsActivity();

                if (activity == null) return;

                updateMessageTextColor(!activity.getToolbarState());
            }
        });

        // Without arguments the view is returned before any image load, gesture detector or touch
        // listener is set up.
        if (getArguments() == null) {
            return view;
        }

        messageId = getArguments().getLong(MESSAGE_ID);
        taskId = getArguments().getString(TASK_ID);
        messageAttachmentId = getArguments().getLong(MESSAGE_ATTACHMENT_ID);
        messageAttachmentKey = getArguments().getString(MESSAGE_ATTACHMENT_KEY);

        // This is to darken the color of the spinner
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.spinner), PorterDuff.Mode.MULTIPLY);

        // A cached bitmap wins over every network source, with no spinner shown.
        Bitmap bitmap = BitmapCacheHelper.getInstance().getBitmapFromMemCache(messageId);

        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The controller is null-checked because field injection may not have run; if it is
            // null, a nonzero id falls through to the key or task branches instead.
            if (messageAttachmentId != 0L && messageAttachmentLocalController != null) {
                MessageAttachment messageAttachment = messageAttachmentLocalController.get(messageAttachmentId);

                if (messageAttachment != null) {
                    Context context = getContext();

                    // The spinner is shown before the context check; the listener callbacks below
                    // are what hide it again.
                    setProgressBar(true);

                    if (context != null) {
                        RequestManager requestManager = Glide.with(this);
                        Log.d(TAG, "Message Id: " + messageAttachment.messageId + " Message Attachment Id: " + messageAttachment.getId() + " Message Storage Key: " + messageAttachment.storageKey);
                        // Builds an authenticated URL from the storage key and lets GlideLoader
                        // attach headers before loading.
                        requestManager.load(GlideLoader.addHeaders(context, getImageUrl(messageAttachment.storageKey)))
                                .apply(new RequestOptions().transform(new RoundedCorners(30)))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false from both callbacks lets Glide still
                                        // apply its own target handling; here they only switch the
                                        // error text and spinner.
                                        textViewMessage.setVisibility(View.VISIBLE);
                                        setProgressBar(false);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        textViewMessage.setVisibility(View.GONE);
                                        setProgressBar(false);
                                        return false;
                                    }
                                })
                                .into(imageView);
                    }
                }
            } else if (messageAttachmentKey != null) {
                // The key is handed straight to Glide as the model, without URL building or added
                // headers.
                loadImageByAttachmentKey(messageAttachmentKey , imageView);
            } else {
                Context context = getContext();

                setProgressBar(true);

                if (context != null) {
                    RequestManager requestManager = Glide.with(this);
                    // Reached when there is no cached bitmap, no usable attachment id and no key;
                    // a null task id or unknown task yields no message and just hides the spinner.
                    ScheduledMessage m = scheduledMessageLocalController.getScheduledMessage(taskId);

                    if (m != null) {
                        requestManager.load(GlideLoader.addHeaders(context, m.attachmentsUrls))
                                .apply(new RequestOptions().transform(new RoundedCorners(30)))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        textViewMessage.setVisibility(View.VISIBLE);
                                        setProgressBar(false);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        textViewMessage.setVisibility(View.GONE);
                                        setProgressBar(false);
                                        return false;
                                    }
                                })
                                .into(imageView);
                    } else {
                        setProgressBar(false);
                    }
                }
            }
        }

        gestureDetectorCompat = new GestureDetectorCompat(getContext(), new GesturesDetector());

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                AttachmentsActivity activity = getAttachmentsActivity();

                // Paging is enabled only at scale 1.0, so a zoomed image pans instead of swiping
                // to the next attachment.
                if (activity != null) {
                    if (imageView.getScale() == 1.0f) {
                        activity.enableSwipe(true);
                    } else {
                        activity.enableSwipe(false);
                    }
                }

                // Gestures the detector consumes stop here; everything else goes to the image
                // view's own listener for pinch and pan. The method always returns true, so the
                // event is always consumed.
                if (gestureDetectorCompat.onTouchEvent(event)) {
                    return true;
                }

                imageView.getTouchListener().onTouch(view, event);

                return true;
            }
        });

        return view;
    }

    /**
     * Same load-and-spinner pattern as the attachment branch; without a context nothing loads and
     * the spinner stays as it was.
     */
    private void loadImageByAttachmentKey(String attachementKey, ZoomableImageView imageView) {
        Context context = getContext();

        if (context != null) {
            setProgressBar(true);

            Glide.with(this).load(attachementKey)
                    .apply(new RequestOptions().transform(new RoundedCorners(30)))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            textViewMessage.setVisibility(View.VISIBLE);
                            setProgressBar(false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            textViewMessage.setVisibility(View.GONE);
                            setProgressBar(false);
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    /**
     * With apiUrl A, session S and key K this returns A/hostedContent/get?session=S&storageKey=K;
     * with no session it drops the session parameter.
     */
    private String getImageUrl(String storageKey) {
        SessionSaver sessionSaver = SessionSaver.getInstance(getContext());
        String sessionKey = sessionSaver.getSessionKey();
        String apiUrl = sessionSaver.getApiBaseUrl();
        if (sessionKey == null) {
            return apiUrl + "/hostedContent/get?storageKey=" + storageKey;
        } else {
            return apiUrl + "/hostedContent/get?session=" + sessionKey + "&storageKey=" + storageKey;
        }
    }

    /**
     * Casts whatever drawable the view holds; a non-bitmap drawable throws ClassCastException, and
     * an empty view gives null.
     */
    public BitmapDrawable getImage() {
        return (BitmapDrawable) imageView.getDrawable();
    }

    private void setProgressBar(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Serves as the "still loading" flag: tap and double-tap handlers do nothing while it is true.
     */
    public boolean isSpinnerDisplaying() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Flips the toolbar, then reads the state again so the text colour follows whatever state
     * updateToolbar left.
     */
    private void switchToFullScreen() {
        AttachmentsActivity attachmentsActivity = getAttachmentsActivity();

        if (attachmentsActivity != null) {
            attachmentsActivity.updateToolbar(!attachmentsActivity.getToolbarState());
            updateMessageTextColor(!attachmentsActivity.getToolbarState());
        }
    }

    /**
     * Only recolours a visible error text: white when the toolbar is hidden, otherwise the colour
     * for a white background.
     */
    public void updateMessageTextColor(boolean isToolbarHidden) {
        if (textViewMessage != null && textViewMessage.getVisibility() == View.VISIBLE) {
            if (isToolbarHidden) {
                textViewMessage.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                textViewMessage.setTextColor(getResources().getColor(R.color.text_white_background));
            }
        }
    }

    private AttachmentsActivity getAttachmentsActivity() {
        return (AttachmentsActivity) getLifecycleActivity();
    }

    /**
     * True only for API levels 26 and 27.
     */
    private boolean isOreo() {
        return (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27);
    }

    class GesturesDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum downward travel, in pixels, between the fling's start and end events before the
         * activity closes.
         */
        private static final int SWIPE_MIN_DISTANCE = 250;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            firebaseAnalyticsLogEvent(TAG, "Attachments__Image_Tap");

            // Taps during loading are logged but do not toggle the toolbar.
            if (!isSpinnerDisplaying()) {
                switchToFullScreen();
            }

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isSpinnerDisplaying()) {
                // Above 1.0 resets the zoom, exactly 1.0 zooms in around the tap point, below 1.0
                // does nothing; the tap is consumed either way.
                if (imageView.getScale() > 1.0f) {
                    firebaseAnalyticsLogEvent(TAG, "Attachments__Zoom_Out");
                    imageView.resetZoom();
                } else if (imageView.getScale() == 1.0f) {
                    firebaseAnalyticsLogEvent(TAG, "Attachments__Zoom_In");
                    imageView.setZoom(e.getX(), e.getY());
                }
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Flings are ignored while zoomed so they do not compete with panning.
            if (imageView.getScale() != 1.0f) {
                return false;
            }

            try {
                float SWIPE_DOWN_VERTICAL_FLING_MAX_SFINGER_DISPLACEMENT = SWIPE_MIN_DISTANCE;

                //swipe down
                if ((event2.getY() - event1.getY()) > SWIPE_DOWN_VERTICAL_FLING_MAX_SFINGER_DISPLACEMENT) {
                    FragmentActivity activity = AttachmentFragment.this.getLifecycleActivity();

                    if (activity != null) {
                        firebaseAnalyticsLogEvent(TAG, "Attachments__Swipe_Down");
                        activity.finish();

                        // The slide-down exit animation is applied only on API 26 and 27; other
                        // versions keep the default transition.
                        if (isOreo()) {
                            activity.overridePendingTransition(0, R.anim.slide_top_down);
                        }
                    }

                    return true;
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return false;
        }

    }

    @Override
    public void zoomIn() {
        firebaseAnalyticsLogEvent(TAG, "Attachments__Zoom_In");
    }

    @Override
    public void zoomOut() {
        firebaseAnalyticsLogEvent(TAG, "Attachments__Zoom_Out");
    }
}
