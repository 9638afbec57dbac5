package cn.dorvedor;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageSource;
import cn.dorvedor.core.server.message.MessageSourceType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A task that keeps every message of the topics it is given, in order.
 */
@TaskProperties(name = "Recorder", unique = false)
public class Recorder extends AbstractTask {
    private final Map<String, List<Object>> messages = new ConcurrentHashMap<>();

    public static Recorder of(String... topics) {
        // Recorder is unique = false, so each of() adds another Recorder instead of replacing an
        // earlier one and dropping its callbacks.
        Recorder recorder = ServerManager.me().register(new Recorder());
        for (String topic : topics) {
            // A callback rather than a subscription, so record also gets the MessageSource and can
            // file each message under its topic.
            ServerManager.me().getOrCreateMessageHandle(topic, null).addCallback(recorder, "record", MessageSourceType.RAM);
        }
        return recorder;
    }

    @TaskFunction(name = "record")
    public void record(Object message, MessageSource source) {
        // Copy-on-write because tests read these lists while the task thread appends.
        messages.computeIfAbsent(source.getTopic(), topic -> new CopyOnWriteArrayList<>()).add(message);
    }

    /** Waits up to 5 s until the topic's newest message matches; returns it. */
    @SuppressWarnings("unchecked")
    public <T> T awaitLatest(String topic, Predicate<T> condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Only the newest message is tested. A match already followed by another message is
            // missed.
            List<Object> list = messages.getOrDefault(topic, List.of());
            if (!list.isEmpty() && condition.test((T) list.get(list.size() - 1))) {
                return (T) list.get(list.size() - 1);
            }
        }
        throw new AssertionError(topic + ": no matching message");
    }

    public int count(String topic) {
        return messages.getOrDefault(topic, List.of()).size();
    }

    /** Waits up to 5 s for the topic's count-th message; returns them all. */
    @SuppressWarnings("unchecked")
    public <T> List<T> await(String topic, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (messages.getOrDefault(topic, List.of()).size() >= count) {
                break;
            }
        }
        // This is the live list, and it can keep growing after it is returned.
        List<T> list = (List<T>) messages.getOrDefault(topic, List.of());
        if (list.size() < count) {
            throw new AssertionError(topic + ": " + list.size() + " messages, expected " + count);
        }
        return list;
    }
}
