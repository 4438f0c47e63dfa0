// Small replacement for the Emojicon library (not served by any registry): emoji are plain Unicode
// text, so the platform EditText shows them.
package com.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
