/*
 * Shows message image attachments full screen in a swipeable pager and lets the user share or save
 * the image on the visible page. onCreate turns the intent extras into one of three sources: a
 * single attachment key, a list of message attachment ids, or a list of scheduled message ids. The
 * pager adapter and the title both check the key first, then the id list, then the scheduled list.
 * currentIndex follows the pager and is used to look up the live fragment whose image is shared or
 * saved. Both actions need write permission; if it is missing, a request is made and
 * onRequestPermissionsResult reruns the same action once it is granted.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.fragments.AttachmentFragment;
import com.valdetec.texter.skin.CustomViewPager;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.ValdetecTexterUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/*
 Full screen image view for v2. Displays images as a swipe pager
 */
public class AttachmentsActivity extends AbstractRoboFragmentActivity {
    /**
     * Intent extra keys read in onCreate. The key, current id and id-list extras arrive encrypted
     * and are decrypted through Cryptographer; the scheduled list and task id are plain strings.
     */
    public static final String CURRENT_ATTACHMENT_KEY = "current_attachment_key";
    public static final String CURRENT_ATTACHMENT_ID = "current_attachment_id";
    public static final String IDS_OF_MESSAGE_ATTACHMENTS = "ids_of_message_attachments";
    public static final String IDS_OF_SCHEDULED_MESSAGE_WITH_ATTACHMENTS = "ids_of_scheduled_message";
    /**
     * Not read from the intent; only used as the saved-state key for currentIndex.
     */
    public static final String CURRENT_ID = "current_id";
    public static final String CURRENT_TASK_ID = "current_task_id";

    /**
     * Saved-state key for whether the toolbar was visible.
     */
    private static final String TOOLBAR_STATE = "toolbar_state";
    private static final String TAG = AttachmentsActivity.class.getSimpleName();

