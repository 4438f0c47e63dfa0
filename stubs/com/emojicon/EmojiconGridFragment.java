// Small replacement for the Emojicon library (not served by any registry).
package com.emojicon;

import com.emojicon.emoji.Emojicon;

public class EmojiconGridFragment {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
