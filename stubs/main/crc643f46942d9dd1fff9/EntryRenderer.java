// Stand-in for the Xamarin.Forms renderer EntryRenderer, which the real host supplies: a plain Android EditText.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EntryRenderer extends EditText {

    public EntryRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EntryRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntryRenderer(Context context) {
        super(context);
    }
}
