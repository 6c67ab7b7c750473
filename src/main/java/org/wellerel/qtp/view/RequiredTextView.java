/*
 * Text view that adds a trailing space to every text it is given before displaying it.
 */
package org.wellerel.qtp.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RequiredTextView extends AppCompatTextView {
    public RequiredTextView(Context context) {
        super(context);
    }

    public RequiredTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Concatenation turns a null text into "null ".
        String content = text + " ";
        SpannableString spannableString = new SpannableString(content);
        super.setText(spannableString, type);
    }
}
