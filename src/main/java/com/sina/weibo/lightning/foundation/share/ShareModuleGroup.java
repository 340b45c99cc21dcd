package com.sina.weibo.lightning.foundation.share;

/**
 * Which share sheet is shown: the browser's own (with its tools) or the one a page asked for.
 */
public class ShareModuleGroup {

    public enum ShareModule {
        BROWSER(true), BROWSER_JSBRIDGE(false);

        private final boolean browserTools;
        private boolean enabled = true;

        ShareModule(boolean browserTools) {
            this.browserTools = browserTools;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean hasBrowserTools() {
            return browserTools;
        }
    }
}
