/* Stand-in for the maker's framework library (wcff): a registry of app services by type. */
package com.sina.weibo.wcff.service;

import android.content.Context;

import com.sina.weibo.wcfc.utils.AppContextHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public <T> void register(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }

    public <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    public Context getAppContext() {
        return AppContextHolder.getContext();
    }
}
