/*
 * Lets a web page ask the user to pick images and returns them either as base64 or as local
 * resource URLs. startAction reads count, return_ids and domain, registers a listener for the
 * picker's activity result, then opens the "/picchoice" route when the page's domain is allowed.
 * The picked list goes to LoadImageTask, which runs off the UI thread, scales each picture with
 * cutPic and builds the reply that onPostExecute delivers. The domain and isReturnResIds fields
 * set in startAction are read later by the task.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.lightning.jsbridge.resource.LocalResourceManager;
import com.sina.weibo.lightning.jsbridge.resource.ResourceInfo;
import com.sina.weibo.lightning.jsbridge.support.FileUtils;
import com.sina.weibo.lightning.jsbridge.utils.JsBridgeUtils;
import com.sina.weibo.router.Router;
import com.sina.weibo.wcfc.common.task.ExtendedAsyncTask;
import com.sina.weibo.wcfc.common.task.TaskConfig;
import com.sina.weibo.wcfc.common.task.TaskManager;
import com.sina.weibo.wcfc.utils.LogUtils;
import com.sina.weibo.wcff.WeiboContext;
import com.sina.weibo.wcff.codec.Base64Coder;
import com.sina.weibo.wcff.model.PicInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 让用户选择图片后，返回图片的base64或资源id
 */
public class PickImageAction extends AbstractBrowserAction {

    /**
     * Chooses the reply shape: true builds resource URLs, false returns base64; it is forced to
     * true when more than one image is requested.
     */
    private boolean isReturnResIds;

    /**
     * Extra key under which the picker returns its list of PicInfo.
     */
    public static final String PIC_SELECT = "composer_pic_select";

    /**
     * MAX_PIC and SHOW_DETAIL are the bundle keys sent to the picker.
     */
    public static final String MAX_PIC = "pic_selected_max";

    public static final String SHOW_DETAIL = "show_detail";

    /**
     * activity 传递的请求码
     */
    public static final int CHOICE_PIC_ACTION = 1001;

    /**
     * Domain handed to LocalResourceManager when resource URLs are built in handleIds.
     */
    private String domain;

