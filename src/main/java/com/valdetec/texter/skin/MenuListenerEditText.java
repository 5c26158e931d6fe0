/*
 * An EditText that tells an optional listener which text context-menu item was chosen before the
 * standard handling runs. Share, select all, cut, copy and paste each map to their own callback,
 * and any other id maps to onCustomItem. The item is always passed on to AppCompatEditText
 * afterwards, and its result is returned.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MenuListenerEditText extends AppCompatEditText {

    public interface OnTextMenuListener {

        void onSelectAll();

        void onCut();

        void onCopy();

        void onPaste();

        void onShareText();

        void onCustomItem();
    }

    private OnTextMenuListener onTextMenuListener;

    public MenuListenerEditText(Context context) {
        super(context);
    }

    public MenuListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuListenerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnTextMenuListener getOnTextMenuListener() {
        return onTextMenuListener;
    }

    public void setOnTextMenuListener(OnTextMenuListener onTextMenuListener) {
        this.onTextMenuListener = onTextMenuListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Checked apart from the switch; with no listener set, only the base handling runs.
        if (id == android.R.id.shareText) {
            if (onTextMenuListener != null)
                onTextMenuListener.onShareText();
        } else
            switch (id) {
                case android.R.id.selectAll:
                    if (onTextMenuListener != null)
                        onTextMenuListener.onSelectAll();
                    break;
                case android.R.id.cut:
                    if (onTextMenuListener != null)
                        onTextMenuListener.onCut();
                    break;
                case android.R.id.copy:
                    if (onTextMenuListener != null)
                        onTextMenuListener.onCopy();
                    break;
                case android.R.id.paste:
                    if (onTextMenuListener != null)
                        onTextMenuListener.onPaste();
                    break;
                // Every id not matched above, including system items outside this list, lands
                // here.
                default:
                    if (onTextMenuListener != null)
                        onTextMenuListener.onCustomItem();
                    break;
            }

        // Runs after the callback, so during onCut or onPaste the text has not changed yet.
        return super.onTextContextMenuItem(id);
    }
}
