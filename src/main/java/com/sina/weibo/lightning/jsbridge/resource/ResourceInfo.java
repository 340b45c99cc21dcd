/*
 * Describes one local file served by LocalResourceManager. The MIME type and encoding are passed
 * to WebResourceResponse, and the file at the path is opened as the response body.
 */
package com.sina.weibo.lightning.jsbridge.resource;

/**
 * @see LocalResourceManager
 */
public class ResourceInfo {

    private String mimeType;

    private String encoding;

    private String localPath;
    private long timestamp = 0;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
