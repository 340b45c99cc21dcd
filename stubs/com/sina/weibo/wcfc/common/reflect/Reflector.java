/* Stand-in for the maker's framework library (wcfc): invokes a method by name through reflection. */
package com.sina.weibo.wcfc.common.reflect;

import java.lang.reflect.Method;

public class Reflector {
    public Reflector() {
    }

    public Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        Class<?> cls = target.getClass();
        Method method;
        try {
            method = cls.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            method = null;
            for (Class<?> c = cls; c != null && method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (method == null) {
                throw e;
            }
            method.setAccessible(true);
        }
        return method.invoke(target, args);
    }
}
