/*
 * Holds arbitrary values by string key for BrowserManager; get returns null for a missing key and
 * clear empties everything.
 */
package com.sina.weibo.lightning.browser;

import java.util.HashMap;
import java.util.Map;

public class BrowserStorage {
   private Map<String, Object> values;
  
   public BrowserStorage() {
      values = new HashMap<String, Object>();
   }
  
   public void put(String key, Object value) {
       values.put(key, value);
   }
   
   public Object get(String key) {
       return values.get(key);
   }
   
   public void clear() {
       values.clear();
   }
}
