/*
 * A RelativeLayout that takes over the Back key for the SDK's messaging view. It consumes every
 * Back event, and on a release after a press it steps back in the SDK WebView's history or, if
 * there is no history, dismisses the notifications. Other keys go through normal dispatch.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout{
    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

        // バックボタンが押された場合
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Until a press has been seen, a release is consumed without any action.
                backKeyDown = true;
            }

            if (backKeyDown && event.getAction() == KeyEvent.ACTION_UP) {

                // Goes back in the SDK WebView if it has history; otherwise dismisses the
                // notifications.
                WebView webView = findViewById(ResourceLookup.getIdentifier(getContext(),"jp_co_privonia_messaging_sdk_webview","id"));
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }

                MessagingCore.dismissNotifications(this.getContext());
            }

            // Returning true keeps Back from reaching the Activity even when no action was taken.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private boolean backKeyDown = false;
}
