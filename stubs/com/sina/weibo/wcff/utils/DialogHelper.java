/* Stand-in for the maker's framework library (wcff): a two-button message dialog built on AlertDialog. */
package com.sina.weibo.wcff.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    public interface OnButtonClickListener {
        void onClick(boolean leftBtnClick, boolean middleBtnClick, boolean rightBtnClick);
    }

    public static class Builder {
        private final Context context;
        private final OnButtonClickListener listener;
        private String message;
        private String leftText;
        private String rightText;
        private boolean cancelable = true;

        private Builder(Context context, OnButtonClickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public static Builder create(Context context, OnButtonClickListener listener) {
            return new Builder(context, listener);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setLeftButtonText(String text) {
            this.leftText = text;
            return this;
        }

        public Builder setRightButtonText(String text) {
            this.rightText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Dialog show() {
            AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable);
            if (leftText != null) {
                b.setNegativeButton(leftText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(true, false, false);
                        }
                    }
                });
            }
            if (rightText != null) {
                b.setPositiveButton(rightText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(false, false, true);
                        }
                    }
                });
            }
            return b.show();
        }
    }
}
