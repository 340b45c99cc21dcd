/*
 * Reads an API ticket reply from its "result" object: the ticket, its expire_time, the domain and
 * the list of API names. parseJson fills these fields, and getApis exposes the names without ever
 * returning null.
 */
package com.sina.weibo.lightning.jsbridge.model;

import com.sina.weibo.wcff.model.BaseJsonModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiTicketInfo extends BaseJsonModel implements Serializable {

    private String ticket;

    private long expireTime;

    private List<String> apis;

    private List<String> apiCache;

    private String domain;

    public ApiTicketInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public BaseJsonModel parseJson(JSONObject jsonObject) {
        // The lists are created here if they are still null so the loop below can append to them.
        // A second parse adds to the same list instead of replacing it.
        if (apis == null) {
            apis = new ArrayList<>();
        }
        if (apiCache == null) {
            apiCache = new ArrayList<>();
        }
        // If there is no "result" object, the ticket, domain and expire time keep their earlier
        // values. optString and optLong give "" and 0 for missing keys.
        JSONObject jsonResult = jsonObject.optJSONObject("result");
        if (jsonResult != null) {
            ticket = jsonResult.optString("ticket");
            expireTime = jsonResult.optLong("expire_time");
            domain = jsonResult.optString("domain");
            JSONArray jsonApis = jsonResult.optJSONArray("apis");
            if (jsonApis != null) {
                for (int i = 0; i < jsonApis.length(); i++) {
                    String api = jsonApis.optString(i);
                    apis.add(api);
                }
            }
        }
        return this;
    }


    public List<String> getApis() {
        if (apis == null) {
            apis = new ArrayList<>();
        }
        return apis;
    }
}
