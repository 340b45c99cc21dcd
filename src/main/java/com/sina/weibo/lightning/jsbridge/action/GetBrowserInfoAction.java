/*
 * Answers a JS bridge request with client and session details. Values from AppConfig and the
 * active user's uid are always sent. The host's statistics entries are added only when the host is
 * a WeiboContext. The reply is always status OK, even if some fields could not be added.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.wcff.WeiboContext;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.config.ConfigManager;
import com.sina.weibo.wcff.config.impl.AppConfig;
import com.sina.weibo.wcff.service.ServiceManager;
import com.sina.weibo.wcff.statistics.model.StatisticsInfo;

import java.util.Map;

import org.json.JSONObject;

public class GetBrowserInfoAction extends AbstractBrowserAction {

    @Override
    public void startAction(Activity host, BridgeRequest jsRequest) {
        // The result is built only after getBrowserInfo has filled param, so whatever was added
        // before any exception is still sent.
        BridgeResult result = new BridgeResult();
        JSONObject param = new JSONObject();
        getBrowserInfo(host, param);
        result.setFailed(false);
        result.setParams(param);
        result.setStatusCode(StatusCode.STATUS_CODE_OK);
        setResultAndFinish(result);
    }

    private void getBrowserInfo(Activity host, JSONObject param) {
        ConfigManager configManager = ServiceManager.getInstance().get(ConfigManager.class);
        AppConfig appConfig = (AppConfig) configManager.getConfig(0);

        String clientVersion = appConfig.getClientVersion();
        String wm = appConfig.getWm();
        String oldwm = appConfig.getOldWm();
        String from = appConfig.getFrom();
        String ua = appConfig.getUa();
        String cValue = appConfig.getC();

        AccountManager accountManager = ServiceManager.getInstance().get(AccountManager.class);
        User activeUser = accountManager.getActiveUser();
        // A logged-out user gives "" rather than omitting uid.
        String uid = "";
        if (activeUser != null) {
            uid = activeUser.getUid();
        }

        Map<String, String> info = null;
        String displayModel = null;
        // A host that is not a WeiboContext leaves info null, and the fid, lfid, uicode, luicode
        // and source_sight fields are skipped.
        if (host instanceof WeiboContext) {
            StatisticsInfo fullStatisticsInfo = ((WeiboContext) host).getStatisticsInfo();
            info = fullStatisticsInfo.getInfoMap();
            displayModel = info.get("uicode");
        }
        try {
            // Only clientVersion is checked for emptiness. from, wm, oldwm, ua and c are put as
            // they are; with Android's JSONObject a null value removes the key, so null config
            // values are simply absent.
            if (!TextUtils.isEmpty(clientVersion)) {
                param.put("clientVersion", clientVersion);
            }
            param.put("from", from);
            param.put("wm", wm);
            param.put("oldwm", oldwm);
            param.put("ua", ua);
            param.put("c", cValue);
            param.put("uid", uid);

            // Each statistics key is copied only when it is present and non-empty.
            if (info != null) {
                String fid = info.get("fid");
                if (!TextUtils.isEmpty(fid)) {
                    param.put("fid", fid);
                }

                String lfid = info.get("lfid");
                if (!TextUtils.isEmpty(lfid)) {
                    param.put("lfid", lfid);
                }

                String uicode = info.get("uicode");
                if (!TextUtils.isEmpty(uicode)) {
                    param.put("uicode", uicode);
                }

                String luicode = info.get("luicode");
                if (!TextUtils.isEmpty(luicode)) {
                    param.put("luicode", luicode);
                }

                String sourceSight = info.get("source_sight");
                if (!TextUtils.isEmpty(sourceSight)) {
                    param.put("source_sight", sourceSight);
                }
            }
        } catch (Exception e) {
        }
    }

}
