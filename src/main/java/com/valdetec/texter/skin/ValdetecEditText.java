/*
 * Builds a vertical layout holding an EditText with a red error TextView below it, and reads the
 * hint, input type, error text and limit from layout attributes. A text watcher checks each edit
 * against maxChar, turns the field's background red or clears it, shows or hides the error line,
 * and then tells the validation listener. The remaining methods pass settings such as input type,
 * IME options and listeners through to the inner EditText, and focus and enabled state are
 * forwarded to it as well.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdetec.texter.R;

/**
 * Text field with an error line below it. With a character limit set, every edit reports to the
 * validation listener whether the text fits, and shows or hides the error line.
 *
 * Layout attributes: android:hint (the placeholder), android:inputType, app:errorText,
 * app:maxChar.
 */
public class ValdetecEditText extends LinearLayout {

    /**
     * Chosen through setType, which turns each constant into an input type.
     */
    public enum ValdetecEditTextType {
        EMAIL,
        PASSWORD
    }

    /**
     * Called after every edit with the field and whether its length is within maxChar.
     */
    public interface Validate {
        void validate(ValdetecEditText view, boolean valid);
    }

    /**
     * Created once in init and never replaced; every pass-through method uses it.
     */
    private EditText editText;
    private TextView errorView;
    private String errorText;
    /**
     * 0 means no limit.
     */
    private int maxChar;
    private Validate validationListener;
    private Runnable onClickRunnable;

    public ValdetecEditText(Context context) {
        super(context);
        init(context, null);
    }

    public ValdetecEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ValdetecEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The EditText is added before the error view, and that order is what places the error line
     * below the field.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorView = new TextView(context);
        errorView.setTextColor(Color.RED);
        // Hidden until a check or showError reveals it.
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // attrs is null when the view is built from code, and then the attribute values stay at
        // their defaults: no hint, no error text and a maxChar of 0.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValdetecEditText);
            try {
                editText.setHint(a.getString(R.styleable.ValdetecEditText_android_hint));
                // TYPE_NULL is the "attribute absent" default, so the EditText keeps its own input
                // type; an explicit input type of none is skipped in the same way.
                int inputType = a.getInt(R.styleable.ValdetecEditText_android_inputType, EditorInfo.TYPE_NULL);
                if (inputType != EditorInfo.TYPE_NULL) {
                    editText.setInputType(inputType);
                }
                errorText = a.getString(R.styleable.ValdetecEditText_errorText);
                // A missing attribute gives 0, meaning no limit.
                maxChar = a.getInt(R.styleable.ValdetecEditText_maxChar, 0);
            } finally {
                // Recycling is required once the values are read; the finally block does it even
                // when a read throws.
                a.recycle();
            }
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a shown error; over the limit the limit's error is shown.
                boolean valid = maxChar <= 0 || s.length() <= maxChar;
                if (valid) {
                    setErrorShown(false);
                } else {
                    showError();
                }
                // Runs after the error state is updated, and for every change, including one made
                // through setText.
                if (validationListener != null) {
                    validationListener.validate(ValdetecEditText.this, valid);
                }
            }
        });

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP, so the runnable runs once per tap rather than once per
                // touch event.
                if (event.getAction() == MotionEvent.ACTION_UP && onClickRunnable != null) {
                    onClickRunnable.run();
                }
                // Returning false lets the EditText still handle the touch, so it can take focus
                // and place the cursor.
                return false;
            }
        });
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setPlaceHolder(String placeHolder) {
        editText.setHint(placeHolder);
    }

    /**
     * The new limit is not checked against the current text; it first applies on the next edit.
     */
    public void setMaxChar(int maxChar) {
        this.maxChar = maxChar;
    }

    /**
     * The message shown when the text goes over the limit, and by showError.
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * Replaces the error message; showError puts it on screen.
     */
    public void setError(String error) {
        // Only sets the message; the error line's visibility stays as it was until showError or
        // the next edit changes it.
        this.errorText = error;
        errorView.setText(error);
    }

    /**
     * Marks the field red and shows the error message, if one is set.
     */
    public void showError() {
        errorView.setText(errorText);
        setErrorShown(true);
    }

    private void setErrorShown(boolean shown) {
        // With a null or empty errorText the line stays hidden even when shown is true, but the
        // background below still turns red.
        errorView.setVisibility(shown && errorText != null && !errorText.isEmpty() ? VISIBLE : GONE);
        Drawable background = editText.getBackground();
        if (background != null) {
            if (shown) {
                // mutate gives this view its own drawable state, so the red filter does not spread
                // to other fields sharing the same background.
                background.mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            } else {
                background.clearColorFilter();
            }
        }
    }

    public void setValidationListener(Validate validationListener) {
        this.validationListener = validationListener;
    }

    /**
     * Runs on every tap on the field.
     */
    public void setOnClickRunnable(Runnable onClickRunnable) {
        this.onClickRunnable = onClickRunnable;
    }

    /**
     * Returns this so calls can be chained; a null type makes the switch throw a
     * NullPointerException.
     */
    public ValdetecEditText setType(ValdetecEditTextType type) {
        switch (type) {
            case EMAIL:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case PASSWORD:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }
        return this;
    }

    public void setImeOption(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    /**
     * Labels the keyboard's action key, keeping its action.
     */
    public void setImeOption(String label) {
        // Masking with IME_MASK_ACTION keeps only the action bits of the current options, so only
        // the label changes and the flag bits are dropped from the action id passed here.
        editText.setImeActionLabel(label, editText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setCustomSelectionActionModeCallback(ActionMode.Callback callback) {
        editText.setCustomSelectionActionModeCallback(callback);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The inner EditText must be disabled too, since disabling the parent layout alone leaves
        // its children editable.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Touch mode is set together with focusable, so false also stops a tap from focusing the
        // field.
        super.setFocusable(focusable);
        editText.setFocusable(focusable);
        editText.setFocusableInTouchMode(focusable);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus always goes to the inner EditText, and its result is returned; the layout's own
        // requestFocus is not called.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }
}
