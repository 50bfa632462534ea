// Stand-in for the Xamarin.Forms renderer WebViewRenderer, which the real host supplies: a plain Android WebView.
package mivitix;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewRenderer extends WebView {

    public WebViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewRenderer(Context context) {
        super(context);
    }
}
