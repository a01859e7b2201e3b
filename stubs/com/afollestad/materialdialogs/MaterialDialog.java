// Stand-in for material-dialogs' MaterialDialog (com.afollestad:material-dialogs), whose only
// published build needs the pre-AndroidX support library: the input dialog its Builder makes,
// here on android.app.AlertDialog with an EditText.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final EditText input;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        setTitle(builder.title);
        LinearLayout layout = new LinearLayout(builder.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * builder.context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        if (builder.content != null) {
            TextView content = new TextView(builder.context);
            content.setText(builder.content);
            content.setGravity(builder.contentGravity.getGravityInt());
            layout.addView(content);
        }
        input = new EditText(builder.context);
        input.setInputType(builder.inputType);
        input.setHint(builder.inputHint);
        input.setText(builder.inputPrefill);
        layout.addView(input);
        setView(layout);
        setButton(BUTTON_POSITIVE, builder.context.getText(android.R.string.ok),
                (DialogInterface dialog, int which) -> builder.inputCallback.onInput(this, input.getText()));
        setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
    }

    public EditText getInputEditText() {
        return input;
    }

    /** The positive button is enabled only while the input length is in range. */
    private void checkInput(Builder builder) {
        int length = input.getText().length();
        boolean valid = (length > 0 || builder.allowEmptyInput)
                && length >= builder.inputMinLength
                && (builder.inputMaxLength < 0 || length <= builder.inputMaxLength);
        getButton(BUTTON_POSITIVE).setEnabled(valid);
        // In this stub an out-of-range input recolors the typed text and shows no length counter,
        // unlike material-dialogs, which tints the input widget and its length/max label.
        input.setTextColor(valid ? builder.textColor : builder.errorColor);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence negativeText;
        private GravityEnum contentGravity = GravityEnum.START;
        private int inputType;
        private int inputMinLength = 0;
        private int inputMaxLength = -1;
        private int errorColor;
        private int textColor;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private boolean allowEmptyInput;
        private InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder contentGravity(GravityEnum gravity) {
            contentGravity = gravity;
            return this;
        }

        public Builder inputType(int type) {
            inputType = type;
            return this;
        }

        public Builder inputRangeRes(int minLength, int maxLength, int errorColorRes) {
            inputMinLength = minLength;
            inputMaxLength = maxLength;
            errorColor = context.getResources().getColor(errorColorRes, context.getTheme());
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            inputHint = hint;
            inputPrefill = prefill;
            this.allowEmptyInput = allowEmptyInput;
            inputCallback = callback;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            negativeText = context.getText(negativeRes);
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            textColor = dialog.input.getCurrentTextColor();
            dialog.checkInput(this);
            dialog.input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    dialog.checkInput(Builder.this);
                }
            });
            return dialog;
        }
    }
}
