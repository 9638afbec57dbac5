/*
 * Holds the topic a received message came from, set once at construction and read through
 * getTopic.
 */
package cn.dorvedor.core.server.message;

/**
 * 回调收到的消息来源
 */
public class MessageSource {
    private String topic;

    public MessageSource(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }
}
