/*
 * Tests the browser's page-level bridge actions: title, browser and user info, the action menu,
 * share content, sharing to other apps and API availability. msg and r send an action through the
 * bridge, and r formats the reply as "status params". h starts an action handler directly and
 * collects its callback results. Share targets are simulated by installing packages in the shadow
 * package manager. sent waits for the resulting activity start so its package and extras can be
 * compared as one string.
 */
package com.sina.weibo.lightning.jsbridge;

import static com.sina.weibo.lightning.browser.BrowserTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.lightning.browser.WeiboBrowser;
import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.foundation.share.GetShareDataTask;
import com.sina.weibo.lightning.foundation.share.ShareData;
import com.sina.weibo.lightning.jsbridge.action.GetUserInfoAction;
import com.sina.weibo.lightning.jsbridge.action.ShareMiniProgramAction;
import com.sina.weibo.lightning.jsbridge.action.ShareToClientAction;
import com.sina.weibo.lightning.jsbridge.interfaces.ActionHandler;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.JsonUserInfo;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.config.ConfigManager;
import com.sina.weibo.wcff.config.impl.AppConfig;
import com.sina.weibo.wcff.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    WeiboBrowser b;
    /**
     * Page fragment hosted in fl_root; sharingContent reads its share data.
     */
    Fragment f;
    /**
     * Account service from ServiceManager, used to set the active user and profile.
     */
    AccountManager am;

    @Before
    public void setUp() {
        b = start(WeiboBrowser.class, "https://m.weibo.cn/").get();
        f = b.getSupportFragmentManager().findFragmentById(R.id.fl_root);
        am = ServiceManager.getInstance().get(AccountManager.class);
    }

    JSONObject msg(String action, String params) throws Exception {
        return reply(call(b, action, params));
    }

    // status and params of the reply, e.g. 200 {"aid":"a"}
    String r(String action, String params) throws Exception {
        JSONObject m = msg(action, params);
        return m.getInt("status") + " " + m.getJSONObject("params");
    }

    /**
     * Joins every callback result with ";", so an action that calls back twice or never shows in
     * the string; results delivered after startAction returns are not captured.
     */
    String h(ActionHandler a, String params) {
        List<String> out = new ArrayList<>();
        BridgeRequest q = new BridgeRequest();
        q.setParams(params);
        a.startAction(b, manager(b), q, x -> out.add(x.getStatusCode() + " " + x.getParams()));
        return String.join(";", out);
    }

    /**
     * Registering a package by name alone is enough for the share actions to treat it as installed
     * in these tests.
     */
    void install(String p) {
        PackageInfo i = new PackageInfo();
        i.packageName = p;
        shadowOf(b.getPackageManager()).installPackage(i);
    }

    /**
     * Waits until an activity has been started, then takes it off the queue so the next call sees
     * the following one.
     */
    Intent sent() throws Exception {
        await(() -> shadowOf(b).peekNextStartedActivity() != null);
        return shadowOf(b).getNextStartedActivity();
    }

    /**
     * A missing extra shows as "null", while an empty one leaves a double space, as in
     * "com.tencent.mobileqq  i".
     */
    String text(Intent i) {
        return i.getPackage() + " " + i.getStringExtra(Intent.EXTRA_SUBJECT) + " " + i.getStringExtra(Intent.EXTRA_TEXT);
    }

    int items() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getCount();
    }

    /**
     * A non-empty title gives 200 and updates the title bar; null params, an empty title and a
     * JSON string instead of an object all give the same 400 error.
     */
    @Test
    public void setTitle() throws Exception {
        assertEquals("200 {}", r("setBrowserTitle", "{\"title\":\"T\"}"));
        assertEquals("T", ((TextView) b.findViewById(R.id.titleText)).getText().toString());
        String miss = "400 {\"error_message\":\"missing 'title' parameter\"}";
        assertEquals(miss, r("setBrowserTitle", null));
        assertEquals(miss, r("setBrowserTitle", "{\"title\":\"\"}"));
        assertEquals(miss, r("setBrowserTitle", "\"bad\""));
    }

    /**
     * Config fields are compared concatenated in one assertion. uid is empty with no active user;
     * after setting user 42 and the statistics entries, each shows up in the reply, e.g. fid as
     * fid1.
     */
    @Test
    public void browserInfo() throws Exception {
        AppConfig c = (AppConfig) ServiceManager.getInstance().get(ConfigManager.class).getConfig(0);
        JSONObject p = msg("getBrowserInfo", null).getJSONObject("params");
        assertEquals(c.getClientVersion() + c.getFrom() + c.getWm() + c.getOldWm() + c.getUa() + c.getC(),
                p.getString("clientVersion") + p.get("from") + p.get("wm") + p.get("oldwm") + p.get("ua") + p.get("c"));
        assertEquals("", p.getString("uid"));
        am.setActiveUser(new User("42", "g", null));
        // Entries written into this map appear in the next getBrowserInfo reply.
        Map<String, String> s = b.getStatisticsInfo().getInfoMap();
        for (String k : new String[] {"fid", "lfid", "uicode", "luicode", "source_sight"}) {
            s.put(k, k + "1");
        }
        p = msg("getBrowserInfo", null).getJSONObject("params");
        assertEquals("42fid1lfid1uicode1luicode1source_sight1", p.getString("uid") + p.get("fid") + p.get("lfid") + p.get("uicode") + p.get("luicode") + p.get("source_sight"));
    }

    @Test
    public void aid() throws Exception {
        assertEquals("200 {\"aid\":\"local-browser-aid\"}", r("getAid", null));
    }

    /**
     * The reply has code 0 and an empty title while the menu dialog shows six items.
     */
    @Test
    public void openMenu() throws Exception {
        assertEquals("200 {\"selected_code\":0,\"selected_title\":\"\"}", r("openMenu", null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(6, items());
    }

    /**
     * setSharingContent fills the fragment's share data, and the title bar's third child opens a
     * five-item share dialog titled with external.title. With the first messaging package
     * installed, type 2 sends that title as subject, then title and share_url as text. A later
     * call with only share_pic_url replaces the content, so type 3 sends the picture URL.
     */
    @Test
    public void sharingContent() throws Exception {
        assertEquals("200 {}", r("setSharingContent", "{\"share_url\":\"https://m.weibo.cn/s\",\"share_style\":1,\"thumb_url\":\"th\","
                + "\"mini_program_path\":\"mp\",\"external\":{\"title\":\"ST\",\"desc\":\"D\",\"icon\":\"I\",\"sms\":\"S\"}}"));
        ((ViewGroup) b.findViewById(R.id.tb_title)).getChildAt(2).performClick();
        assertEquals("ST", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(5, items());
        ShareData d = ((BrowserBaseAction) f).getShareData();
        // desc, sms, thumb_url and mini_program_path land in desc, sms, picUrl and miniProPath.
        assertEquals("D S th mp", d.desc + " " + d.sms + " " + d.picUrl + " " + d.miniProPath);
        install("com.tencent.mm");
        assertEquals("200 {}", r("share", "{\"type\":2}"));
        assertEquals("com.tencent.mm ST ST https://m.weibo.cn/s", text(sent()));
        r("setSharingContent", "{\"share_pic_url\":\"pic\",\"external\":{\"title\":\"P\"}}");
        r("share", "{\"type\":3}");
        assertEquals("com.tencent.mm P pic", text(sent()));
        assertEquals("400 {\"error_message\":\"missing parameter\"}", r("setSharingContent", "\"bad\""));
    }

    /**
     * Each listed API maps to true or false under result. Null params give 400 and an object
     * without api_list a 400 naming it, while a non-object string gives 500 here, unlike the 400
     * from setSharingContent.
     */
    @Test
    public void checkAvailability() throws Exception {
        JSONObject res = msg("checkAvailability", "{\"api_list\":[\"getAid\",\"visibilityChange\",\"nope\"]}").getJSONObject("params").getJSONObject("result");
        assertTrue(res.getBoolean("getAid") && res.getBoolean("visibilityChange") && !res.getBoolean("nope"));
        assertEquals("400 {\"error_message\":\"missing parameter\"}", r("checkAvailability", null));
        assertTrue(r("checkAvailability", "\"bad\"").startsWith("500 "));
        assertEquals("400 {\"error_message\":\"missing 'api_list' parameter\"}", r("checkAvailability", "{}"));
    }

    /**
     * Without target packages, types 2 and 3 report one app missing and type 4 another, and a
     * missing type is 400. Once the second package is installed, type 4 succeeds with no share
     * content set, sending the page URL as subject and twice in the text. Type 9 opens the
     * composer URI, and after the base action is cleared it answers 550 "not support".
     */
    @Test
    public void share() throws Exception {
        String wx = "550 {\"error_message\":\"WeChat is not installed\"}";
        assertEquals(wx, r("share", "{\"type\":2}"));
        assertEquals(wx, r("share", "{\"type\":3}"));
        assertEquals("550 {\"error_message\":\"QQ is not installed\"}", r("share", "{\"type\":4}"));
        assertEquals("400 {\"error_message\":\"missing 'type' parameter\"}", r("share", null));
        install("com.tencent.mobileqq");
        assertEquals("200 {}", r("share", "{\"type\":4}"));
        assertEquals("com.tencent.mobileqq https://m.weibo.cn/ https://m.weibo.cn/ https://m.weibo.cn/", text(sent()));
        r("share", "{\"type\":9}");
        assertEquals("weibo://lightning/composer", sent().getDataString());
        manager(b).setBaseAction(null);
        assertEquals("550 {\"error_message\":\"not support\"}", r("share", "{\"type\":9}"));
    }

    /**
     * Content type 1 shares a link: target 2 gets title as subject and title plus shareUrl as
     * text, with no picture extra even though imageUrl is given. Content type 2 shares a picture:
     * target 4 gets an empty subject and the image URL as text. Target 1 shows a dialog titled
     * with the share title.
     */
    @Test
    public void shareToClient() throws Exception {
        assertEquals("200 {}", h(new ShareToClientAction(), "{\"shareContentType\":1,\"shareTo\":2,\"title\":\"t\",\"shareUrl\":\"u\",\"imageUrl\":\"i\"}"));
        Intent i = sent();
        assertEquals("com.tencent.mm t t u", text(i));
        assertFalse(i.hasExtra(GetShareDataTask.EXTRA_PIC_URL));
        assertEquals("200 {}", h(new ShareToClientAction(), "{\"shareContentType\":2,\"shareTo\":4,\"imageUrl\":\"i\"}"));
        assertEquals("com.tencent.mobileqq  i", text(sent()));
        assertEquals("200 {}", h(new ShareToClientAction(), "{\"shareContentType\":1,\"shareTo\":1,\"title\":\"t\",\"shareUrl\":\"u\"}"));
        assertEquals("t", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Waits until every AsyncTask pool task has finished and then idles, proving that target 1
        // starts no activity even after background work completes.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        idle();
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void shareToClientErrors() {
        // Each row pairs params with the expected reply: null or unparsable input, a missing
        // title, url or pic for the content type, an unknown content type or target, and a picture
        // share to target 5, which answers 500.
        String[][] cases = {
                {null, "400 {\"error_message\":\"Error:json null.\"}"},
                {"bad", "500 {\"error_message\":\"Error:json error.\"}"},
                {"{\"shareContentType\":1}", "400 {\"error_message\":\"Error:title is null.\"}"},
                {"{\"shareContentType\":1,\"title\":\"t\"}", "400 {\"error_message\":\"Error:url is null.\"}"},
                {"{\"shareContentType\":2}", "400 {\"error_message\":\"Error:pic is null.\"}"},
                {"{\"shareContentType\":3}", "400 {\"error_message\":\"Error:shareContentType not support.\"}"},
                {"{\"shareContentType\":1,\"title\":\"t\",\"shareUrl\":\"u\",\"shareTo\":9}", "400 {\"error_message\":\"Error:shareTo is error.\"}"},
                {"{\"shareContentType\":2,\"imageUrl\":\"i\",\"shareTo\":5}", "500 {\"error_message\":\"not support.\"}"}};
        for (String[] c : cases) {
            assertEquals(c[1], h(new ShareToClientAction(), c[0]));
        }
    }

    @Test
    public void shareMiniProgram() throws Exception {
        // A complete request sends title as subject, title plus url as text, and path and pic in
        // their own extras; with null params the title error wins, so title is checked before pic.
        assertEquals("200 {}", h(new ShareMiniProgramAction(), "{\"title\":\"t\",\"path\":\"p\",\"pic\":\"x\",\"url\":\"u\"}"));
        Intent i = sent();
        assertEquals("com.tencent.mm t t u p x", text(i) + " " + i.getStringExtra(GetShareDataTask.EXTRA_MINI_PROGRAM_PATH)
                + " " + i.getStringExtra(GetShareDataTask.EXTRA_PIC_URL));
        assertEquals("400 {\"error_message\":\"Error:pic is null.\"}", h(new ShareMiniProgramAction(), "{\"title\":\"t\",\"path\":\"p\",\"url\":\"u\"}"));
        assertEquals("400 {\"error_message\":\"Error:title is null.\"}", h(new ShareMiniProgramAction(), null));
    }

    @Test
    public void userInfo() {
        // With no stored profile the action answers 550; after an active user and profile are set
        // it returns the profile fields, with unset numbers such as verified_type as 0.
        assertEquals("550 {\"error_message\":\"jsonUserInfo == null\"}", h(new GetUserInfoAction(), null));
        JsonUserInfo u = new JsonUserInfo();
        u.id = "42";
        u.screen_name = "n";
        u.gender = "m";
        u.avatar_hd = "a";
        u.verified = true;
        u.mbrank = 3;
        am.setActiveUser(new User("42", "g", null));
        am.setJsonUserInfo(u);
        assertEquals("200 {\"id\":\"42\",\"screen_name\":\"n\",\"gender\":\"m\",\"verified\":true,\"verified_type\":0,\"avatar_hd\":\"a\",\"verified_type_ext\":0,\"mbtype\":0,\"mbrank\":3}",
                h(new GetUserInfoAction(), null));
    }
}
