/*
 * Tests the account bridge actions loginWeiboAccount, loginWithALT and bindWeixin, and the login
 * broadcasts. Each test sends a message to a browser opened on m.weibo.cn and reads the reply
 * javascript the WebView was last asked to run. login makes the shared test user active and stores
 * a cookie whose lifetime the test picks. Each case can therefore start fresh, stale or logged
 * out.
 */
package com.sina.weibo.lightning.jsbridge;

import static com.sina.weibo.lightning.browser.BrowserTestSupport.*;
import static com.sina.weibo.wcff.utils.BroadcastActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sina.weibo.lightning.browser.BrowserManager;
import com.sina.weibo.lightning.browser.WeiboBrowser;
import com.sina.weibo.lightning.browser.utils.BrowserSettings;
import com.sina.weibo.lightning.foundation.share.platform.ShareManager;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.wcff.CookieContext;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.model.CookieData;
import com.sina.weibo.wcff.service.ServiceManager;
import com.sina.weibo.wcff.utils.CookieUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest {
    /**
     * Fragments searched for in reply text.
     */
    static final String OK = "\"status\":200", UID = "\"uid\":\"1001\"";
    Application app = RuntimeEnvironment.getApplication();
    AccountManager am = ServiceManager.getInstance().get(AccountManager.class);
    /**
     * After a refresh, the cookie for this user reads SUB=g1, which is how tests tell a refreshed
     * cookie from the stored one.
     */
    User u = new User("1001", "g1", null);
    ActivityController<WeiboBrowser> c;
    WeiboBrowser b;

    @Before
    public void setUp() {
        c = start(WeiboBrowser.class, "https://m.weibo.cn/");
        b = c.get();
    }

    String last() {
        return shadowWebView(b).getLastEvaluatedJavascript();
    }

    /**
     * expire is milliseconds from now. A negative value stores a cookie that has already expired.
     */
    void login(String cookie, long expire) {
        am.setActiveUser(u);
        CookieUtils.getInstance(new CookieContext(app)).setCookieData(u,
                new CookieData("1001", Collections.singletonMap("weibo.cn", cookie), System.currentTimeMillis() + expire));
    }

    String cookie() {
        return CookieManager.getInstance().getCookie("https://weibo.cn");
    }

    @Test
    public void loginBroadcastsReachBrowserListeners() {
        // The listener records event codes. Login gives 0, cancelled gives 1, and logout adds
        // nothing.
        BrowserManager m = manager(b);
        List<Integer> events = new ArrayList<>();
        m.addEventListener("t", new BridgeEventListener() {
            public void onStateChanged(int s) {}
            public void onEvent(int e, Bundle x) { events.add(e); }
            public void onActivityResult(int q, int r, Intent d) {}
        });
        for (String a : new String[] {ACTION_LOGIN, ACTION_LOGIN_CANCELLED, ACTION_LOGOUT}) {
            app.sendBroadcast(new Intent(a));
            idle();
        }
        assertEquals(List.of(0, 1), events);
    }

    @Test
    public void freshCookieIsSyncedAndAnswered() {
        // A fresh cookie is answered 200 with the uid and written into the WebView CookieManager
        // unchanged.
        login("SUB=fresh", 60000);
        String r = call(b, "loginWeiboAccount", null);
        assertTrue(r, r.contains(OK) && r.contains(UID));
        assertTrue(cookie(), cookie().contains("SUB=fresh"));
    }

    @Test
    public void staleOrForcedCookieIsRefreshed() {
        login("SUB=old", 60000);
        // needForceUpdate refreshes even a fresh cookie.
        String r = call(b, "loginWeiboAccount", "{\"needForceUpdate\":true}");
        assertTrue(r, r.contains(OK) && r.contains(UID) && cookie().contains("SUB=g1"));
        // Clears the cookies, so the next check can only pass if the expired cookie is refreshed
        // anew.
        CookieManager.getInstance().removeAllCookies(null);
        login("SUB=old", -1);
        r = call(b, "loginWeiboAccount", "{}");
        assertTrue(r, r.contains(OK) && r.contains(UID) && cookie().contains("SUB=g1"));
    }

    @Test
    public void loggedOutOpensLoginAndAnswersAfterResume() {
        // Logged out, there is no immediate reply. A login-cancelled broadcast then answers the
        // waiting call with 550.
        assertNull(call(b, "loginWeiboAccount", null));
        app.sendBroadcast(new Intent(ACTION_LOGIN_CANCELLED));
        idle();
        assertTrue(last(), last().contains("550") && last().contains("user cancelled"));
        // The next call opens the login screen with CLEAR_TOP. It is answered 200 once a user is
        // active and the activity resumes.
        call(b, "loginWeiboAccount", "{}");
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals("weibo://lightning/account/login", i.getDataString());
        assertNotEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        am.setActiveUser(u);
        c.pause().resume();
        idle();
        assertTrue(last(), last().contains(OK) && last().contains(UID));
    }

    @Test
    public void waitingActionsSentTogetherAllGetAnswers() {
        login("SUB=old", 60000);
        // Five calls arrive in one batch. Since last only holds the newest javascript, the looper
        // is run task by task and every reply collected, so each of c0 to c4 must show status 200.
        StringBuilder q = new StringBuilder(), seen = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            q.append(i > 0 ? "," : "").append("{\"action\":\"loginWeiboAccount\",\"__msg_type\":\"call\",\"__callback_id\":\"c" + i + "\",\"params\":{\"needForceUpdate\":true}}");
        }
        ((JsBridgeInterface) shadowWebView(b).getJavascriptInterface("WeiboJSBridgeDataTransfer"))
                .transferData("{\"scene\":\"SCENE_MESSAGEQUEUE\",\"data\":[" + q + "]}");
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        while (!l.isIdle()) {
            l.runOneTask();
            seen.append(last());
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(seen.toString(), seen.indexOf("\"c" + i + "\",\"__event_name\":\"loginWeiboAccount\",\"status\":200") > 0);
        }
    }

    @Test
    public void loginWithAlt() throws Exception {
        // alt1 stands for user 2002. A missing alt is answered 400, the first use logs in and logs
        // success=true, and a second use of the same alt fails with 553.
        am.registerAlt("alt1", new User("2002", "g2", null));
        String r = call(b, "loginWithALT", "{}");
        assertTrue(r, r.contains("400") && r.contains("Error:ALT is null."));
        call(b, "loginWithALT", "{\"alt\":\"alt1\"}");
        // The answer arrives after background work, so await idles the looper until it appears.
        await(() -> last().contains(OK));
        assertEquals("2002", am.getActiveUser().getUid());
        assertTrue(ShadowLog.getLogsForTag("login_result").get(0).msg.contains("success=true"));
        call(b, "loginWithALT", "{\"alt\":\"alt1\"}");
        await(() -> last().contains("553"));
        assertTrue(last(), last().contains("Error:invalid alt"));
    }

    @Test
    public void loginWithAltGotoSchemeOpensFillInfo() throws Exception {
        // A user with a goto scheme opens the fill-info screen, and the scheme is saved as
        // follow_scheme.
        am.registerAlt("alt3", new User("3003", "g3", "wb://fill"));
        call(b, "loginWithALT", "{\"alt\":\"alt3\"}");
        await(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertEquals("com.sina.weibo.lightning.account.NewFillUserInfoActivity",
                shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertEquals("wb://fill", b.getSharedPreferences("com.sina.weibo.lighting.action.account_new", 0)
                .getString("follow_scheme", null));
    }

    @Test
    public void loginWithAltOffWhitelistIsRefused() {
        // The flag is cleared and BrowserSettings.init rerun before the assertion, so a failing
        // assertion cannot leave the flag set. A page on example.com is refused with 553.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WeiboBrowser d = start(WeiboBrowser.class, "https://example.com/").get();
        String r = call(d, "loginWithALT", "{\"alt\":\"x\"}");
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        BrowserSettings.init();
        assertTrue(r, r.contains("553"));
    }

    @Test
    public void bindWeixinPassesWeChatsAnswer() throws Exception {
        // Without WeChat installed, the call is answered at once with status 200 and success 0.
        String r = call(b, "bindWeixin", null);
        assertTrue(r, r.contains(OK) && r.contains("\"success\":0"));
        // Registering a launcher activity for com.tencent.mm makes WeChat appear installed. The
        // call then starts it, and the auth response is passed back as success 1 with its message.
        ComponentName wx = new ComponentName("com.tencent.mm", "com.tencent.mm.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(wx);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(wx, f);
        call(b, "bindWeixin", "{}");
        assertEquals("com.tencent.mm", shadowOf(b).getNextStartedActivity().getComponent().getPackageName());
        ShareManager.getInstance(app).onAuthResponse(true, "c1");
        idle();
        assertTrue(last(), last().contains("\"success\":1") && last().contains("\"msg\":\"c1\""));
    }
}
