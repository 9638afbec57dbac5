/*
 * Small helpers for inheritance checks and formatted exceptions.
 */
package cn.dorvedor.util;

public class Sugar {

    /**
     * subClass 是否是 parentClass 或其子类
     */
    public static boolean checkInherit(Class<?> subClass, Class<?> parentClass) {
        return parentClass.isAssignableFrom(subClass);
    }

    /**
     * Returns rather than throws, so callers write throw makeThrow(...), as SystemInfoTask does.
     */
    public static RuntimeException makeThrow(String format, Object... args) {
        return new RuntimeException(String.format(format, args));
    }
}
