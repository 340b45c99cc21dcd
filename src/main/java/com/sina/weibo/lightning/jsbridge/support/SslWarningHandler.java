/*
 * Turns each SSL error reported by a web view into one user decision. The first error shows a
 * continue/give-up dialog and queues its handler, and errors that arrive while the dialog is open
 * are queued too. The answer is then applied to every queued handler. After that, later errors are
 * proceeded or cancelled at once from the stored choice, with state kept per instance.
 */
package com.sina.weibo.lightning.jsbridge.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.wcff.utils.DialogHelper;

import java.util.LinkedList;

/**
 * ssl错误处理
 */
public class SslWarningHandler {

    /**
     * Stays null until the user chooses. After that, later SSL errors on this instance get the
     * same answer without asking again, except that continuing holds only for the host and error
     * type it was chosen for (decidedError): another error asks again.
     */
    private UserChoice sslDecision;
    private String decidedError;
    /**
     * Stays set after the user answers, which stops a second dialog from opening while the first
     * waits; it is cleared only together with a continue choice that no longer applies.
     */
    private boolean dialogShown;
    private LinkedList<SslErrorHandler> pendingHandlers = new LinkedList<>();

    enum UserChoice {
        PROCEED, CANCEL
    }

    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error, final Activity activity) {

        // Example: after continuing for host a.example.com, an error from b.example.com gives a
        // different key, so the choice and the dialog flag are cleared and the user is asked
        // again.
        if (UserChoice.PROCEED == sslDecision && !errorKey(error).equals(decidedError)) {
            sslDecision = null;
            dialogShown = false;
        }
        if (null == sslDecision) {
            // dialogShown is reset only for an error that a continue choice does not cover.
            if (!dialogShown) {
                // Recorded when the dialog opens, so a continue choice covers the error that
                // opened it; handlers queued meanwhile for other hosts still get the same answer.
                decidedError = errorKey(error);

                String message = activity.getString(R.string.ssl_warning);
                DialogHelper.Builder builder = DialogHelper.Builder.create(activity, new DialogHelper.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean leftBtnClick, boolean middleBtnClick, boolean rightBtnClick) {
                        if (leftBtnClick) {
                            sslDecision = UserChoice.PROCEED;
                            resolvePending();
                        } else if (rightBtnClick) {
                            sslDecision = UserChoice.CANCEL;
                            resolvePending();
                        }
                    }
                });
                builder.setMessage(message).setLeftButtonText(activity.getString(R.string.ssl_continue)).setRightButtonText(activity.getString(R.string.ssl_give_up)).setCancelable(false);
                Dialog dlg = builder.show();
                dlg.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;

                        // Releasing the back key counts as giving up
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            sslDecision = UserChoice.CANCEL;
                            dialog.dismiss();
                            resolvePending();
                            result = true;
                        }
                        return result;
                    }
                });

                dialogShown = true;
            }
            // Queues both the error that opened the dialog and any error that arrives before the
            // user answers.
            pendingHandlers.add(handler);
        } else if (UserChoice.PROCEED == sslDecision) {
            handler.proceed();
        } else if (UserChoice.CANCEL == sslDecision) {
            handler.cancel();
        }
    }

    private static String errorKey(SslError error) {
        // A null URL becomes the text "null", which parses without a host, so all such errors
        // share one key per error code.
        return Uri.parse(String.valueOf(error.getUrl())).getHost() + "#" + error.getPrimaryError();
    }

    /**
     * Clearing after the loop means a handler cannot be answered a second time by a later choice.
     */
    private void resolvePending() {
        for (SslErrorHandler handler : pendingHandlers) {
            if (UserChoice.PROCEED == sslDecision) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
        pendingHandlers.clear();
    }

}
