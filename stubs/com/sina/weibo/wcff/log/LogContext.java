/* Stand-in for the maker's framework library (wcff): marks objects that give logging context. */
package com.sina.weibo.wcff.log;

public interface LogContext {
}
