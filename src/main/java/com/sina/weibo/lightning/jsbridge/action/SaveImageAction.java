/*
 * Saves an image chosen by a web page into a folder on external storage. With type "base64",
 * image_url carries the image data itself, which saveImg decodes and re-encodes as JPEG; otherwise
 * image_url is a web address that SaveNetPicTask downloads through Glide and copies into the
 * folder. Both paths ask for storage read and write permission first and report to the page either
 * success or a failure with a message. Files are named by a hash of the source string plus ".jpg",
 * so the same source maps to the same file.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.request.target.Target;
import com.sina.weibo.lightning.foundation.glide.GlideApp;
import com.sina.weibo.lightning.foundation.permission.PermissionCallback;
import com.sina.weibo.lightning.foundation.permission.PermissionHelper;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcfc.common.task.ExtendedAsyncTask;
import com.sina.weibo.wcfc.common.task.TaskConfig;
import com.sina.weibo.wcfc.common.task.TaskManager;
import com.sina.weibo.wcfc.utils.FileUtils;
import com.sina.weibo.wcfc.utils.LogUtils;
import com.sina.weibo.wcfc.utils.StorageUtils;
import com.sina.weibo.wcff.utils.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * 保存图片到相应的文件夹
 */
public class SaveImageAction extends AbstractBrowserAction {

    /**
     * Assigned only when the request has a "type" key; otherwise any value from an earlier request
     * on this instance remains.
     */
    private String type;

    /**
     * Stream for the base64 path; created only when null and reset to null after a successful
     * write.
     */
    private FileOutputStream fileOutputStream;
    private WeakReference<Context> mContextWeakReference = null;

    @Override
    public void startAction(Activity activity, BridgeRequest bridgeMessage) {

        String paramsJson = bridgeMessage.getParams();
        if (TextUtils.isEmpty(paramsJson)) {
            setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, "no image url");
            return;
        }
        JSONObject params = null;
        try {
            params = new JSONObject(paramsJson);
        } catch (Exception e) {
            LogUtils.exception(e);
        }

        // An unparsable body and a body without image_url both end with the same "no image url"
        // failure.
        if (params == null || !params.has("image_url")) {
            setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, "no image url");
            return;
        }
        mContextWeakReference = new WeakReference<Context>(activity);
        final String imageUrl = params.optString("image_url");
        if (params.has("type")) {
            type = params.optString("type");
        }
        // Any other type, or none, takes the download path.
        if (type != null && type.equals("base64")) {
            // The save runs only from the granted callback; a denial reports "no storage
            // permission".
            PermissionHelper.requestPermissions(getActivity(), new PermissionCallback() {
                @Override
                public void permissionGranted(String[] permissions) {
                    saveImg(imageUrl);
                }

                @Override
                public void permissionDenied(String[] permissions) {
                    setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "no storage permission");
                }
            }, false, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        } else {
            downloadAndSaveImage(imageUrl);
        }
    }


    private void downloadAndSaveImage(final String imageUrl) {
        PermissionHelper.requestPermissions(getActivity(), new PermissionCallback() {
            @Override
            public void permissionGranted(String[] permissions) {

                // Requires available storage and a non-empty URL before starting the download on
                // the NETWORK pool.
                if (StorageUtils.isStorageAvailable() && !TextUtils.isEmpty(imageUrl)) {
                    SaveNetPicTask saveNetPicTask = new SaveNetPicTask(imageUrl);
                    TaskManager.getInstance().execute(saveNetPicTask, TaskConfig.Type.NETWORK);
                } else {
                    setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "no space in storage");
                }
            }

            @Override
            public void permissionDenied(String[] permissions) {
                setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "no storage permission");
            }
        }, false, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    private class SaveNetPicTask extends ExtendedAsyncTask<Void, Void, Boolean> {

        private final String mNetPicUrl;

        SaveNetPicTask(String netPicUrl) {
            mNetPicUrl = netPicUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            if (!TextUtils.isEmpty(mNetPicUrl)) {
                String fileType = ".jpg";
                // The URL hash names the target file; if that file already exists the task reports
                // success without downloading.
                String targetFileName = HashUtils.hash(mNetPicUrl) + fileType;
                String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "新浪微博极速版";
                File targetFile = new File(storePath, targetFileName);
                if (targetFile.exists()) {
                    //The same net picture was saved before.
                    return true;
                }
                try {
                    // Blocks this background thread for at most 30 seconds while Glide fetches the
                    // original-size image into its cache; interruption, failure or timeout leave
                    // isSuccess false.
                    File cacheFile = GlideApp.with(getActivity()).download(mNetPicUrl)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get(30, TimeUnit.SECONDS);
                    if (cacheFile != null) {
                        // The task's result is whatever copyFile returns for copying the cached
                        // file into storePath.
                        isSuccess = FileUtils.copyFile(getActivity(), cacheFile, storePath, targetFileName);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
                return isSuccess;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // Null-safe check before unboxing; null or false becomes "download image fail".
            if (isSuccess != null && isSuccess) {
                setSuccessfulResult(null);
            } else {
                setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "download image fail");
            }
        }
    }


    /**
     * 保存图片到指定路径
     */
    private void saveImg(String base64Code) {

        //解码成bitmap
        Bitmap imgBitmap = null;
        byte[] out;
        try {
            // Malformed base64 throws IllegalArgumentException, which is reported as an internal
            // error with the exception.
            out = Base64.decode(base64Code, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, e);
            return;
        }
        // Returns null when the bytes are not a decodable image, which leads to "decode image
        // fail".
        imgBitmap = BitmapFactory.decodeByteArray(out, 0, out.length);


        //保存地址处理
        if (imgBitmap != null) {
            String fileType = ".jpg";
            // Hashing the full base64 text means saving the same data again overwrites the same
            // file.
            String targetFileName = HashUtils.hash(base64Code) + fileType;
            String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "新浪微博极速版";
            File appDir = new File(storePath);
            // Creates the app folder on first use.
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            File file = new File(storePath, targetFileName);
            try {
                if (fileOutputStream == null) {
                    fileOutputStream = new FileOutputStream(file);
                }
                // Re-encodes at JPEG quality 90 whatever the source format was.
                imgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Once the file is closed it is passed to notifyMediaScanner, and success is then
                // reported.
                FileUtils.notifyMediaScanner(getActivity(), file);
                setSuccessfulResult(null);
                // Cleared so the finally block does not close the stream a second time.
                fileOutputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
                setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "download image failqqqq");
            } finally {
                // Recycled on both success and failure, since the bitmap is not used after this.
                if (imgBitmap != null) {
                    imgBitmap.recycle();
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "decode image fail");
        }
    }
}
