/*
 * Share text for the bridge: icon, title, description, audio source and SMS text. Every field
 * starts as "", so the getters return null only after a setter is given null. The JSON constructor
 * fills the fields through fillFrom rather than through parseJson.
 */
package com.sina.weibo.lightning.jsbridge.model;

import com.sina.weibo.wcff.model.BaseJsonModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *
 * 分享的数据
 */

public class ShareContent extends BaseJsonModel implements Serializable {

    private String icon = "";

    private String title = "";

    private String description = "";

    private String audioSource = "";

    private String sms = "";

    public ShareContent() {

    }

    /**
     * A null jsonObject leaves every field at "".
     */
    public ShareContent(JSONObject jsonObject) {
        fillFrom(jsonObject);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public BaseJsonModel parseJson(JSONObject jsonObject) {
        return null;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    /**
     * Null input keeps the current values. Otherwise missing keys become "" through optString.
     * This reads "description" and "audio_source", unlike the "desc" key used by
     * JsBridgeShareData.parse.
     */
    public void fillFrom(JSONObject jsonObject) {
        if (jsonObject != null) {
            icon = jsonObject.optString("icon");
            title = jsonObject.optString("title");
            description = jsonObject.optString("description");
            audioSource = jsonObject.optString("audio_source");
            // The explicit "" default gives the same result as the one-argument optString used for
            // the other keys.
            sms = jsonObject.optString("sms", "");
        }
    }
}
