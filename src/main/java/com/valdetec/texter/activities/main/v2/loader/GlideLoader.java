/*
 * Loads avatar and message-image thumbnails into ImageViews through Glide, building server URLs
 * from the session values held by SessionSaver and keeping each image attachment's displayed
 * height in the local attachment store. Message images are found by one of two inner callbacks.
 * Each reads attachments from the local store and, when none are stored, fetches them on a
 * background thread, saves them and posts the result to the main looper. Once Glide has a
 * drawable, getDim scales it to the bubble width from getMaxSize and the scaled height is written
 * back, so createBlankImageView can size a placeholder before the next load. A single instance is
 * shared and keeps the first Context it was given.
 */
package com.valdetec.texter.activities.main.v2.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.MessageAttachmentLocalController;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.util.BitmapCacheHelper;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.StringUtil;
import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.MessageController;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class GlideLoader {



    private static final String TAG = GlideLoader.class.getSimpleName();

    private static final String API_HOSTED_GET_PATH = "hostedContent/get";
    private static final String API_FACE_PATH = "face";
    private static final int PROFILE_FACE_SIZE = 100;
    private static final String SUPPORTED_IMAGE_TYPE = "image/";

    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static GlideLoader glideLoader=null;

    /**
     * Display size read once by getScreenSize and reused from then on, so later changes to the
     * display are not picked up.
     */
    private Point screenSize;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * The Context from the first getInstance call; it is used for resources, injection,
     * SessionSaver and the window service by every method that needs a Context.
     */
    private Context context;

    /**
     * Bubble width in pixels; 0 means not yet computed, and getMaxSize fills it on first use.
     */
    private int maxSize = 0;

    private GlideLoader(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The null check applies only
     * while no instance exists; once one is created the argument is ignored, so a null or
     * different Context on later calls still returns the first instance.
     */
    public synchronized static GlideLoader getInstance(Context context) {
        if (glideLoader == null) {
            if(context == null){

                NullPointerException exception =  new NullPointerException("Context can't be null while initializing GlideLoader singleton!");
                FirebaseCrashlytics.getInstance().recordException(exception);
                throw exception;

            }
            glideLoader = new GlideLoader(context);
        }

        return glideLoader;
    }

    /**
     * Auth headers are attached only when there is no session key (null or empty). With a session
     * key, the URLs built here already carry it as a session query parameter, so the plain URL is
     * used. Header values are read from SessionSaver at the time of this call.
     */
    public static GlideUrl addHeaders(Context context, String url){
        if(SessionSaver.getInstance(context).getSessionKey()==null||SessionSaver.getInstance(context).getSessionKey().isEmpty()) {
            return new GlideUrl(
                    url,
                    new LazyHeaders.Builder()
                            .addHeader("Authorization", SessionSaver.getInstance(context).getAuth0Token())
                            .addHeader("Line-Id", SessionSaver.getInstance(context).getActiveLine().toString())
                            .build()
            );
        }
        else{
            return new GlideUrl(
                    url
            );
        }
    }

    /**
     * Looks up the binding with the given name from the RoboGuice injector for context; each call
     * does a fresh lookup rather than caching the controller.
     */
    private <T> T getInjectedController(Class<T> clazz, String name, Context context) {
        Key<T> id = Key.get(clazz, Names.named(name));
        return RoboGuice.getInjector(context).getInstance(id);
    }

    /**
     * Persists each attachment through saveWOHeight in list order; called from background threads
     * after a remote fetch, so later loads find the attachments locally.
     */
    private void saveAttachmentsToLocalDb(List<MessageAttachment> attachments) {

        MessageAttachmentLocalController messageAttachmentLocalController=getInjectedController(MessageAttachmentLocalController.class,"messageAttachmentLocalController",context);
        for (MessageAttachment attachment : attachments) {
            messageAttachmentLocalController.saveWOHeight(attachment);
        }

    }


    /**
     * Hosted content URL for a storage key, e.g. base/hostedContent/get?session=K&storageKey=S;
     * the session parameter is dropped when no session key is set.
     */
    private String getImageUrl(String storageKey){
        String sessionKey = SessionSaver.getInstance(context).getSessionKey();
        String apiBaseUrl = SessionSaver.getInstance(context).getApiBaseUrl();

        if (sessionKey == null) {
            return apiBaseUrl + "/" + API_HOSTED_GET_PATH + "?storageKey=" + storageKey;
        } else {
            return apiBaseUrl + "/" + API_HOSTED_GET_PATH + "?session=" + sessionKey + "&storageKey=" + storageKey;
        }
    }

    /**
     * Face thumbnail URL for the signed-in account at PROFILE_FACE_SIZE. The account number is
     * converted to E.164 before the operator check, so a parse failure returns null even when an
     * operator id would have been used. A nonzero operatorId selects the face/image?operatorId=
     * form; otherwise the E.164 number goes into the path.
     */
    private String getAccountFaceImageUrl() {
        String sessionKey = SessionSaver.getInstance(context).getSessionKey();
        String apiBaseUrl = SessionSaver.getInstance(context).getApiBaseUrl();
        long operatorId = SessionSaver.getInstance(context).getOperatorId();

        String accountPhoneNumber;
        try {
            accountPhoneNumber = com.valdetec.util.phone.PhoneNumberUtil.getE164PhoneNumber(SessionSaver.getInstance(context).getPhoneNumber(), SessionSaver.getInstance(context).getRegionCode());
        } catch (Exception e) {
            crashlytics.log("Can not parse account phone number!!!");
            crashlytics.log(e.toString());
            Log.e(TAG, e.toString());
            return null;
        }

        if (operatorId != 0) {
            String queryString = "operatorId=" + operatorId + "&size=" + PROFILE_FACE_SIZE + "&thumbnail=true";
            return sessionKey == null ? apiBaseUrl + "/" + API_FACE_PATH + "/image?" + queryString : apiBaseUrl + "/" + API_FACE_PATH + "/image?session=" + sessionKey + "&" + queryString;
        } else {
            return sessionKey == null ? apiBaseUrl + "/" + API_FACE_PATH + "/" + accountPhoneNumber + "/image?size=" + PROFILE_FACE_SIZE + "&thumbnail=true" : apiBaseUrl + "/" + API_FACE_PATH + "/" + accountPhoneNumber + "/image?session=" +  sessionKey + "&size=" + PROFILE_FACE_SIZE + "&thumbnail=true";
        }
    }

    /**
     * Shows line_icon_dark while loading and on failure; the URL goes to Glide as a plain string,
     * so addHeaders is not applied here.
     */
    public void loadAccountImage(RequestManager requestManager, ImageView imageView) {
        requestManager
                .load(getAccountFaceImageUrl())
                .placeholder(R.drawable.line_icon_dark)
                .error(R.drawable.line_icon_dark)
                .into(imageView);
    }

    private String getContactFaceImageUrl(String contactResourceKey, int size) {
        String sessionKey = SessionSaver.getInstance(context).getSessionKey();
        String apiBaseUrl = SessionSaver.getInstance(context).getApiBaseUrl();
        // A leading ptn:/ (five characters) is stripped, so ptn:/5551234 becomes 5551234 before
        // optE164PhoneNumber normalises it with the session's region code.
        String phoneNumber = contactResourceKey.startsWith("ptn:/") ? contactResourceKey.substring(5) : contactResourceKey;
        String fixedMobile = PhoneNumberUtil.optE164PhoneNumber(phoneNumber, SessionSaver.getInstance(context).getRegionCode());
        String queryString = "size=" + size + "&thumbnail=true";
        return sessionKey == null ? apiBaseUrl + "/" + API_FACE_PATH + "/" + fixedMobile + "/image?" + queryString : apiBaseUrl + "/" + API_FACE_PATH + "/" + fixedMobile + "/image?session=" + sessionKey + "&" + queryString;
    }

    public void loadContactImage(RequestManager requestManager, String mobile, int defaultImageId, int errorImageId, int size, boolean applyCircleCropTransform, ImageView imageView) {
        // Keys starting with device:/ return without touching the view, so whatever image it
        // showed stays.
        if (mobile.startsWith("device:/")) {
            return;
        }
        // The two branches differ only in the circle crop.
        if(applyCircleCropTransform) {
            requestManager
                    .load(getContactFaceImageUrl(mobile, size))
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(defaultImageId)
                    .error(errorImageId)
                    .into(imageView);
        }
        else{
            requestManager
                    .load(getContactFaceImageUrl(mobile, size))
                    .placeholder(defaultImageId)
                    .error(errorImageId)
                    .into(imageView);
        }

    }


    /**
     * The callback resolves the URL either synchronously from the local store or later on the main
     * thread after a network fetch, and the Glide request is built only then. When the image is
     * ready, the view's max height is set to the scaled height and that height is stored on the
     * message's first image attachment.
     */
    public void loadImageByMessageId(RequestManager requestManager, long messageId, ImageView imageView) {
        CallbackWithImageUrl callbackWithImageUrl = new CallbackWithImageUrl(messageId) {
            @Override
            public void run(String imageUrl) {
                requestManager
                        .load(addHeaders(context, imageUrl))
                        .apply(new RequestOptions().transform(new RoundedCorners(30)))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (e == null) {
                                    Log.e(TAG, "Unknown error!");
                                } else {
                                    Log.e(TAG, e.getMessage());
                                }

                                // Returning false leaves Glide's normal failure handling in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                imageView.setAdjustViewBounds(true);
                                Point dim = getDim(resource);
                                imageView.setMaxHeight(dim.y);
                                Long attachmentId = getFirstImageAttachmentId(messageId);
                                if (attachmentId != null) {
                                    updateAttachmentHeight(attachmentId, dim.y);
                                }
                                // Returning false lets Glide set the drawable into imageView
                                // itself after this hook.
                                return false;
                            }
                        })
                        .into(imageView);
            }
        };
        callbackWithImageUrl.run();
    }

    /**
     * First stored attachment with an image/ MIME type in any case and a non-empty storage key,
     * the same choice CallbackWithImageUrl makes on its local path; null when none qualifies or
     * the store is unavailable.
     */
    private Long getFirstImageAttachmentId(long messageId) {
        MessageAttachmentLocalController messageAttachmentLocalController=getInjectedController(MessageAttachmentLocalController.class,"messageAttachmentLocalController",context);
        if (messageAttachmentLocalController == null) {
            return null;
        }
        List<MessageAttachment> messageAttachments = messageAttachmentLocalController.list(messageId);
        if (messageAttachments == null) {
            return null;
        }
        for (MessageAttachment messageAttachment : messageAttachments) {
            if (messageAttachment != null && messageAttachment.mimeType != null && !StringUtil.isNullOrEmpty(messageAttachment.storageKey) && messageAttachment.mimeType.toLowerCase().startsWith(SUPPORTED_IMAGE_TYPE)) {
                return messageAttachment.getId();
            }
        }
        return null;
    }

    /**
     * attachmentKey is handed to Glide as the model as it stands, without headers. After a
     * successful load it becomes the view's tag, replacing any earlier tag, and no height is
     * persisted on this path.
     */
    public void loadLocalImageByAttachmentKey(RequestManager requestManager, String attachmentKey, ImageView imageView) {

        requestManager
                .load(attachmentKey)
                .apply(new RequestOptions().transform(new RoundedCorners(30)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (e == null) {
                            Log.e(TAG, "Unknown error!");
                        } else {
                            Log.e(TAG, e.getMessage());
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        imageView.setAdjustViewBounds(true);
                        Point dim = getDim(resource);
                        imageView.setMaxHeight(dim.y);
                        imageView.setTag(attachmentKey);
                        return false;
                    }
                })
                .into(imageView);
    }


    /**
     * messageAttachmentId may be null; then the scaled height is applied to the view but not
     * stored.
     */
    public void loadImageByUrl(RequestManager requestManager, String imageUrl, ImageView imageView, Long messageAttachmentId) {

        requestManager
                .load(addHeaders(context, imageUrl))
                .apply(new RequestOptions().transform(new RoundedCorners(30)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (e == null) {
                            Log.e(TAG, "Unknown error!");
                        } else {
                            Log.e(TAG, e.getMessage());
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        imageView.setAdjustViewBounds(true);
                        Point dim = getDim(resource);
                        imageView.setMaxHeight(dim.y);
                        if (messageAttachmentId != null) {
                            updateAttachmentHeight(messageAttachmentId, dim.y);
                        }
                        return false;
                    }
                })
                .into(imageView);

    }


    /**
     * Width is pinned to getMaxSize and height comes from the stored attachment height, or the max
     * size when the stored value is 0, so the list keeps its layout before Glide delivers the
     * bitmap.
     */
    public ImageView createBlankImageView(long messageAttachmentId, Context context) {
        int maxSize = getMaxSize();

        int messageAttachmentHeight = getAttachmentHeight(messageAttachmentId);
        if (messageAttachmentHeight == 0) {
            messageAttachmentHeight = maxSize;
        }

        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(false);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        imageView.setMinimumWidth(maxSize);
        imageView.setMaxWidth(maxSize);

        imageView.setMinimumHeight(messageAttachmentHeight);
        imageView.setMaxHeight(messageAttachmentHeight);

        // These are LinearLayout params, so the view is meant for a LinearLayout parent such as
        // the one loadAllImageAttachments fills; margins are 10 px above and below.
        ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) marginLayoutParams).gravity = Gravity.CENTER_HORIZONTAL;
        marginLayoutParams.setMargins(0, 10, 0, 10);
        imageView.setLayoutParams(marginLayoutParams);

        return imageView;
    }

    /**
     * Only image attachments are updated, since getImageAttachment returns null for other MIME
     * types; the whole record is written back with save.
     */
    private void updateAttachmentHeight(long messageAttachmentId, int height) {
        MessageAttachment messageAttachment = getImageAttachment(messageAttachmentId);
        if (messageAttachment != null) {
            messageAttachment.height = height;
            Log.d(TAG, "Setting message attachment height for: " + messageAttachmentId + " with Height: " + height);
            MessageAttachmentLocalController messageAttachmentLocalController=getInjectedController(MessageAttachmentLocalController.class,"messageAttachmentLocalController",context);
            if (messageAttachmentLocalController == null) {
                Log.e(TAG, "Can't attach MessageAttachmentLocalController");
                crashlytics.log("==X Can't attach MessageAttachmentLocalController!");
            } else {
                messageAttachmentLocalController.save(messageAttachment);
            }
        } else {
            Log.e(TAG, "Message attachment can't be null");
            crashlytics.log("==X Message attachment can't be null");
        }
    }

    /**
     * Falls back to getMaxSize when the attachment is missing or not an image; a stored height of
     * 0 is returned as is and handled by createBlankImageView.
     */
    public int getAttachmentHeight(long messageAttachmentId) {
        MessageAttachment messageAttachment = getImageAttachment(messageAttachmentId);
        if (messageAttachment != null) {
            return messageAttachment.height;
        } else {
            Log.e(TAG, "Message attachment is null");
            crashlytics.log("==X Message attachment is null");
            return getMaxSize();
        }
    }

    /**
     * Returns null when the controller cannot be injected, when no record exists for attachmentId,
     * or when its MIME type does not start with image/ in any case.
     */
    private MessageAttachment getImageAttachment(long attachmentId) {
        MessageAttachmentLocalController messageAttachmentLocalController=getInjectedController(MessageAttachmentLocalController.class,"messageAttachmentLocalController",context);

        if (messageAttachmentLocalController == null) {
            Log.e(TAG, "Can't attach MessageAttachmentLocalController");
            crashlytics.log("==X Can't attach MessageAttachmentLocalController!");
            return null;
        } else {
            MessageAttachment messageAttachment = messageAttachmentLocalController.get(attachmentId);

            if (messageAttachment == null) {
                Log.e(TAG, "Message attachment is null or empty!");
                crashlytics.log("==X Message attachment is null or empty!");
                return null;
            }

            return messageAttachment.mimeType != null && messageAttachment.mimeType.toLowerCase().startsWith("image/") ? messageAttachment : null;
        }
    }


    /**
     * For each image attachment, adds a placeholder tagged with the attachment and wired to
     * imageClickListener, then starts its load by hosted-content URL. Views are added in
     * attachment order. If the remote fetch fails or finds no images, the layout is left as it
     * was.
     */
    public void loadAllImageAttachments(final long messageId, final LinearLayout linearLayout, final RequestManager glideRequestManager, final View.OnClickListener imageClickListener) {
        CallbackWithImageAttachments callbackWithImageAttachments = new CallbackWithImageAttachments(messageId) {
            @Override
            public void run(List<MessageAttachment> attachments) {
                // Clearing first drops images from an earlier fill; an empty list leaves the
                // layout empty.
                linearLayout.removeAllViews();
                for (int i = 0; i < attachments.size(); i++) {
                    MessageAttachment attachment = attachments.get(i);
                    Log.d(TAG, "Storage Key: " + attachment.storageKey + " Message Id: " + messageId + " Message Attachment Id: " + attachment.getId());
                    ImageView imageView = createBlankImageView(attachment.getId(), context);
                    imageView.setTag(attachment);
                    imageView.setOnClickListener(imageClickListener);
                    linearLayout.addView(imageView);
                    loadImageByUrl(glideRequestManager, getImageUrl(attachment.storageKey), imageView, attachment.getId());
                }
            }
        };

        callbackWithImageAttachments.run();
    }

    /**
     * Two thirds of the screen width after subtracting 36 dp twice. Example: 1080 px wide at
     * density 3 gives (1080 - 3*2*36) / 3 * 2 = 864 / 3 * 2 = 576 px.
     */
    private int getMaxSize() {
        if (maxSize != 0) {
            return maxSize;
        }
        float density = context.getResources().getDisplayMetrics().density;
        maxSize = (int) ((getScreenSize().x - density * 2 * 36) / 3.0f * 2.0f);
        return maxSize;
    }

    private Point getScreenSize() {
        if (screenSize != null) {
            return screenSize;
        }
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenSize = size;
        return screenSize;
    }

    /**
     * Scales the drawable to the bubble width, keeping its aspect ratio. Equal sides give a
     * maxSize square; otherwise the height is multiplied by maxSize / width. For example, a
     * 400x300 image with maxSize 576 gives a ratio of 1.44 and a 576x432 point. Drawables without
     * an intrinsic size report -1 for both and so take the square branch.
     */
    public Point getDim(Drawable drawable) {
        float height = drawable.getIntrinsicHeight();
        float width = drawable.getIntrinsicWidth();
        int estimatedHeight;
        int estimatedWidth;
        int maxSize = getMaxSize();
        if (width == height) {
            return new Point(maxSize, maxSize);
        }
        float ratio = maxSize / width;
        estimatedHeight = (int) (height * ratio);
        estimatedWidth = maxSize;
        return new Point(estimatedWidth, estimatedHeight);
    }

    /**
     * Same scaling as getDim, from the bitmap cached under attachmentKey; returns 0 when nothing is
     * cached.
     */
    public int getHeight(long attachmentKey) {
        Bitmap bitmap = BitmapCacheHelper.getInstance().getBitmapFromMemCache(attachmentKey);
        if(bitmap != null){
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            if (width == height) {
                return getMaxSize();
            }
            float ratio = getMaxSize() / width;
            // Example: a cached 800x600 bitmap with maxSize 576 gives a ratio of 0.72 and a height
            // of 432.
            return (int) (height * ratio);
        }
        return 0;
    }

    // Listeners
    public abstract class CallbackWithImageAttachments implements Runnable {
        /**
         * The message whose attachments run() looks up locally and, if needed, remotely.
         */
        private final long messageId;

        protected CallbackWithImageAttachments(long messageId) {
            this.messageId = messageId;
        }

        /**
         * When the local store has any attachments for the message, the filtered list goes to
         * run(List) synchronously on the calling thread, even if it is empty. Only a null or empty
         * local list starts a remote fetch, so a message with stored non-image attachments is
         * never fetched again.
         */
        @Override
        public void run() {
            final MessageController messageController = getInjectedController(MessageController.class,"messageController",context);
            MessageAttachmentLocalController messageAttachmentLocalController = getInjectedController(MessageAttachmentLocalController.class,"messageAttachmentLocalController",context);
            final String sessionKey = SessionSaver.getInstance(context).getSessionKey();
            // Without the local controller, the abstract run is never called.
            if (messageAttachmentLocalController == null) {
                Log.e(TAG, "Can't attach MessageAttachmentLocalController");
                crashlytics.log("==X Can't attach MessageAttachmentLocalController!");
                return;
            }
            List<MessageAttachment> requestedAttachments = messageAttachmentLocalController.list(messageId);
            if (requestedAttachments != null && !requestedAttachments.isEmpty()) {
                List<MessageAttachment> imageAttachments = new ArrayList<>();
                for (MessageAttachment attachment : requestedAttachments) {
                    if (isValidImageAttachment(attachment.mimeType, attachment.storageKey)) {
                        imageAttachments.add(attachment);
                    }
                }
                run(imageAttachments);
            } else {
            startDownloadAttachmentThread(messageController, sessionKey);
            }
        }

        /**
         * The thread fetches attachments, keeps valid images, converts them to local DTOs and
         * saves them before posting to the main looper, so on this path run(List) runs on the main
         * thread. A failed fetch, a null result or no valid images ends the thread without a
         * callback.
         */
        public void startDownloadAttachmentThread(final MessageController messageController, final String sessionKey) {
            Thread th = new Thread(new Runnable() {
                public void run() {
                    List<com.valdetec.webclient2.dto.MessageAttachment >messageAttachments;
                    try {
                        messageAttachments = messageController.getMessageAttachments(context, sessionKey, messageId);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        crashlytics.recordException(e);
                        return;
                    }
                    if (messageAttachments == null) {

                        Log.e(TAG, "Message attachments is null");
                        return;
                    }
                    final List<MessageAttachment> imageAttachmentsWithStorageKey = new ArrayList<>();
                    for (com.valdetec.webclient2.dto.MessageAttachment attachment : messageAttachments) {
                        if (isValidImageAttachment(attachment.getMimeType(), attachment.getStorageKey())) {
                            imageAttachmentsWithStorageKey.add(DtoConversionUtilities.convertMessageAttachment(attachment));
                        }
                    }
                    if(imageAttachmentsWithStorageKey.isEmpty()){
                        Log.e(TAG, "There is no image attachment with storage key");
                        return;
                    }
                    saveAttachmentsToLocalDb(imageAttachmentsWithStorageKey);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            CallbackWithImageAttachments.this.run(imageAttachmentsWithStorageKey);
                        }
                    });
                }
            });

            th.start();
        }

        /**
         * True for a MIME type starting with image/ in any case together with a non-empty storage
         * key.
         */
        private boolean isValidImageAttachment(String mimeType, String storageKey) {
            return mimeType != null && mimeType.toLowerCase().startsWith(SUPPORTED_IMAGE_TYPE) && !StringUtil.isNullOrEmpty(storageKey);

        }

        /**
         * Receives only attachments that passed isValidImageAttachment.
         */
        public abstract void run(List<MessageAttachment> imageAttachments);
    }

    /**
     * Resolves one hosted-content URL for a message and hands it to run(String). This happens
     * synchronously when attachments are stored, otherwise after a background fetch posted back to
     * the main looper.
     */
    public abstract class CallbackWithImageUrl implements Runnable {
        private final long messageId;

        protected CallbackWithImageUrl(long messageId) {
            this.messageId = messageId;
        }

        @Override
        public void run() {
            final MessageController messageController = getInjectedController(MessageController.class,"messageController",context);
            MessageAttachmentLocalController messageAttachmentLocalController = getInjectedController(MessageAttachmentLocalController.class,"messageAttachmentLocalController",context);
            final String sessionKey = SessionSaver.getInstance(context).getSessionKey();

            List<MessageAttachment> messageAttachments = messageAttachmentLocalController.list(messageId);
            MessageAttachment newFormatAttachment = null;
            // A null or empty local list starts the remote path; nothing is delivered if that
            // fetch fails or yields no usable image.
            if(messageAttachments == null || messageAttachments.isEmpty()){
                final List<MessageAttachment> attachmentsJustLoadedStorageKey = new ArrayList<>();
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        List<com.valdetec.webclient2.dto.MessageAttachment> messageAttachments;
                        try {
                            messageAttachments = messageController.getMessageAttachments(context, sessionKey, messageId);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            crashlytics.recordException(e);
                            return;
                        }
                        if (messageAttachments == null) {
                            Log.e(TAG, "Message attachments is null");
                            return;
                        }


                        Log.d(TAG, messageAttachments.toString());

                        com.valdetec.webclient2.dto.MessageAttachment justLoadedAttachment = null;

                        // Takes the first image by MIME type only; its storage key is checked
                        // after conversion, so a first image without a key ends the fetch even if
                        // a later image has one.
                        for (com.valdetec.webclient2.dto.MessageAttachment loadedAttachment : messageAttachments) {
                            if (loadedAttachment.getMimeType() != null && loadedAttachment.getMimeType().toLowerCase().startsWith(SUPPORTED_IMAGE_TYPE)){
                                justLoadedAttachment = loadedAttachment;
                                break;
                            }
                        }

                        if (justLoadedAttachment == null) {
                            Log.e(TAG, "There is no image attachment");
                            return;
                        }
                        attachmentsJustLoadedStorageKey.add(DtoConversionUtilities.convertMessageAttachment(justLoadedAttachment));
                        if (attachmentsJustLoadedStorageKey.get(0) == null || attachmentsJustLoadedStorageKey.get(0).storageKey == null || attachmentsJustLoadedStorageKey.get(0).storageKey.isEmpty()) {
                            Log.e(TAG, "Can't gather attachment's storageKey through messageController!");
                            return;
                        }
                        saveAttachmentsToLocalDb(attachmentsJustLoadedStorageKey);
                        // The URL is built on the background thread, and only the string crosses
                        // to the main thread.
                        String imageUrl = getImageUrl(attachmentsJustLoadedStorageKey.get(0).storageKey);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                CallbackWithImageUrl.this.run(imageUrl);
                            }
                        });



                    }
                });
                th.start();
            }
            else{

                // Skips null or incomplete records and stops at the first stored attachment with
                // an image/ MIME type.
                for (MessageAttachment messageAttachment : messageAttachments) {
                    if (messageAttachment == null || messageAttachment.mimeType == null || messageAttachment.storageKey == null || messageAttachment.storageKey.isEmpty()) {
                        continue;
                    }
                    if (messageAttachment.mimeType.toLowerCase().startsWith(SUPPORTED_IMAGE_TYPE)) {
                        newFormatAttachment = messageAttachment;
                        break;
                    }
                }
                String imageUrl;
                // With no such attachment, the first stored attachment's storage key is used
                // whatever its type, so a URL is still produced and passed on.
                if (newFormatAttachment == null) {
                    Log.e(TAG, "Cant get normal attachment key!!!");
                    imageUrl = getImageUrl(messageAttachments.get(0).storageKey);
                } else {
                    imageUrl = getImageUrl(newFormatAttachment.storageKey);
                }


                // Called directly, so on this path the load starts on the caller's thread before
                // run() returns.
                run(imageUrl);
            }



        }

        public abstract void run(String imageUrl);
    }

}