    /**
     * Request codes tell onRequestPermissionsResult which action to rerun after the user grants
     * permission.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SAVING = 10;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SHARING = 11;

    private CustomViewPager viewPager;
    private RelativeLayout toolBarLayout;
    private TextView textViewTitle;
    private ImageView imageViewShare;
    private ImageView imageViewSave;
    private ScreenSlidePagerAdapter pagerAdapter;

    /**
     * Starts empty so the length checks below work when no id extra is passed. Length zero means
     * the activity is in scheduled-message or single-key mode.
     */
    long[] messagesAttachmentIds = new long[0];
    private List<String> scheduledMessageWithAttachment = new ArrayList<>();
    /**
     * Pager position. It indexes messagesAttachmentIds and the adapter's registry of live
     * fragments.
     */
    private int currentIndex;
    /**
     * When non-null, the adapter and title treat the screen as a single image, whatever the lists
     * hold.
     */
    private String currentAttachmentKey;
    /**
     * Position in scheduledMessageWithAttachment; drives the title in scheduled mode.
     */
    private int currentScheduledMessageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_attachments_view);

        viewPager = (CustomViewPager) findViewById(R.id.attachments_viewpager);
        toolBarLayout = (RelativeLayout) findViewById(R.id.tool_bar_attachments_activity);
        textViewTitle = (TextView) findViewById(R.id.textview_title_attachments_activity);
        imageViewShare = (ImageView) findViewById(R.id.share_button_attachments_activity);
        imageViewSave = (ImageView) findViewById(R.id.save_button_attachments_activity);

        if (getIntent().getStringExtra(IDS_OF_MESSAGE_ATTACHMENTS) != null) {
            messagesAttachmentIds = Cryptographer.getInstance().decryptLongArray(getIntent().getStringExtra(IDS_OF_MESSAGE_ATTACHMENTS));
        }

        // Linear search for the opened attachment. For ids [7, 12, 30] and current id 12,
        // currentIndex becomes 1. If the id is not found, currentIndex stays 0 and the pager opens
        // on the first page.
        if (getIntent().getStringExtra(CURRENT_ATTACHMENT_ID) != null) {
            long currentAttachementId = Cryptographer.getInstance().decryptLong(getIntent().getStringExtra(CURRENT_ATTACHMENT_ID));
            for (int i = 0; i < messagesAttachmentIds.length; i++) {
                if (messagesAttachmentIds[i] == currentAttachementId) {
                    currentIndex = i;
                    break;
                }
            }
            // Logs the starting position and total count for the message-attachment case.
            firebaseAnalyticsLogEvent(TAG, "Attachments__View", AnalyticsHelper.createBundleAttachmentsView(currentIndex, messagesAttachmentIds.length));
        }
        currentAttachmentKey = Cryptographer.getInstance().decrypt(getIntent().getStringExtra(CURRENT_ATTACHMENT_KEY));

        ArrayList<String> scheduledMessagesIds = getIntent().getStringArrayListExtra(IDS_OF_SCHEDULED_MESSAGE_WITH_ATTACHMENTS);
        if (scheduledMessagesIds != null)
            scheduledMessageWithAttachment.addAll(scheduledMessagesIds);

        String currentScheduledMessageId = getIntent().getStringExtra(CURRENT_TASK_ID);
        if (currentScheduledMessageId != null) {
            // Pager pages map one to one onto this list in scheduled mode, so its index is also
            // the starting page.
            currentScheduledMessageIndex = scheduledMessageWithAttachment.indexOf(currentScheduledMessageId);
            firebaseAnalyticsLogEvent(TAG, "Attachments__View", AnalyticsHelper.createBundleAttachmentsView(currentScheduledMessageIndex, scheduledMessageWithAttachment.size()));
        }

        // Without message ids the pager shows the scheduled list, so the start page must come from
        // the scheduled index.
        if (messagesAttachmentIds.length == 0) {
            currentIndex = currentScheduledMessageIndex;
        }

        // Called before the pager is wired so the title is right for the first page.
        updateTitle();
        toolBarLayout.setClickable(true);

        ImageView backButton = (ImageView)findViewById(R.id.attachment_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalyticsLogEvent(TAG, "Attachments__Back_Tap");
                onBackPressed();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // The adapter must be set before setCurrentItem, or there are no pages to move to.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Compares against the old currentIndex, so this must run before currentIndex is
                // overwritten below. Moving to a lower position logs Swipe_Left.
                firebaseAnalyticsLogEvent(TAG, currentIndex > position ? "Attachments__Swipe_Left":"Attachments__Swipe_Right");

                // currentIndex always follows the pager. In scheduled mode the scheduled index is
                // updated as well.
                currentIndex = position;
                if (messagesAttachmentIds.length == 0) {
                    currentScheduledMessageIndex = position;
                }

                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });

        imageViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the anonymous listener, which holds a reference to this activity.
        viewPager.clearOnPageChangeListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the already decrypted ids, so a restore does not depend on decrypting the intent
        // again.
        outState.putLongArray(IDS_OF_MESSAGE_ATTACHMENTS, messagesAttachmentIds);
        outState.putInt(CURRENT_ID, currentIndex);
        outState.putBoolean(TOOLBAR_STATE, getToolbarState());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so these values replace what onCreate
        // derived from the intent. Without the ids the pages cannot be rebuilt, so the activity
        // closes.
        messagesAttachmentIds = savedInstanceState.getLongArray(IDS_OF_MESSAGE_ATTACHMENTS);
        if (messagesAttachmentIds == null) {
            Log.e(TAG, "Can't load ids of images!");
            finish();
            return;
        }
        // Only currentIndex is restored; currentScheduledMessageIndex is still the value onCreate
        // computed from the intent.
        currentIndex = savedInstanceState.getInt(CURRENT_ID);
        // Reapplies both the toolbar visibility and the matching pager background.
        updateToolbar(savedInstanceState.getBoolean(TOOLBAR_STATE));
        updateTitle();
    }

    /**
     * Same precedence as the adapter. In id mode with currentIndex 2 and five ids, this calls
     * getString(R.string.n_of_n, 3, 5). Single-key mode always passes 1 and 1.
     */
    private void updateTitle() {
        if (currentAttachmentKey != null) {
            textViewTitle.setText(getString(R.string.n_of_n, 1, 1));
        } else if (messagesAttachmentIds.length > 0) {
            textViewTitle.setText(getString(R.string.n_of_n, currentIndex + 1, messagesAttachmentIds.length));
        } else {
            textViewTitle.setText(getString(R.string.n_of_n, currentScheduledMessageIndex + 1, scheduledMessageWithAttachment.size()));
        }
    }

    /**
     * A visible toolbar pairs with a white pager background and a hidden one with black.
     * getToolbarState reads only the toolbar, so both must change together.
     */
    public void updateToolbar(boolean visible) {
        if (visible) {
            toolBarLayout.setVisibility(View.VISIBLE);
            viewPager.setBackgroundColor(Color.WHITE);
        } else {
            toolBarLayout.setVisibility(View.INVISIBLE);
            viewPager.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Read by onSaveInstanceState so the visibility survives recreation.
     */
    public boolean getToolbarState() {
        return toolBarLayout.getVisibility() == View.VISIBLE;
    }

    public void enableSwipe(boolean enable) {
        viewPager.setSwipeEnabled(enable);
    }

    /**
     * Order matters. Nothing happens while the page is still loading. If permission has to be
     * requested, the method returns and is called again from onRequestPermissionsResult after a
     * grant. Then the current image is written to a temporary JPEG and offered through a chooser.
     */
    private void shareImage() {
        firebaseAnalyticsLogEvent(TAG, "Attachments__Share_Tap");
        if (isPictureLoading()) {
            return;
        }

        // True means a permission request was just issued and the action must wait for the
        // callback.
        if (checkPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SHARING)) {
            return;
        }

        // Share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        File tempJpegFile = null;
        try {
            tempJpegFile = ValdetecTexterUtil.createTempJpegFile(this);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return;
        }
        // Nothing is shared when the image could not be written.
        if (saveTempImage(tempJpegFile) == null) {
            return;
        }
        // FileProvider only resolves this authority if a provider with the same authority is
        // declared for the app. The chooser receives a content Uri rather than a raw file path.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".com.valdetec.texter.provider", tempJpegFile));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    /**
     * Follows the same loading and permission gates as shareImage. It builds a target path from
     * the current source and stores the image through MediaStore under that path's file name.
     */
    private void saveImage() {
        firebaseAnalyticsLogEvent(TAG, "Attachments__Save_Tap");
        if (isPictureLoading()) {
            return;
        }

        if (checkPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SAVING)) {
            return;
        }

        // Example in id mode with id 42: the path becomes the public Pictures directory plus
        // "/IMG_42.JPEG". In single-key mode it is replaced by just the last path segment of the
        // key, with no directory. If no source applies, it stays ".../IMG_".
        String fullPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator
                + "IMG_";

        if (messagesAttachmentIds.length > 0) {
            fullPath += messagesAttachmentIds[currentIndex] + ".JPEG";
        } else if (scheduledMessageWithAttachment.size() > 0) {
            fullPath += scheduledMessageWithAttachment.get(currentScheduledMessageIndex) + ".JPEG";
        } else if (currentAttachmentKey != null) {
            fullPath = new File(currentAttachmentKey).getName();
        }
        // The file name serves as the MediaStore display name. The full string is the toast text
        // and the path given to the media scanner when a file exists there.
        Uri ret = saveCurrentImage(new File(fullPath).getName());
        if (ret == null) {
            Toast.makeText(AttachmentsActivity.this,
                    "Error saving to " + fullPath, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AttachmentsActivity.this,
                    "Image saved to " + fullPath, Toast.LENGTH_SHORT).show();
            // The MediaStore record does not depend on this file. The scan runs only when a file
            // is actually present at fullPath.
            if (new File(fullPath).exists()) {
                MediaScannerConnection.scanFile(this,
                        new String[]{fullPath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i(TAG, "Image added to the media content provider.");
                            }
                        });
            }
        }
    }

    /**
     * A page with no registered fragment counts as loading. This keeps share and save from casting
     * and dereferencing a missing fragment.
     */
    private boolean isPictureLoading() {
        AttachmentFragment fragment = (AttachmentFragment) pagerAdapter.getFragment(currentIndex);
        if (fragment == null) {
            return true;
        }
        return fragment.isSpinnerDisplaying();
    }

    /**
     * Compresses the current page's image as JPEG at quality 100 into memory, then writes the
     * bytes to target. Returns the file Uri, or null if the target or image is missing or the
     * write throws.
     */
    private Uri saveTempImage(File target) {
        if (target == null) {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Assumes the fragment is registered; callers check isPictureLoading first.
        BitmapDrawable drawable = ((AttachmentFragment) pagerAdapter.getFragment(currentIndex)).getImage();
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getBitmap());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        try {
            if (!target.exists()) {
                target.createNewFile();
            }
            try (FileOutputStream fo = new FileOutputStream(target)) {
                fo.write(bytes.toByteArray());
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
        return Uri.fromFile(target);
    }

    /**
     * Rejects a null or empty display name and a page without an image. Otherwise it delegates to
     * saveBitmap and turns its IOException into a logged null.
     */
    private Uri saveCurrentImage(String displayName) {
        if (displayName == null
                || displayName.isEmpty()) {
            return null;
        }

        BitmapDrawable drawable = ((AttachmentFragment) pagerAdapter.getFragment(currentIndex)).getImage();
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getBitmap());
        try {
            return saveBitmap(getApplicationContext(), bitmap, Bitmap.CompressFormat.JPEG, "image/jpeg", displayName);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Inserts a row with the display name and MIME type into the external images collection, then
     * compresses the bitmap into that row's output stream at quality 100. Any failure deletes the
     * inserted row and rethrows. The stream is closed in the finally block on every path, and the
     * new content Uri is returned on success.
     */
    @SuppressWarnings("ConstantConditions")
    private Uri saveBitmap(@NonNull final Context context, @NonNull final Bitmap bitmap,
                                   @NonNull final Bitmap.CompressFormat format, @NonNull final String mimeType,
                                   @NonNull final String displayName) throws IOException {

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        final ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;
        Uri uri = null;

        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = resolver.insert(contentUri, values);

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(uri);

            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            // compress reports failure through its return value, not an exception, so it is turned
            // into one here to reach the cleanup.
            if (bitmap.compress(format, 100, stream) == false) {
                throw new IOException("Failed to save bitmap.");
            }
        } catch (IOException e) {
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return uri;
    }

    /**
     * Returns true when write permission is not yet granted and a request for both write and read
     * has been made. The caller must stop and wait for onRequestPermissionsResult.
     */
    private boolean checkPermission(int request) {
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request);
            return true;
        }
        return false;
    }

    /**
     * Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE, the first
     * permission requested. On a grant the original action runs again, and its own permission
     * check now passes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.permission_data_storage_allowed, Toast.LENGTH_SHORT).show();
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SAVING: {
                    saveImage();
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SHARING: {
                    shareImage();
                    break;
                }
                default: {
                    Log.e(TAG, "Undefined request permission!");
                }
            }
        } else {
            Toast.makeText(this, R.string.permission_data_storage_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only pages near the visible one alive. registeredFragments
     * tracks those live fragments by position so the activity can reach the one on screen.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager mFragmentManager;
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        /**
         * Uses the same precedence as getCount and updateTitle. Single-key mode builds one page
         * from the key, id mode builds a page per attachment id, and scheduled mode builds a page
         * per scheduled message id.
         */
        @Override
        public Fragment getItem(int position) {
            if (currentAttachmentKey != null) {
                return AttachmentFragment.newInstance(null, currentAttachmentKey);
            } else  if (messagesAttachmentIds.length > 0) {
                return AttachmentFragment.newInstance(messagesAttachmentIds[position]);
            } else {
                return AttachmentFragment.newInstance(scheduledMessageWithAttachment.get(position), null);
            }
        }

        /**
         * Must agree with getItem, or the pager would ask for positions the chosen source cannot
         * supply.
         */
        @Override
        public int getCount() {
            if (currentAttachmentKey != null) {
                return 1;
            } else if (messagesAttachmentIds.length > 0) {
                return messagesAttachmentIds.length;
            } else {
                return scheduledMessageWithAttachment.size();
            }
        }

        /**
         * Records every fragment the superclass returns, including ones it restores from saved
         * state, so getFragment works after recreation.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                registeredFragments.put(position, (Fragment) obj);
            }
            return obj;
        }

        /**
         * Removing the entry before destruction keeps getFragment from returning a fragment that
         * is being torn down.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        Fragment getFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * position is the page's offset from the center: -1 is fully left, 0 centered and 1 fully
     * right. Pages outside that range are hidden; pages inside it shrink and fade as they move
     * away from the center.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages more than one width away are fully transparent so they never show during a
            // swipe.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example at position 0.1: scaleFactor = max(0.85, 0.9) = 0.9. Each margin is 5%
                // of the matching dimension, and because position is positive the page shifts left
                // by horzMargin minus half of vertMargin.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // From position 0.15 outward, the scale stays at MIN_SCALE.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
