// Stand-in for the Xamarin.Forms renderer ProgressBarRenderer, which the real host supplies: a plain Android ProgressBar.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarRenderer extends ProgressBar {

    public ProgressBarRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressBarRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarRenderer(Context context) {
        super(context);
    }
}
