/*
 * Serves local files to a WebView through generated https URLs. buildResourceUrl stores a
 * ResourceInfo under a random id and returns a URL with that id as its first path segment.
 * findResource reverses this: it accepts only hierarchical URLs whose host is in the host set and
 * looks up the first path segment. createResponse opens the stored file as the response body. The
 * single instance shares both collections across all callers.
 */
package com.sina.weibo.lightning.jsbridge.resource;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.sina.weibo.wcfc.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 通过生成的 https 地址向 WebView 提供本地文件
 */
public class LocalResourceManager {

    /**
     * Maps each generated id to its file description. Nothing here removes entries.
     */
    private Map<String, ResourceInfo> resources = new HashMap<>();
    /**
     * Hosts whose URLs findResource will resolve. The set starts with the fixed host and grows
     * with hosts passed to buildResourceUrl.
     */
    private Set<String> trustedHosts = new HashSet<>();

    private static LocalResourceManager instance;

    private LocalResourceManager() {
        trustedHosts.add("webresource.example");
    }

    public static LocalResourceManager getInstance() {
        if (instance == null) {
            instance = new LocalResourceManager();
        }
        return instance;
    }

    public String buildResourceUrl(ResourceInfo info, String host) {
        String id = generateId();
        resources.put(id, info);
        String result;
        if (TextUtils.isEmpty(host) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = "https://webresource.example/" + id;
        } else {
            trustedHosts.add(host);
            result = "https://" + host + "/" + id;
        }
        return result;
    }

    /**
     * Removing the four hyphens from the 36-character UUID leaves a 32-character hex id.
     */
    private String generateId() {
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-", "");
    }

    public WebResourceResponse createResponse(String url) {
        ResourceInfo info = findResource(url);
        if (info != null) {
            String mimeType = info.getMimeType();
            String encoding = info.getEncoding();
            String path = info.getLocalPath();

            FileInputStream stream = null;
            try {
                stream = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                Logger.e("LocalResourceManager", "", e);
            }
            if (stream != null) {
                Map<String, String> headers = new HashMap<>();
                WebResourceResponse resourceResponse = new WebResourceResponse(mimeType, encoding, stream);
                // On Lollipop or later, the response is marked 200 OK and allows any origin, so
                // pages on other origins can read it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    headers.put("Access-Control-Allow-Origin", "*");
                    resourceResponse.setStatusCodeAndReasonPhrase(200, "OK");
                    resourceResponse.setResponseHeaders(headers);
                }
                return resourceResponse;
            }
        }
        return null;
    }

    public ResourceInfo findResource(String url) {
        ResourceInfo result = null;
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical() && trustedHosts.contains(uri.getHost())) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() >= 1) {
                String id = pathSegments.get(0);
                if (!TextUtils.isEmpty(id)) {
                    result = resources.get(id);
                }
            }
        }
        return result;
    }

}
