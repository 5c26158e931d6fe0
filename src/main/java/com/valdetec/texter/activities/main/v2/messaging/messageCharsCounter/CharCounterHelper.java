/*
 * Measures message text against a limit read from resources, counting UTF-8 bytes rather than
 * chars. The total adds the custom signature length plus two when that signature is enabled and
 * requested, and any dynamic-field bytes given by the caller. It builds the counter label and
 * color, answers whether the text is over the limit, and marks the over-limit tail with a
 * background span. The TextView text must be Spannable, and clearPreviousHighlightsIfNeeded should
 * run before updateBackgroundColor so spans don't accumulate.
 */
package com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import com.valdetec.texter.R;
import com.valdetec.texter.util.ApiSettingsSaver;

import java.nio.charset.StandardCharsets;

public class CharCounterHelper {
  private final Context context;
  /**
   * Limit in UTF-8 bytes, fixed when the helper is constructed.
   */
  private final int maxChar;

  /**
   * Values for the shouldIncludeSignature parameters.
   */
  public final static boolean COUNT_SIGNATURE = true;
  public final static boolean DO_NOT_COUNT_SIGNATURE = false;

  public CharCounterHelper(Context context) {
    this.context = context;
    this.maxChar = context.getResources().getInteger(R.integer.character_limit);
  }

  public CharCounterInfo getCharCounterInfoFor(String text, Boolean shouldIncludeSignature, int dynamicFieldsByteLength) {
    // Example: "héllo" is 6 bytes; with a 10-byte signature enabled and counted this gives 6 + 12
    // = 18, and 4 dynamic-field bytes make 22.
    int totalLength = getByteCountForText(text) + getTotalSignatureLength(shouldIncludeSignature);
    totalLength += dynamicFieldsByteLength;
    String text2set = context.getString(R.string.word_count_placeholder, totalLength, maxChar);
    int textColor;

    if (totalLength > maxChar)
      textColor = context.getResources().getColor(R.color.char_counter_exceded);
    else
      textColor = context.getResources().getColor(R.color.char_counter_normal);

    return new CharCounterInfo(text2set, textColor);
  }

  public boolean doesInputExceedMaxCharLimit(String text, boolean includeSignature) {
    // Dynamic-field bytes are not part of this check.
    return (getByteCountForText(text) + getTotalSignatureLength(includeSignature)) > maxChar;
  }

  private int getByteCountForCodePoint(int codePoint) {
    int[] utf32 = new int[]{codePoint};
    // Encodes one code point on its own: 'é' gives 2 bytes and a character outside the BMP gives
    // 4.
    byte[] utf8 = new String(utf32, 0, 1).getBytes(StandardCharsets.UTF_8);

    return utf8.length;
  }

  public static int getByteCountForText(String text) {
    return text.getBytes(StandardCharsets.UTF_8).length;
  }

  private int getTotalSignatureLength(Boolean shouldIncludeSignature) {
    ApiSettingsSaver apiSettingsSaver = ApiSettingsSaver.getInstance(context);
    if (apiSettingsSaver.isCustomSignatureEnabled() && shouldIncludeSignature)
      return apiSettingsSaver.getCustomSignatureLength() + 2;
    else
      return 0;
  }

  public void updateBackgroundColor(TextView textView, Boolean shouldIncludeSignature, String footer, int dynamicFieldsBytesLength) {
    // Signature and dynamic-field bytes are counted first, so they use up the budget before any
    // message text does.
    int charLength = getTotalSignatureLength(shouldIncludeSignature) + dynamicFieldsBytesLength;
    String messageText = textView.getText().toString();
    // The footer is stripped from the walked text, and its bytes come off the limit below instead.
    messageText = messageText.replace(footer, "");

    int length = messageText.length();
    // Start of the highlighted range; stays at the end when nothing exceeds the limit
    int marker = length;
    for (int offset = 0; offset < length; ) {
      final int codePoint = messageText.codePointAt(offset);
      final int byteSize = getByteCountForCodePoint(codePoint);

      // Example: with a limit of 160 and a 20-byte footer the budget is 140; after 139 ASCII bytes
      // a 2-byte char would reach 141, so marker becomes that char's offset and everything from it
      // to the end is highlighted.
      final int charLimit = maxChar - getByteCountForText(footer);
      if (charLength + byteSize > charLimit) {
        marker = offset;
        break;
      }

      charLength += byteSize;
      // Advancing by charCount steps over a whole surrogate pair, so each code point is measured
      // once.
      offset += Character.charCount(codePoint);
    }

    int color = context.getResources().getColor(R.color.char_exceeded_highlight);
    BackgroundColorSpan highlightColor = new BackgroundColorSpan(color);
    ((Spannable) textView.getText()).setSpan(highlightColor, marker, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  public void clearPreviousHighlightsIfNeeded(TextView textView) {
    // Throws ClassCastException unless the text was set with a spannable buffer.
    Spannable spannedText = (Spannable) textView.getText();

    BackgroundColorSpan[] spans = spannedText.getSpans(0, textView.getText().length(),
            BackgroundColorSpan.class);

    // Removes every BackgroundColorSpan over the whole text, whatever code added it.
    if (spans != null && spans.length > 0) {
      for (BackgroundColorSpan span : spans) {
        spannedText.removeSpan(span);
      }
    }
  }
}
