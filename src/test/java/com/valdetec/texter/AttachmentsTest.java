/*
 * Drives the conversation screen end to end against TestHost's server to check picture
 * attachments: picks from gallery and camera, a preview removed before a retried send, the
 * full-screen viewer's zoom, share and save, and a picture shared in from another app. Each test
 * starts a fresh TestHost in setUp and stops it in tearDown. No real app answers the outgoing
 * intents; the tests read them from host.outside and feed results back with receiveResult. Every
 * picture is a small one-colour JPEG from writeJpeg, so the bytes the server stores can be decoded
 * and their colour checked.
 */
package com.valdetec.texter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.activities.main.v2.AttachmentsActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.skin.ZoomableImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void photosFromGalleryAndCameraAreUploadedAndSentWithTheirKeys() throws Exception {
        MessagesActivity screen = openConversation();
        // Both storage permissions are granted before the first pick.
        shadowOf(host.app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);

        // From the gallery: the picker hands back the photo the user chose.
        chooseAttachOption(screen, 1);
        // The photo is written into the app's cache folder and returned as a file Uri, the form a
        // gallery pick's result takes here.
        File photo = new File(host.app.getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            writeJpeg(out);
        }
        // receiveResult pairs this result with the ACTION_PICK intent the screen sent, so the
        // screen's own result handling runs.
        shadowOf(screen).receiveResult(outgoing(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.idle();
        LinearLayout previews = screen.findViewById(R.id.attachments_list);
        // A single attached picture is enough to make the preview strip visible.
        assertEquals(View.VISIBLE, previews.getVisibility());

        // A second pick that the user cancels keeps the photo already attached, and shows it.
        chooseAttachOption(screen, 1);
        // A cancelled pick comes back with RESULT_CANCELED and no data intent.
        shadowOf(screen).receiveResult(outgoing(Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals(View.VISIBLE, previews.getVisibility());
        // Still exactly one preview: the cancel neither dropped the earlier photo nor added an
        // empty one.
        assertEquals(1, previews.getChildCount());

        // A text over the limit stays unsendable when a photo is added to it.
        EditText editor = screen.findViewById(R.id.item_composer_editor);
        // The 2000 characters stay in the editor through the camera step below, where the send
        // button is checked.
        editor.setText("x".repeat(2000));
        host.idle();
        // From the camera: it writes the photo where the app asked and answers OK.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, captures);
        chooseAttachOption(screen, 0);
        Intent capture = outgoing(MediaStore.ACTION_IMAGE_CAPTURE);
        // The screen asks the camera to write into a content Uri rather than a file Uri.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Written through the descriptor the provider opens; closing the ParcelFileDescriptor itself
        // needs java.io opened to Robolectric, which the test JVM doesn't do.
        ParcelFileDescriptor descriptor = host.app.getContentResolver().openFileDescriptor(output, "w");
        // Plays the camera's part by writing the JPEG through the descriptor of the Uri the app
        // supplied.
        try (OutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            writeJpeg(out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        host.idle();
        // Checked right after the camera result and before the text is shortened.
        assertFalse(screen.findViewById(R.id.item_composer_send).isEnabled());

        // A short text makes the message sendable again.
        editor.setText("Here are the photos");
        screen.findViewById(R.id.item_composer_send).performClick();
        // One message goes out per photo.
        host.waitFor("messages with attachments", () -> host.server.attachmentKeys(2001).size() == 2);
        for (String key : host.server.attachmentKeys(2001)) {
            Map.Entry<String, byte[]> content = host.server.hostedContent(key);
            // Each key resolves on the server to JPEG content that decodes to a bitmap, so the
            // upload carried real image bytes.
            assertEquals("image/jpeg", content.getKey());
            assertNotNull(BitmapFactory.decodeByteArray(content.getValue(), 0, content.getValue().length));
        }
    }

    @Test
    public void aPhotoRemovedFromThePreviewIsNotTheOneSentOnRetry() throws Exception {
        MessagesActivity screen = openConversation();
        shadowOf(host.app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Red goes in first and blue after a 5 ms pause, which keeps their timestamps apart so
        // blue is the newer of the two.
        pickFromGallery(screen, "red.jpg", Color.RED);
        Thread.sleep(5);
        pickFromGallery(screen, "blue.jpg", Color.BLUE);
        LinearLayout previews = screen.findViewById(R.id.attachments_list);
        // Newest first: the red photo is the second preview.
        previews.getChildAt(1).findViewById(R.id.item_attachment_cancel).performClick();
        host.idle();
        assertEquals(1, previews.getChildCount());

        // With sends refused, the message fails and a retry button appears; sends are allowed
        // again before retry is clicked.
        host.server.refuseSends(true);
        ((EditText) screen.findViewById(R.id.item_composer_editor)).setText("The blue one");
        screen.findViewById(R.id.item_composer_send).performClick();
        View list = screen.findViewById(R.id.main_messages_list);
        // shown finds only visible views, so a retry button hidden inside a row does not count.
        host.waitFor("retry offered", () -> shown(list, R.id.item_message_retry_button) != null);
        host.server.refuseSends(false);
        shown(list, R.id.item_message_retry_button).performClick();
        host.waitFor("sent on retry", () -> host.server.attachmentKeys(2001).size() == 1);
        // The single key sent on retry is decoded and the pixel at (5,5) read; blue outweighing
        // red shows the retry sent the kept photo, not the removed one.
        byte[] sent = host.server.hostedContent(host.server.attachmentKeys(2001).get(0)).getValue();
        int pixel = BitmapFactory.decodeByteArray(sent, 0, sent.length).getPixel(5, 5);
        assertTrue(Color.blue(pixel) > Color.red(pixel));
    }

    @Test
    public void imageAttachmentOpensFullScreenToZoomShareAndSave() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        writeJpeg(jpeg);
        // The server delivers an inbound message carrying a JPEG before the conversation opens.
        host.server.deliverInbound(2001, "+12065550142", "Look at this", "image/jpeg", jpeg.toByteArray());
        MessagesActivity conversation = openConversation();
        shadowOf(host.app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Registers MediaStoreStandIn under MediaStore's authority, so the save below inserts into
        // it.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);

        View list = conversation.findViewById(R.id.main_messages_list);
        // attachmentView finds only an ImageView tagged with a MessageAttachment, so the wait ends
        // once the picture row is on screen.
        host.waitFor("picture in the conversation", () -> attachmentView(list) != null);
        attachmentView(list).performClick();
        AttachmentsActivity screen = host.waitForScreen(AttachmentsActivity.class);
        ZoomableImageView image = screen.findViewById(R.id.imageview_attachment_fragment);
        host.waitFor("picture loaded", () -> image.getDrawable() != null
                && screen.findViewById(R.id.progress_bar_attachment).getVisibility() != View.VISIBLE);
        // A single attachment gives the title "1 of 1".
        assertEquals("1 of 1", ((TextView) screen.findViewById(R.id.textview_title_attachments_activity)).getText().toString());

        // Zoom: a double tap on the picture.
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the view's centre, each lasting 50 ms, form the double tap; a
        // scale above 1 shows the zoom took effect.
        tap(image, t);
        tap(image, t + 100);
        assertTrue(image.getScale() > 1.0f);

        // Share: a chooser for a JPEG the app's FileProvider serves.
        screen.findViewById(R.id.share_button_attachments_activity).performClick();
        host.idle();
        // Sharing goes through a chooser, and the actual send intent is its EXTRA_INTENT.
        Intent share = outgoing(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri carries the app's FileProvider authority, the package name followed by
        // .com.valdetec.texter.provider, and reading it gives a non-empty file.
        assertEquals(host.app.getPackageName() + ".com.valdetec.texter.provider", stream.getAuthority());
        assertTrue(host.app.getContentResolver().openFileDescriptor(stream, "r").getStatSize() > 0);

        // Save: a new picture in the MediaStore.
        screen.findViewById(R.id.save_button_attachments_activity).performClick();
        host.idle();
        // The toast text doubles as the failure message, so a wrong toast is visible if this
        // fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Image saved to"));
        // saved holds the bytes the app wrote into the row MediaStoreStandIn created; decoding
        // them checks that a real image was stored.
        byte[] saved = MediaStoreStandIn.saved.toByteArray();
        assertNotNull(BitmapFactory.decodeByteArray(saved, 0, saved.length));
    }

    @Test
    public void imageSharedFromAnotherAppOpensTheComposerWithIt() throws Exception {
        // The test signs in first, and the share intent then starts MessagesActivity directly.
        host.signIn();
        Uri shared = Uri.parse("content://com.example.gallery/photos/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        writeJpeg(jpeg);
        // The shadow resolver serves the other app's content Uri from an in-memory JPEG.
        shadowOf(host.app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(jpeg.toByteArray()));

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        MessagesActivity screen = (MessagesActivity) host.start(send);
        LinearLayout previews = screen.findViewById(R.id.attachments_list);
        assertEquals(View.VISIBLE, previews.getVisibility());
        assertEquals(1, previews.getChildCount());
        // The preview's ImageView has a drawable, so the shared image was actually read, not only
        // listed.
        assertNotNull(((ImageView) previews.getChildAt(0).findViewById(R.id.item_attachment_preview)).getDrawable());
    }

    /**
     * Signs in, waits for the conversation list to fill, opens its first row and returns the
     * conversation screen; three of the four tests start here.
     */
    private MessagesActivity openConversation() {
        host.signIn();
        RecyclerView list = host.top().findViewById(R.id.conversations_recycler_view);
        host.waitFor("conversations", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        return host.waitForScreen(MessagesActivity.class);
    }

    /**
     * Opens the attach dialog and clicks item which; as the intents they check show, the tests use
     * 1 for the gallery and 0 for the camera.
     */
    private void chooseAttachOption(Activity screen, int which) {
        screen.findViewById(R.id.item_composer_attach).performClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("attachment dialog", dialog);
        shadowOf(dialog).clickOnItem(which);
        host.idle();
    }

    /**
     * Writes a one-colour photo under name and hands it back as a gallery pick, the same path the
     * first test takes by hand.
     */
    private void pickFromGallery(Activity screen, String name, int color) throws IOException {
        chooseAttachOption(screen, 1);
        File photo = new File(host.app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(photo)) {
            writeJpeg(out, color);
        }
        shadowOf(screen).receiveResult(outgoing(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.idle();
    }

    /** The first view with the id that is on screen. */
    private static View shown(View v, int id) {
        // An invisible view hides its whole subtree, so the search stops at it.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The newest intent the app sent to another app with the given action. */
    private Intent outgoing(String action) {
        // Scans from the end, so the newest intent wins when an action was sent more than once, as
        // happens with two gallery picks.
        for (int i = host.outside.size() - 1; i >= 0; i--) {
            if (action.equals(host.outside.get(i).getAction())) {
                return host.outside.get(i);
            }
        }
        // Throwing AssertionError turns a missing intent into a test failure that names the
        // action.
        throw new AssertionError("no " + action + " intent sent");
    }

    /** The ImageView of a picture attachment in the conversation, once it is shown. */
    private static View attachmentView(View v) {
        // A picture's view is recognised by its tag being a MessageAttachment.
        if (v instanceof ImageView && v.getTag() instanceof MessageAttachment) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = attachmentView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sends a down event and, 50 ms later, an up event at the view's centre; two calls close
     * together make a double tap.
     */
    private static void tap(View view, long downTime) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's MediaStore as far as saving a picture goes: it keeps the bytes written to a new row. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read the bytes through the class after the app's save; each
         * insert replaces the buffer.
         */
        static ByteArrayOutputStream saved;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert returns row 1 under the given Uri and routes that row's output stream
            // to a new buffer, so the app's write lands in saved.
            Uri row = ContentUris.withAppendedId(uri, 1);
            saved = new ByteArrayOutputStream();
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, saved);
            return row;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as successfully created.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void writeJpeg(OutputStream out) throws IOException {
        // Red is the default colour.
        writeJpeg(out, Color.RED);
    }

    private static void writeJpeg(OutputStream out, int color) throws IOException {
        // A 40 by 30 bitmap filled with one colour and compressed at quality 90, so any pixel,
        // such as (5,5), carries that colour up to JPEG loss.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
}
