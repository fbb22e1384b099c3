// A stand-in for SuperNova-Emoji's EmojiconEditText (hani-momanii, which no registry serves), for this
// app's code to run here: a text field, used by the app as a plain EditText (emoji are typed as text).
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
