/*
 * Maps bridge action names and event names to handler class names and builds a new instance by
 * reflection each time one is asked for. The tables are static and filled once in the static
 * initializer. Lookups for an empty name, an unknown name or a class that fails to load or
 * instantiate are logged where reflection fails, and they return null, which the manager turns
 * into a 501 reply.
 */
package com.sina.weibo.lightning.jsbridge;

import android.text.TextUtils;

import com.sina.weibo.lightning.jsbridge.interfaces.ActionHandler;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeLifecycle;
import com.sina.weibo.wcfc.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsBridgeRegistry {

    /**
     * Keyed by the action name a page sends in a call request; the values are fully qualified
     * class names resolved with Class.forName.
     */
    private static Map<String, String> actionClasses = new HashMap<String, String>();
    /**
     * Keyed by the event name used in register and unregister requests.
     */
    private static Map<String, String> eventClasses = new HashMap<String, String>();
    private static String ACTION_PACKAGE = "com.sina.weibo.lightning.jsbridge.action.";
    private static String EVENT_PACKAGE = "com.sina.weibo.lightning.jsbridge.event.";
    static {
        actionClasses.put("pickImage", ACTION_PACKAGE + "PickImageAction");
        actionClasses.put("setBrowserTitle", ACTION_PACKAGE + "SetBrowserTitleAction");
        actionClasses.put("getBrowserInfo", ACTION_PACKAGE + "GetBrowserInfoAction");
        actionClasses.put("openMenu", ACTION_PACKAGE + "GetOpenMoreMenuAction");
        actionClasses.put("share", ACTION_PACKAGE + "ShareAction");

        actionClasses.put("loginWeiboAccount", ACTION_PACKAGE + "CookieSyncAction");
        actionClasses.put("bindWeixin", ACTION_PACKAGE + "BindWeixinAction");
        actionClasses.put("loginWithALT", ACTION_PACKAGE + "LoginWithALTAction");
        actionClasses.put("setSharingContent", ACTION_PACKAGE + "SharingContentAction");
        actionClasses.put("checkAvailability", ACTION_PACKAGE + "CheckAvailablityAction");
        actionClasses.put("getAid", ACTION_PACKAGE + "GetAidAction");

        //event
        eventClasses.put("_fontSettingChanged", EVENT_PACKAGE + "BrowserTextSizeChangeDispatcher");
        eventClasses.put("visibilityChange", EVENT_PACKAGE + "VisibilityChangeDispatcher");
    }

    /**
     * Returns a fresh handler per call, so handlers do not share state between requests; null
     * covers an empty name, an unknown name and any caught reflection failure.
     */
    public static ActionHandler createAction(String action) {
        ActionHandler jsbAction = null;

        if (!TextUtils.isEmpty(action)) {
            String actionClassName = actionClasses.get(action);
            if (!TextUtils.isEmpty(actionClassName)) {
                try {
                    Class<?> actionClass = Class.forName(actionClassName);
                    jsbAction = (ActionHandler) actionClass.newInstance();
                } catch (ClassNotFoundException e) {
                    Logger.printStackTrace(e);
                } catch (InstantiationException e) {
                    Logger.printStackTrace(e);
                } catch (IllegalAccessException e) {
                    Logger.printStackTrace(e);
                }
            }
        }

        return jsbAction;
    }

    /**
     * Only "_fontSettingChanged" is built as a default dispatcher; "visibilityChange" is created
     * only when a page registers for it. Each call returns new instances.
     */
    public static Map<String, BridgeLifecycle> createInitialEventDispatchers() {
        Map<String, BridgeLifecycle> eventDispatchers = new HashMap<>();
        String eventClassName = eventClasses.get("_fontSettingChanged");
        BridgeLifecycle event = instantiateEventDispatcher(eventClassName);
        if (event != null) {
            eventDispatchers.put("_fontSettingChanged", event);
        }
        return eventDispatchers;
    }

    private static BridgeLifecycle instantiateEventDispatcher(String eventClassName) {
        BridgeLifecycle event = null;
        try {
            Class<?> eventClass = Class.forName(eventClassName);
            event = (BridgeLifecycle) eventClass.newInstance();
        } catch (ClassNotFoundException e) {
            Logger.printStackTrace(e);
        } catch (InstantiationException e) {
            Logger.printStackTrace(e);
        } catch (IllegalAccessException e) {
            Logger.printStackTrace(e);
        }
        return event;
    }

    /**
     * An empty or unmapped name returns null before any reflection is tried.
     */
    public static BridgeLifecycle createEventDispatcher(String event) {
        BridgeLifecycle jsbEvent = null;

        if (!TextUtils.isEmpty(event)) {
            String eventClassName = eventClasses.get(event);
            if (!TextUtils.isEmpty(eventClassName)) {
                jsbEvent = instantiateEventDispatcher(eventClassName);
            }
        }

        return jsbEvent;
    }

    /**
     * Returns a new list copied from the map keys, so callers can change it freely; the order is
     * HashMap order and is not fixed.
     */
    public static List<String> getActionNames() {
        List<String> actions = new ArrayList<String>();
        actions.addAll(actionClasses.keySet());

        return actions;
    }

    public static List<String> getEventNames() {
        List<String> actions = new ArrayList<String>();
        actions.addAll(eventClasses.keySet());

        return actions;
    }

}
