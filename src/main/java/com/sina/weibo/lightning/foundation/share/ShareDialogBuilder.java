/*
 * Callers set the data with setShareData and then call show; with no data, or with a disabled
 * module, show returns null and nothing appears. Tapped positions map to channels by index, so
 * position i picks ShareTypes.values()[i]. The share_channels array must therefore list the
 * channels in the same order and count, with the optional browser item last.
 */
package com.sina.weibo.lightning.foundation.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.wcfc.common.task.TaskExecutor;
import com.sina.weibo.wcff.WeiboContext;
import com.sina.weibo.wcff.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The share sheet: one item per channel (in ShareTypes order), and with the browser's module the
 * browser tool that opens the page in the system's browser. A channel runs GetShareDataTask.
 */
public class ShareDialogBuilder {

    private final Activity activity;
    private ShareData shareData;
    private boolean showTitle;

    public ShareDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param showTitle whether the sheet shows the shared title
     */
    public ShareDialogBuilder setShareData(ShareData shareData, boolean showTitle) {
        this.shareData = shareData;
        this.showTitle = showTitle;
        return this;
    }

    public AlertDialog show(ShareModuleGroup.ShareModule module) {
        if (!module.isEnabled() || shareData == null) {
            return null;
        }
        // Positions below this count are channels; the browser item, when added, sits at the index
        // equal to the count, 5 with the five current channels.
        final int channels = ShareTypes.values().length;
        List<String> items = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.share_channels)));
        if (module.hasBrowserTools()) {
            items.add(activity.getString(R.string.share_open_in_browser));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < channels) {
                            // The cast requires the activity to implement WeiboContext; any other
                            // activity throws ClassCastException when a channel is tapped.
                            TaskExecutor.getInstance().execute(new GetShareDataTask(shareData,
                                    ShareTypes.values()[which], (WeiboContext) activity));
                        } else {
                            UrlUtils.openExternal(activity, shareData.targetUrl, null, null);
                        }
                    }
                });
        // An empty title leaves the sheet untitled even when showTitle is set.
        if (showTitle && !TextUtils.isEmpty(shareData.title)) {
            builder.setTitle(shareData.title);
        }
        return builder.show();
    }
}
