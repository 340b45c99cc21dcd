/*
 * Exercises the browser's image bridge actions under Robolectric. It covers picking pictures
 * through an activity-for-result round trip, and saving a picture from base64 or an HTTP URL to
 * external storage after a runtime permission request. setUp opens a browser activity on the home
 * page for each test. pick and save each drive one action and return its reply, while req and res
 * keep the last picker request and the last save result for assertions. jpeg writes the picture
 * files the tests use into the activity's cache directory.
 */
package com.sina.weibo.lightning.jsbridge;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.sina.weibo.lightning.browser.BrowserTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;
import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.lightning.browser.WeiboBrowser;
import com.sina.weibo.lightning.browser.utils.BrowserSettings;
import com.sina.weibo.lightning.jsbridge.action.SaveImageAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.wcff.model.PicInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageActionsTest {
    WeiboBrowser b;
    /**
     * Last picker request captured by pick, read by tests to check the launch intent and request
     * code.
     */
    ShadowActivity.IntentForResult req;
    /**
     * Result delivered by the save callback; save resets it to null first so a stale result is
     * never taken for a new one.
     */
    BridgeResult res;

    @Before
    public void setUp() {
        b = start(WeiboBrowser.class, "https://m.weibo.cn/").get();
    }

    /**
     * Writes a px by px blank ARGB bitmap as a quality-90 JPEG into a new temp file; each call
     * gets a unique name, so a test can pick several distinct files.
     */
    File jpeg(int px) throws Exception {
        File f = File.createTempFile("pic", ".jpg", b.getCacheDir());
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    /**
     * One pickImage round trip: send the call, capture the picker request, answer it with code and
     * a picture list built from files, then wait for the page reply and parse it. Passing no files
     * answers with an empty list, which the failure test relies on.
     */
    JSONObject pick(String params, int code, File... files) throws Exception {
        call(b, "pickImage", params);
        ArrayList<PicInfo> list = new ArrayList<>();
        for (File f : files) {
            PicInfo p = new PicInfo();
            p.originalPath = f.getPath();
            list.add(p);
        }
        // Empties the last evaluated script so the await below only ends once the reply to this
        // pick is evaluated, not on an earlier script.
        webView(b).evaluateJavascript("", null);
        // Must follow the call so the picker has already been started;
        // getNextStartedActivityForResult also takes it off the queue.
        req = shadowOf(b).getNextStartedActivityForResult();
        shadowOf(b).receiveResult(req.intent, code,
                new Intent().putParcelableArrayListExtra("composer_pic_select", list));
        await(() -> !"".equals(shadowWebView(b).getLastEvaluatedJavascript()));
        return reply(shadowWebView(b).getLastEvaluatedJavascript());
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void pickOneGivesBase64() throws Exception {
        File f = jpeg(100);
        JSONObject m = pick("{\"count\":1}", Activity.RESULT_OK, f);
        assertEquals(1001, req.requestCode);
        assertEquals("weibo://lightning/picchoice", req.intent.getDataString());
        assertEquals(1, req.intent.getIntExtra("pic_selected_max", 0));
        assertTrue(req.intent.getBooleanExtra("show_detail", false));
        assertEquals(R.anim.slide_bottom_in, shadowOf(b).getPendingTransitionEnterAnimationResourceId());
        assertEquals(200, m.getInt("status"));
        // Byte equality shows that a 100 px picture is returned unchanged rather than re-encoded.
        assertArrayEquals(bytes(f), Base64.decode(m.getJSONObject("params").getString("base64"), 0));
    }

    /**
     * NATIVE graphics mode makes bitmaps really encode and decode; with a 2000 px source the
     * returned picture must be between 1 and 1500 px wide.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bigPictureIsScaledDown() throws Exception {
        JSONObject m = pick("{\"count\":1}", Activity.RESULT_OK, jpeg(2000));
        byte[] d = Base64.decode(m.getJSONObject("params").getString("base64"), 0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, filling outWidth without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(d, 0, d.length, o);
        // The width is the failure message, e.g. "2000px" if no scaling took place.
        assertTrue(o.outWidth + "px", o.outWidth > 0 && o.outWidth <= 1500);
    }

    /**
     * With count 2 the reply carries resource_ids, one per picture; handing an id to the
     * WebViewClient's request interceptor serves that file's bytes as image/jpg. return_ids yields
     * an id for a single picture as well.
     */
    @Test
    public void resourceIdsServeThePictures() throws Exception {
        File f = jpeg(100), g = jpeg(50);
        JSONArray ids = pick("{\"count\":2}", Activity.RESULT_OK, f, g).getJSONObject("params").getJSONArray("resource_ids");
        assertEquals(2, ids.length());
        // Index 1 serving the second file shows the ids follow the order of the picked files.
        WebResourceResponse w = shadowWebView(b).getWebViewClient().shouldInterceptRequest(webView(b), ids.getString(1));
        assertEquals("image/jpg", w.getMimeType());
        assertArrayEquals(bytes(g), w.getData().readAllBytes());
        ids = pick("{\"return_ids\":true}", Activity.RESULT_OK, f).getJSONObject("params").getJSONArray("resource_ids");
        w = shadowWebView(b).getWebViewClient().shouldInterceptRequest(webView(b), ids.getString(0));
        assertArrayEquals(bytes(f), w.getData().readAllBytes());
    }

    /**
     * RESULT_OK with an empty list replies 550 "no result", RESULT_CANCELED replies "user
     * cancelled", and a page off the whitelist opened while the app is flagged debuggable gets
     * status 553 for pickImage.
     */
    @Test
    public void pickFailures() throws Exception {
        JSONObject m = pick("{\"count\":1}", Activity.RESULT_OK);
        assertEquals(550, m.getInt("status"));
        assertEquals("no result", m.getJSONObject("params").getString("error_message"));
        m = pick("{\"count\":1}", Activity.RESULT_CANCELED);
        assertEquals("user cancelled", m.getJSONObject("params").getString("error_message"));
        ApplicationInfo ai = b.getApplicationInfo();
        ai.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WeiboBrowser d = start(WeiboBrowser.class, "https://example.com/").get();
        String r = call(d, "pickImage", "{\"count\":1}");
        ai.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Re-running init after clearing the flag lets later tests see settings rebuilt without
        // the debuggable flag.
        BrowserSettings.init();
        assertTrue(r, r.contains("\"status\":553"));
    }

    /**
     * Runs SaveImageAction directly and records its callback in res; with wait false it returns at
     * once, so a test can answer a pending permission request before any result exists.
     */
    BridgeResult save(String params, boolean wait) throws Exception {
        BridgeRequest q = new BridgeRequest();
        q.setParams(params);
        res = null;
        new SaveImageAction().startAction(b, manager(b), q, x -> res = x);
        if (wait) {
            await(() -> res != null);
        }
        return res;
    }

    /**
     * Expected save path: the MD5 of the image_url text as 32 lowercase hex digits (%032x
     * zero-pads digests whose leading byte is small) plus .jpg, in a fixed folder under external
     * storage; for base64 input the hash covers the whole base64 string.
     */
    static File saved(String text) throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        return new File(Environment.getExternalStorageDirectory(), "新浪微博极速版/" + md5 + ".jpg");
    }

    /**
     * The first save returns null while it waits on the storage permission request; replaying a
     * granted result completes it with 200 and a non-empty file. Undecodable base64 gives 500, and
     * missing image_url gives 500 "no image url".
     */
    @Test
    public void saveBase64() throws Exception {
        String s = Base64.encodeToString(bytes(jpeg(100)), Base64.NO_WRAP);
        assertNull(save("{\"image_url\":\"" + s + "\",\"type\":\"base64\"}", false));
        ShadowActivity.PermissionsRequest p = shadowOf(b).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Result codes 0 are PERMISSION_GRANTED for both requested permissions.
        b.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[] {0, 0});
        assertEquals(200, res.getStatusCode());
        assertTrue(saved(s).length() > 0);
        // Permissions are already granted here, so the call completes without a new request and
        // waiting is possible.
        assertEquals(500, save("{\"image_url\":\"&W\",\"type\":\"base64\"}", true).getStatusCode());
        BridgeResult r = save("{}", true);
        assertEquals(500, r.getStatusCode());
        assertEquals("no image url", r.getParams().getString("error_message"));
    }

    /**
     * A local HTTP server serves one JPEG for any path. Denying the permission (codes -1,
     * PERMISSION_DENIED) fails with 550 "no storage permission"; once storage is mounted and
     * permissions granted, the same URL saves with 200 and the file holds exactly the served
     * bytes.
     */
    @Test
    public void saveUrlAfterPermission() throws Exception {
        byte[] data = bytes(jpeg(100));
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", e -> {
            // Declaring data.length as the body length lets the client read exactly the JPEG.
            e.sendResponseHeaders(200, data.length);
            e.getResponseBody().write(data);
            e.close();
        });
        s.start();
        String url = "{\"image_url\":\"http://127.0.0.1:" + s.getAddress().getPort() + "/p.jpg\"}";
        save(url, false);
        ShadowActivity.PermissionsRequest p = shadowOf(b).getLastRequestedPermission();
        b.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[] {-1, -1});
        assertEquals(550, res.getStatusCode());
        assertEquals("no storage permission", res.getParams().getString("error_message"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        assertEquals(200, save(url, true).getStatusCode());
        s.stop(0);
        // The file name comes from hashing the full URL string taken from the params.
        assertArrayEquals(data, bytes(saved(new JSONObject(url).getString("image_url"))));
    }
}
