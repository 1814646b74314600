/*
 * Receives messages and ignores them; the owner passed to the constructor is not stored.
 */
package app.customer.ui;

import app.callback.MessageCallback;

public class EmptyStringListener implements MessageCallback {

    public EmptyStringListener(WebViewFragment2 owner) {
    }

    @Override
    public void onMessage(String msg)
    {
    }

}
