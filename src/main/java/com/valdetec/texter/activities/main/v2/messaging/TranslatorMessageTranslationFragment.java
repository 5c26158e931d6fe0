/*
 * Shows the translated version of a conversation message and lets the user pick the target
 * language from a dialog. It reports length and dynamic-field problems to the hosting
 * MessageTranslatorActivity, which serves as both listeners and receives the chosen language code.
 * onCreate reads the default language code and contact from the arguments and requests the
 * supported languages from TranslationController. setPlaceholderText and setTranslatedText both
 * end in didChangeTranslation, which clears old highlights, highlights dynamic fields, toggles
 * error types, refreshes the counter and marks the over-limit tail. getTranslation returns text
 * only after a non-blank translation has been set.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.fragments.AbstractTexterFragment;
import com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter.CharCounterHelper;
import com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter.CharCounterInfo;
import com.valdetec.texter.activities.main.v2.messaging.messageDynamicFields.DynamicFieldsHelper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.util.MobileSdkTranslatorHelperKt;

import java.util.ArrayList;
import java.util.List;

import valdetec.mobile.translator.TranslationController;
import valdetec.mobile.translator.TranslationLanguage;

public class TranslatorMessageTranslationFragment extends AbstractTexterFragment implements View.OnClickListener {

  /**
   * Argument key for the default language code; newInstance writes it and onCreate reads it.
   */
  public static final String EXTRA_TMT_CONVERSATION_DEFAULT_LANGUAGE_CODE = "EXTRA_TMT_CONVERSATION_DEFAULT_LANGUAGE_CODE";
  private static final String TAG = TranslatorMessageTranslationFragment.class.getSimpleName();
  /**
   * Label shown in the header and inserted into the placeholder and footer; while it is null,
   * setPlaceholderText does nothing.
   */
  private String selectedLanguageName;
  private String conversationDefaultLanguageCode;
  private List<TranslationLanguage> translationLanguages = new ArrayList<>();
  /**
   * -1 means the user has made no choice; getSelectedLanguageIndex then tries the default code,
   * and -1 passed to setSingleChoiceItems leaves no item checked.
   */
  private int selectedLanguageIndex = -1;
  private DynamicFieldsHelper dynamicFieldsHelper;
  /**
   * Holds what didChangeTranslation last received, without the footer; the placeholder sets it to
   * "", so getTranslation returns null.
   */
  private String translatedText;

  TextView selectedLanguageView, messageTranslationView;
  private TextView charCounter;
  private ITranslationLanguageChangeListener languageChangeListener;
  private CharCounterHelper charCounterHelper;
  private ITranslationErrorListener translationErrorListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The host must be a MessageTranslatorActivity, otherwise this cast throws ClassCastException.
    MessageTranslatorActivity messageTranslatorActivity = (MessageTranslatorActivity) activity;
    languageChangeListener = messageTranslatorActivity;
    translationErrorListener = messageTranslatorActivity;
    // Created here because it needs a Context and reads the character limit when it is
    // constructed.
    charCounterHelper = new CharCounterHelper(activity);
  }

  @Override
  public void onDetach() {
    languageChangeListener = null;
    translationErrorListener = null;
    super.onDetach();
  }

  public interface ITranslationLanguageChangeListener {
    void setTranslationLanguageCode(String languageCode);
  }

  public TranslatorMessageTranslationFragment() {

  }

  /**
   * Packs both values into the arguments bundle so onCreate can read them back; the contact key is
   * the same literal used in onCreate.
   */
  public static TranslatorMessageTranslationFragment newInstance(String conversationDefaultLanguageCode, Contact conversationContact) {
    TranslatorMessageTranslationFragment tlt = new TranslatorMessageTranslationFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_TMT_CONVERSATION_DEFAULT_LANGUAGE_CODE, conversationDefaultLanguageCode);
    args.putSerializable("EXTRA_MCF_CONTACT", conversationContact);
    tlt.setArguments(args);

    return tlt;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      conversationDefaultLanguageCode = args.getString(EXTRA_TMT_CONVERSATION_DEFAULT_LANGUAGE_CODE);
    }
    Contact conversationContact = (Contact) getArguments().getSerializable("EXTRA_MCF_CONTACT");

    // The contact goes to DynamicFieldsHelper, which later highlights dynamic fields in the
    // translation view.
    dynamicFieldsHelper = new DynamicFieldsHelper(getContext(), conversationContact);

    // The language request runs here, before onCreateView checks the size of the list.
    setTranslationLanguages();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_translator_message_translation, container, false);

    RelativeLayout headerLayout = view.findViewById(R.id.translator_header_layout);
    selectedLanguageView = view.findViewById(R.id.item_translator_select_language);
    messageTranslationView = view.findViewById(R.id.item_translator_message_translation_view);
    charCounter = view.findViewById(R.id.item_translator_word_count);
    // Starts the counter from a total of zero: empty text, no dynamic-field bytes and no
    // signature.
    updateCharCounter("", 0);

    headerLayout.setOnClickListener(this);

    // A default code has priority: its name is looked up and the raw code is shown if no name is
    // found; only without a default does an empty language list disable the header and raise
    // TRANSLATION_LANGUAGES_UNAVAILABLE.
    if (conversationDefaultLanguageCode != null) {
      selectedLanguageName = MobileSdkTranslatorHelperKt.getLanguageNameForCode(conversationDefaultLanguageCode);
      if (selectedLanguageName == null)
        selectedLanguageName = conversationDefaultLanguageCode;

      selectedLanguageView.setText(selectedLanguageName);
      setPlaceholderText();
    } else if (translationLanguages.size() == 0) {
      headerLayout.setEnabled(false);
      translationErrorListener.addError(TranslatorViewErrorType.TRANSLATION_LANGUAGES_UNAVAILABLE);
    }

    return view;
  }

  @Override
  public void onClick(View view) {
    // Clicks are ignored when no activity is returned.
    final Activity callingActivity = getLifecycleActivity();
    if (callingActivity == null) {
      return;
    }

    if (view.getId() == R.id.translator_header_layout) {

      if (translationLanguages != null && translationLanguages.size() > 0) {
        // Labels keep list order, so dialog position i maps back to translationLanguages index i
        // when OK is pressed.
        String[] options = new String[translationLanguages.size()];
        for (int i = 0; i < translationLanguages.size(); i++) {
          options[i] = translationLanguages.get(i).getLabel();
        }
        createAndOpenLanguageSelectionDialog(options, callingActivity);
      }
    }
  }

  private void setTranslationLanguages() {
    TranslationController transllationController = new TranslationController();
    try {
      // The list is replaced only when a non-null result arrives; a null result keeps the current
      // list.
      transllationController.getSupportedLanguages(result -> {
        if (result != null) {
          translationLanguages = result;
        }
        return null;
      });
    } catch (Exception e) {
      // On failure the list stays as it was, empty at first, which onCreateView reports when there
      // is no default code.
      e.printStackTrace();
      Log.e(TAG, "Error Retrieving Translation Languages!");
    }
  }

  private void createAndOpenLanguageSelectionDialog(String[] options, Activity callingActivity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity, R.style.Base_Theme_MaterialComponents_Light_Dialog);
    builder.setTitle(getString(R.string.select_language_label));
    // The item listener is empty because the choice is read from the list view only when OK is
    // pressed.
    builder.setSingleChoiceItems(options, getSelectedLanguageIndex(), (dialog, which) -> {
    });

    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
      ListView lw = ((AlertDialog) dialog).getListView();
      // With nothing checked, for example no preselection and no tap, OK leaves the language
      // unchanged.
      if (lw.getCheckedItemCount() > 0) {
        selectedLanguageIndex = lw.getCheckedItemPosition();
        // The adapter item is the label string, so the header shows the same text as the dialog
        // row.
        selectedLanguageName = (String) lw.getAdapter().getItem(selectedLanguageIndex);
        selectedLanguageView.setText(selectedLanguageName);
        languageChangeListener.setTranslationLanguageCode(translationLanguages.get(selectedLanguageIndex).getCode());
      }
    });
    builder.setNegativeButton(getString(R.string.cancel), null);
    AlertDialog dialog = builder.create();
    dialog.show();

    // Resizes the dialog window after show().
    setLanguageSelectionDialog(dialog, callingActivity);
  }

  private int getSelectedLanguageIndex() {
    // Fallback preselection: with no explicit choice and default "es" at index 3, the dialog opens
    // on 3; with no matching code, -1 is returned.
    if (selectedLanguageIndex == -1 && conversationDefaultLanguageCode != null) {
      for (int i = 0; i < translationLanguages.size(); i++) {
        TranslationLanguage formattableTranslationLanguage = translationLanguages.get(i);
        if (formattableTranslationLanguage.getCode().equals(conversationDefaultLanguageCode)) {
          return i;
        }
      }
    }

    return selectedLanguageIndex;
  }

  private void setLanguageSelectionDialog(AlertDialog dialog, Activity callingActivity) {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    callingActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int width = displaymetrics.widthPixels;
    int height = displaymetrics.heightPixels;

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    // Copies the current attributes so that only width and height change; on a 1080×1920 display
    // the dialog becomes 864×1344.
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = (int) (width * 0.8f);
    lp.height = (int) (height * 0.7f);
    dialog.getWindow().setAttributes(lp);
  }

  public void setPlaceholderText() {
    if (selectedLanguageName != null) {
      // The placeholder gets its own color, and passing "" to didChangeTranslation makes
      // getTranslation return null while the footer is still counted.
      setTranslationViewText(getString(R.string.hint_translated_message_text, selectedLanguageName));
      messageTranslationView.setTextColor(getResources().getColor(R.color.translation_placeholder_color));
      didChangeTranslation("");
    }
  }

  public void setTranslatedText(String englishText) {
    // The view shows the text plus the footer, but the stored text omits the footer;
    // didChangeTranslation appends it again for counting.
    setTranslationViewText(englishText + "\n\n" + getTranslationFooter());
    messageTranslationView.setTextColor(getResources().getColor(R.color.translation_text_color));
    didChangeTranslation(englishText + "\n\n");
  }

  private void didChangeTranslation(String translatedText) {
    this.translatedText = translatedText;
    String translatedTextWithFooter = translatedText + getTranslationFooter();

    // Old spans are cleared first so that highlights from earlier texts do not pile up under the
    // new ones.
    charCounterHelper.clearPreviousHighlightsIfNeeded(messageTranslationView);
    Pair<Integer, Boolean> outputInfo = dynamicFieldsHelper.highlightDynamicFieldsIfNeeded(messageTranslationView); // first: dynamic fields byte length, second: has errors
    int dynamicFieldsBytesLength = outputInfo.first;
    boolean hasDynamicFieldErrors = outputInfo.second;

    // Toggled on every change, so the error disappears once the fields are complete.
    if (hasDynamicFieldErrors)
      translationErrorListener.addError(TranslatorViewErrorType.MISSING_FIELD_INFORMATION);
    else
      translationErrorListener.removeError(TranslatorViewErrorType.MISSING_FIELD_INFORMATION);

    updateCharCounter(translatedTextWithFooter, dynamicFieldsBytesLength);
    updateExceedCharsErrorBanner(translatedTextWithFooter);
    // The footer is passed so it is stripped before the highlight walk and its bytes are taken out
    // of the limit.
    charCounterHelper.updateBackgroundColor(messageTranslationView, CharCounterHelper.DO_NOT_COUNT_SIGNATURE, getTranslationFooter(), dynamicFieldsBytesLength);
  }

  private void updateCharCounter(String translatedTextWithFooter, int dynamicFieldsBytesLength) {
    CharCounterInfo info = charCounterHelper.getCharCounterInfoFor(translatedTextWithFooter, CharCounterHelper.DO_NOT_COUNT_SIGNATURE, dynamicFieldsBytesLength);
    charCounter.setText(info.getText());
    charCounter.setTextColor(info.getTextColor());
  }

  private String getTranslationFooter() {
    return getString(R.string.translation_footer, selectedLanguageName);
  }

  private void updateExceedCharsErrorBanner(String translatedTextWithFooter) {
    if (charCounterHelper.doesInputExceedMaxCharLimit(translatedTextWithFooter, CharCounterHelper.DO_NOT_COUNT_SIGNATURE))
      translationErrorListener.addError(TranslatorViewErrorType.TRANSLATED_TEXT_LENGTH_EXCEEDED);
    else
      translationErrorListener.removeError(TranslatorViewErrorType.TRANSLATED_TEXT_LENGTH_EXCEEDED);
  }

  private void setTranslationViewText(String textToSet) {
    // The SPANNABLE buffer lets CharCounterHelper cast getText() to Spannable to add and remove
    // highlights.
    messageTranslationView.setText(new SpannableString(textToSet), TextView.BufferType.SPANNABLE);
  }

  public String getTranslation() {
    // Returns the whole view text, footer included, once a real translation has been set.
    if (translatedText == null || translatedText.trim().isEmpty())
      return null;

    return messageTranslationView.getText().toString();
  }
}