    @Override
    public void startAction(Activity activity, BridgeRequest bridgeMessage) {

        String paramsJson = bridgeMessage.getParams();
        if (TextUtils.isEmpty(paramsJson)) {
            setParamMissingResult(null);
            return;
        }
        JSONObject params = null;
        try {
            // Malformed JSON leaves params null, so all options keep the defaults below.
            params = new JSONObject(paramsJson);
        } catch (Exception ignore) {
        }

        int count = 1;
        boolean hasFilter = false;
        boolean hasCrop = false;

        if (params != null) {
            domain = params.optString("domain");
            // optInt gives 0 when count is absent; the clamp below turns 0 or a negative value
            // into 1.
            count = params.optInt("count");
            hasFilter = params.optBoolean("filter");
            hasCrop = params.optBoolean("crop");
            isReturnResIds = params.optBoolean("return_ids");
        }

        // For example count 3 with return_ids false still yields resource URLs, so the base64 path
        // is taken only when at most one image was requested.
        if (count > 1 && !isReturnResIds) {
            isReturnResIds = true;
        }

        if (count < 1) {
            count = 1;
        }

        // The listener is added before the picker opens so its result, tagged with
        // CHOICE_PIC_ACTION, reaches onAlbumResultAction; other request codes are ignored.
        addBrowserEventListener(new BridgeEventListener() {
            @Override
            public void onStateChanged(int action) {

            }

            @Override
            public void onEvent(int requestEvent, Bundle extra) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                switch (requestCode) {
                    case CHOICE_PIC_ACTION:
                        onAlbumResultAction(activity, resultCode, data);
                        break;
                }
            }
        });
        // When the domain is refused the picker never opens and the page gets a service-forbidden
        // failure.
        if (JsBridgeUtils.isDomainAllowed(activity)) {
            openImagePicker(activity, count, hasFilter, hasCrop);
        } else {
            setFailureResult(StatusCode.STATUS_CODE_SERVICE_FORBIDDEN, "service for selected domain is denied");
        }
    }

    private void onAlbumResultAction(Activity activity, int resultCode, Intent data) {
        // Any result other than RESULT_OK with data, such as the user leaving the picker, is
        // reported as cancelled.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<PicInfo> picInfos = data.getParcelableArrayListExtra(PIC_SELECT);
            // An OK result with no pictures is a NO_RESULT failure rather than a cancellation.
            if (picInfos == null || picInfos.size() == 0) {
                BridgeResult rep = new BridgeResult();
                rep.setFailed(true);
                rep.setStatusCode(StatusCode.STATUS_CODE_NO_RESULT);
                rep.setErrorMessage("no result");
                setResultAndFinish(rep);
            } else {
                loadImage(activity, picInfos);
            }
        } else {
            setCancelledResult();
        }
    }

    /**
     * 打开图片选择页面
     */
    private void openImagePicker(Activity activity, int count, boolean hasFilter, boolean hasCrop) {
        // The picker gets count as its maximum selection and is asked to show details.
        Bundle param = new Bundle();
        param.putInt(MAX_PIC, count);
        param.putBoolean(SHOW_DETAIL, true);
        // WeiboContext activities navigate through the router's context overload and others
        // through navigateWithActivity; both request CHOICE_PIC_ACTION with the same slide-in
        // transition.
        if (activity instanceof WeiboContext) {
            WeiboContext weiboContext = (WeiboContext) activity;
            Router.getInstance()
                    .build("/picchoice")
                    .withTransition(R.anim.slide_bottom_in, R.anim.fake)
                    .with(param)
                    .requestCode(CHOICE_PIC_ACTION)
                    .navigate(weiboContext);
        } else {
            Router.getInstance()
                    .build("/picchoice")
                    .withTransition(R.anim.slide_bottom_in, R.anim.fake)
                    .with(param)
                    .requestCode(CHOICE_PIC_ACTION)
                    .navigateWithActivity(activity);
        }
    }

    private void loadImage(Context activity, ArrayList<PicInfo> picInfos) {
        LoadImageTask loadImageTask = new LoadImageTask(activity, picInfos, isReturnResIds);
        // Runs on TaskManager's LOCAL_IO pool under the "load_image" tag, so file reading and
        // scaling stay off the UI thread.
        TaskManager.getInstance().execute(loadImageTask, TaskConfig.Type.LOCAL_IO, "load_image");
    }

    /**
     * Background task with its own copy of isReturnResIds; it turns the picked list into one
     * BridgeResult.
     */
    private class LoadImageTask extends ExtendedAsyncTask<Void, Void, BridgeResult> {

        private Context activity;
        private ArrayList<PicInfo> picInfos;
        private boolean isReturnResIds;

        public LoadImageTask(Context activity, ArrayList<PicInfo> picInfos, boolean isReturnResIds) {
            this.activity = activity;
            this.picInfos = picInfos;
            this.isReturnResIds = isReturnResIds;
        }

        @Override
        protected BridgeResult doInBackground(Void... params) {
            BridgeResult rep = new BridgeResult();
            if (!isReturnResIds) {
                handleBase64(rep);
            } else {
                handleIds(rep);
            }
            return rep;
        }

        /**
         * Each readable file's base64 text is put under the same "base64" key, so the reply
         * carries the last readable picture; if no file can be read, rep gets no params or status
         * here.
         */
        private void handleBase64(BridgeResult rep) {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < picInfos.size(); i++) {
                PicInfo picInfo = picInfos.get(i);
                cutPic(picInfo, activity);
                String picPath = picInfo.getOutPutPicPath();
                // Reads whichever path getOutPutPicPath gives after cutPic has had the chance to
                // set scalePath.
                byte[] b = FileUtils.readFileBytes(picPath);
                if (b != null) {
                    try {
                        String base64 = new String(Base64Coder.encode(b));
                        jsonObject.put("base64", base64);
                        rep.setParams(jsonObject);
                        rep.setFailed(false);
                        rep.setStatusCode(StatusCode.STATUS_CODE_OK);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        private void handleIds(BridgeResult rep) {
            List<String> webResourceUris = new ArrayList<String>();
            int i = 0;
            while (i < picInfos.size()) {
                PicInfo picInfo = picInfos.get(i);
                cutPic(picInfo, activity);
                String picPath = picInfo.getOutPutPicPath();
                // Each picture becomes a ResourceInfo with a JPEG mime type and empty encoding,
                // registered with LocalResourceManager for the page's domain.
                ResourceInfo webResource = new ResourceInfo();
                webResource.setLocalPath(picPath);
                webResource.setMimeType("image/jpg");
                webResource.setEncoding("");
                String uri = LocalResourceManager.getInstance().buildResourceUrl(webResource, domain);
                webResourceUris.add(uri);
                i++;
            }
            rep.setFailed(false);
            rep.setStatusCode(StatusCode.STATUS_CODE_OK);
            JSONObject jsonObject = new JSONObject();
            // resource_ids keeps the picker's order; a JSONException on put turns the reply into a
            // NO_RESULT failure.
            JSONArray resourceUris = new JSONArray();
            for (int ii = 0; ii < webResourceUris.size(); ii++) {
                resourceUris.put(webResourceUris.get(ii));
            }
            try {
                jsonObject.put("resource_ids", resourceUris);
                rep.setParams(jsonObject);
            } catch (JSONException e) {
                LogUtils.exception(e);
                rep.setFailed(true);
                rep.setStatusCode(StatusCode.STATUS_CODE_NO_RESULT);
                rep.setErrorMessage(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(BridgeResult rep) {
            // Delivers the finished reply to the page and ends the action.
            setResultAndFinish(rep);
        }

    }

    /**
     * 最大的大小 1500
     */
    private void cutPic(PicInfo info, Context activity) {
        // Downscales a picture whose longer side exceeds 1500 pixels, writes it as a JPEG into the
        // cache dir and records it in scalePath; pictures marked original return before scalePath
        // is touched.
        if (info == null) {
            return;
        }
        // 原图不压缩
        if (info.original) {
            return;
        }
        BitmapFactory.Options bmpOptions = null;
        Bitmap bmp = null;
        FileOutputStream out = null;
        try {
            bmpOptions = new BitmapFactory.Options();
            // The first decode reads only the bounds, so no pixels are loaded while the scale is
            // computed.
            bmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(info.originalPath, bmpOptions);
            float scale;
            int maxWH = 1500;
            // For example 4000x3000 gives scale 2.67, sample size 4 and a 1000x750 bitmap, while
            // 3000x2000 gives scale 2.0, sample size 2 and 1500x1000; images with both sides at
            // most 1500, or whose bounds could not be read, skip scaling.
            if (bmpOptions.outWidth > maxWH || bmpOptions.outHeight > maxWH) {
                if (bmpOptions.outWidth > bmpOptions.outHeight) {
                    scale = ((float) bmpOptions.outWidth / maxWH);
                } else {
                    scale = ((float) bmpOptions.outHeight / maxWH);
                }
                if (scale < 1) {
                    scale = 1;
                }
                bmpOptions.inJustDecodeBounds = false;
                // the smallest power of two not below scale: BitmapFactory rounds other values down
                bmpOptions.inSampleSize = Integer.highestOneBit((int) Math.ceil(scale) - 1) << 1;
                bmp = BitmapFactory.decodeFile(info.originalPath, bmpOptions);
                // A timestamped name in the cache dir, so repeated calls write separate files.
                String temFileName = Calendar.getInstance().getTimeInMillis() + "cut.jpg";
                File file = new File(activity.getCacheDir().getPath());
                file.mkdirs();
                File picFile = new File(activity.getCacheDir().getPath() + "/" + temFileName);
                picFile.createNewFile();
                out = new FileOutputStream(picFile);
                // JPEG quality 80; scalePath changes only when the written file exists and is
                // non-empty.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                if (picFile.exists() && picFile.length() > 0) {
                    info.scalePath = picFile.getPath();
                }
            }
            // Falls back to the original path when no scaled copy was recorded.
            if (TextUtils.isEmpty(info.scalePath)) {
                info.scalePath = info.originalPath;
            }
        } catch (Exception e) {
            // Failures are only logged; if the exception came before the fallback above, scalePath
            // may stay unset.
            LogUtils.error("cut_pic", "压缩失败" + e.toString());
        } finally {
            // Closes the stream on every path, including after an exception.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
