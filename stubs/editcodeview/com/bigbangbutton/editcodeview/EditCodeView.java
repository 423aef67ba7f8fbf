/*
 * Stand-in for the EditCodeView library's code field (com.bigbangbutton:editcodeview is not served
 * by any registry reachable here): a plain editable field whose code length is the layout's
 * android:maxLength. Only what the app calls.
 */
package com.bigbangbutton.editcodeview;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditCodeView extends EditText {

    private EditCodeListener mListener;

    public EditCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCode() {
        return getText().toString();
    }

    public void setEditCodeListener(EditCodeListener listener) {
        mListener = listener;
    }

    /**
     * Tells the listener once the typed code reaches the field's length.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        if (mListener != null && count > 0 && text.length() == codeLength()) {
            mListener.onCodeReady(text.toString());
        }
    }

    private int codeLength() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return -1;
    }
}
