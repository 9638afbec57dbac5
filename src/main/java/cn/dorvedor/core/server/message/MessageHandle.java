package cn.dorvedor.core.server.message;

import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一个话题的消息句柄：保存最新的数据，并把每条数据交给订阅者
 */
public class MessageHandle<T> {
    private final String topic;
    /**
     * Volatile so the newest push is visible to getFirstData on other threads.
     */
    private volatile T data;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public MessageHandle(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public void pushSubData(T data) {
        // Stored before delivery, so getFirstData already returns it while subscribers are still
        // queued. Each delivery is queued on the subscriber's task thread, and callbacks get the
        // MessageSource as a second argument.
        this.data = data;
        for (Subscriber subscriber : subscribers) {
            if (subscriber.source == null) {
                ServerManager.me().run(subscriber.task, subscriber.function, data);
            } else {
                ServerManager.me().run(subscriber.task, subscriber.function, data, subscriber.source);
            }
        }
    }

    /**
     * 最新的数据，没有时为 null
     */
    public T getFirstData() {
        return data;
    }

    /**
     * 订阅：任务函数只收到数据
     */
    public void subscribe(AbstractTask task, String function) {
        subscribers.add(new Subscriber(task, function, null));
    }

    /**
     * 回调：任务函数收到数据和消息来源
     */
    public void addCallback(AbstractTask task, String function, MessageSourceType type) {
        subscribers.add(new Subscriber(task, function, new MessageSource(topic)));
    }

    /**
     * 取消任务的全部订阅和回调
     */
    public void unsubscribe(AbstractTask task) {
        // Compares by identity and removes both the subscriptions and the callbacks of that task.
        subscribers.removeIf(subscriber -> subscriber.task == task);
    }

    private static class Subscriber {
        private final AbstractTask task;
        private final String function;
        private final MessageSource source;

        Subscriber(AbstractTask task, String function, MessageSource source) {
            this.task = task;
            this.function = function;
            this.source = source;
        }
    }
}
