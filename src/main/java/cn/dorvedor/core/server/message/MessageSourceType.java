/*
 * Kinds of message origin; the only constant is in-process memory.
 */
package cn.dorvedor.core.server.message;

public enum MessageSourceType {
    /**
     * 本进程内存中的消息
     */
    RAM,
}
