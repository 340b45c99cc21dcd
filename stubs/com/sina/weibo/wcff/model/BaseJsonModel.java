/* Stand-in for the maker's framework library (wcff): base for models filled from JSON. */
package com.sina.weibo.wcff.model;

import org.json.JSONObject;

public abstract class BaseJsonModel {
    public BaseJsonModel() {
    }

    public BaseJsonModel(JSONObject json) {
        parseJson(json);
    }

    public abstract BaseJsonModel parseJson(JSONObject json);
}
