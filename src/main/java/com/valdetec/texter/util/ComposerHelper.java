/*
 * Prepares composer content: the compliance banner with its tappable agreement link, template
 * insertion at the cursor, and image attachments that are decoded, rotated and shrunk before
 * sending. getCompressedBitmapByUri yields a bitmap that getImageUri then scales and recompresses
 * on disk. Failures are logged to Crashlytics, and the best uri reached so far is returned.
 */
package com.valdetec.texter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.DialogFactory;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.util.Toaster;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class ComposerHelper {
    private static SpannableStringBuilder getSpannableStringBuilder(Context context) {
        // The span tints the link with the paint's link color and drops the underline. A tap shows
        // the compliance message from CapabilityManager, or the built-in agreement text when that
        // message is blank.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
                textPaint.setColor(textPaint.linkColor);
                textPaint.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                String complianceMessage = CapabilityManager.getComplianceMessage(context);
                DialogFactory.generateOneButtonAlertDialog(context,
                        !StringUtils.isNotBlank(complianceMessage) ? context.getString(R.string.compliance_agreement_text) : complianceMessage,
                        context.getString(R.string.compliance_agreement_header),
                        true,
                        R.style.FarmersDialogTheme, true).show();
            }
        };

        // Both strings come from HTML resources. The first gets the plain banner color across its
        // whole length, the second gets both the click span and the link color, and the two are
        // joined with one space.
        SpannableString tappingText = new SpannableString(Html.fromHtml(context.getString(R.string.by_tapping_agree_and_send)));
        SpannableString bannerText = new SpannableString(Html.fromHtml(context.getString(R.string.compliance_agreement_banner)));
        tappingText.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.farmers_banner_text_color)),
                0,
                tappingText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        bannerText.setSpan(clickableSpan, 0, bannerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bannerText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.farmers_banner_link_color)), 0, bannerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(tappingText);
        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(bannerText);
        return spannableStringBuilder;
    }

    public static void setupComplianceAgreementBanner(Context context, TextView banner) {
        banner.setText(getSpannableStringBuilder(context));
        // LinkMovementMethod routes taps to the span, and the view itself is then marked neither
        // clickable nor long-clickable.
        banner.setMovementMethod(LinkMovementMethod.getInstance());
        banner.setClickable(false);
        banner.setLongClickable(false);
    }

    public static void processTemplate(String template, EditText editText) {
        // The template goes in at the start of the selection without replacing any selected text,
        // and the cursor lands right after it, so inserting "Hi" at 5 moves the cursor to 7.
        int startIndex = editText.getSelectionStart();
        editText.getText().insert(startIndex, template);
        editText.setSelection(startIndex + template.length());
    }

    public static Bitmap getCompressedBitmapByUri(Uri attachmentUri, boolean simpleMode, FirebaseCrashlytics crashlytics, String LOG_TAG, Context context) {
        try {
            // Orientation is read before decoding, and the bitmap is rotated only in simple mode
            // and only when that orientation is nonzero. Any exception is logged and null is
            // returned.
            int photoOrientation = ValdetecTexterUtil.GetPhotoOrientation(context, attachmentUri, ValdetecTexterUtil.GetRealPathFromURI(context, attachmentUri));
            // Decode it into a Bitmap
            Bitmap bitmap = ImageUtils.decodeBitmapByUri(context, attachmentUri);

            // Rotate it if needed.
            if (simpleMode && photoOrientation != 0) {
                bitmap = ImageUtils.RotateBitmap(bitmap, photoOrientation);
            }

            return bitmap;
        } catch (Exception e) {
            crashlytics.log(String.valueOf(e));
        }
        return null;
    }

    public static Uri getImageUri(Bitmap bitmap, Uri tempUri, FirebaseCrashlytics crashlytics, String LOG_TAG, Context context) {
        Uri diskUri = tempUri;
        Bitmap resultBitmap = bitmap;
        long weightBorder;
        // Bitmaps above 13253064 pixels are scaled to about that area while keeping the aspect
        // ratio. For 4000 by 4000 the ratio is 1, so y = floor(sqrt(13253064)) = 3640 and x =
        // 3640. The scaled bitmap is saved at quality 100 and the original temp file is deleted.
        if (resultBitmap.getHeight() * resultBitmap.getWidth() > 13253064) {
            double aspectRatio = (double) resultBitmap.getWidth() / (double) resultBitmap.getHeight();
            int y = (int) (Math.sqrt(13253064 / aspectRatio));
            int x = (int) (y * aspectRatio);
            resultBitmap = Bitmap.createScaledBitmap(resultBitmap, x, y, false);
            File compressedFile = ImageUtils.saveCompressedFile(context, resultBitmap, 100);
            if (compressedFile == null) {
                crashlytics.log(LOG_TAG + " - Can't open temporary JPEG file");
                return tempUri;
            }
            File largeFile = new File(diskUri.getPath());
            if (!largeFile.delete()) {
                crashlytics.log(LOG_TAG + " - Can't delete large temporary JPEG file");
            }
            diskUri = Uri.fromFile(compressedFile);
        }

        // The size is read from whichever file diskUri now points to, either the scaled copy or
        // the original temp file.
        weightBorder = CommonUtil.getFileSize(ValdetecTexterUtil.GetRealPathFromURI(context, diskUri));

        // Files over 665600 bytes get a trial save at quality 50, whose size is measured and which
        // is then deleted. The current size serves as the quality 100 point.
        if (weightBorder > 665600) {
            File compressedFile = ImageUtils.saveCompressedFile(context, resultBitmap, 50);
            if (compressedFile == null) {
                crashlytics.log(LOG_TAG + " - Can't open temporary JPEG file");
                return diskUri;
            }
            long weight50quality = CommonUtil.getFileSize(compressedFile.getPath());

            if (!compressedFile.delete()) {
                crashlytics.log(LOG_TAG + " - Can't delete temporary JPEG file");
            }

            //here we decide basing on a 100% file size and 50% file size what quality will give file size less than allowed.
            ExponentialFunction quality = new ExponentialFunction(100, weightBorder, 50, weight50quality);
            // The quality is read off the ExponentialFunction built on the points (100, current
            // size) and (50, trial size), taken at the target size, truncated to an int and raised
            // to 1 if lower.
            int compressValue = (int)quality.getXbyY(665600);

            if (compressValue < 1) {
                crashlytics.log(LOG_TAG + " - unacceptable value of quality: changing it to minimal");
                compressValue = 1;
            }
            // If this last save fails, the user sees a toast and the uri from before this step is
            // returned.
            compressedFile = ImageUtils.saveCompressedFile(context, resultBitmap, compressValue);
            if (compressedFile == null) {
                Toaster.forceShowShort(context, context.getString(R.string.cant_prepare_image));
                crashlytics.log(LOG_TAG + " - " + context.getString(R.string.cant_prepare_image));
                return diskUri;
            }
            diskUri = Uri.fromFile(compressedFile);
        }
        return diskUri;
    }


    public static void errorAttachingImage(String errorText, FirebaseCrashlytics crashlytics, String LOG_TAG, Context context) {
        // Shows the generic attach error to the user while logging the specific error text under
        // the tag.
        Toaster.forceShowShort(context, context.getString(R.string.cant_attach_image));
        crashlytics.log(LOG_TAG + " - " + context.getString(R.string.cant_attach_image) + ": " + errorText);
    }

}
