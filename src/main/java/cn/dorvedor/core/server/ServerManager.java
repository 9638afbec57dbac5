package cn.dorvedor.core.server;

import cn.dorvedor.core.annotation.FilterMessage;
import cn.dorvedor.core.annotation.FilterTask;
import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.module.communication.TCPRespStatusType;
import cn.dorvedor.module.communication.TCPResponse;
import cn.dorvedor.util.Strings;
import cn.dorvedor.util.Sugar;
import cn.dorvedor.util.reflect.TypeNode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 任务服务：注册任务，按名称运行任务函数（每个任务一个线程），管理话题和参数
 */
public class ServerManager {
    /**
     * Read only by the first call to me(), so setSetup must come before it. A later setSetup never
     * starts anything.
     */
    private static Setup setup;
    private static volatile ServerManager instance;
    private static String identification;

    private final List<AbstractTask> tasks = new CopyOnWriteArrayList<>();
    private final Map<String, MessageHandle> messageHandles = new ConcurrentHashMap<>();
    private final Map<AbstractTask, ScheduledExecutorService> executors = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<String, Method>> functions = new ConcurrentHashMap<>();
    private final List<SimpleEntry<AbstractTask, String>> taskFilters = new CopyOnWriteArrayList<>();
    private final List<SimpleEntry<AbstractTask, String>> messageFilters = new CopyOnWriteArrayList<>();

    private ServerManager() {
    }

    public static void setSetup(Setup setup) {
        ServerManager.setup = setup;
    }

    /**
     * Creation is double-checked on the volatile instance. Setup starts once and its stop runs at
     * JVM shutdown. SystemInfoTask is registered before the lock is released.
     */
    public static ServerManager me() {
        if (instance == null) {
            synchronized (ServerManager.class) {
                if (instance == null) {
                    instance = new ServerManager();
                    if (setup != null) {
                        setup.start();
                        Runtime.getRuntime().addShutdownHook(new Thread(setup::stop));
                    }
                    instance.register(new SystemInfoTask());
                }
            }
        }
        return instance;
    }

    /**
     * 本服务的标识：主机名
     */
    public static synchronized String getIdentification() {
        // Resolved once and cached for the life of the process. An unresolvable host name falls
        // back to "localhost".
        if (identification == null) {
            try {
                identification = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                identification = "localhost";
            }
        }
        return identification;
    }

    public synchronized <T extends AbstractTask> T register(T task) {
        TaskProperties properties = task.getClass().getAnnotation(TaskProperties.class);
        // Tasks without TaskProperties count as unique. A unique task replaces every task of the
        // same name, and the old one's filters and subscriptions are dropped by identity so they
        // stop firing. Removing while iterating is allowed because the copy-on-write loop walks a
        // snapshot.
        if (properties == null || properties.unique()) {
            for (AbstractTask old : tasks) {
                if (old.getName().equals(task.getName())) {
                    // the replaced task leaves with its filters and subscriptions
                    tasks.remove(old);
                    taskFilters.removeIf(filter -> filter.getKey() == old);
                    messageFilters.removeIf(filter -> filter.getKey() == old);
                    messageHandles.values().forEach(handle -> handle.unsubscribe(old));
                }
            }
        }
        // This snapshot is taken before adding, so the new task's own task filters see every
        // earlier task but never the task itself.
        List<AbstractTask> registered = new ArrayList<>(tasks);
        tasks.add(task);
        // Earlier filters hear of the new task before its own filters are added. Each call is
        // queued on the filter owner's thread, not run here.
        for (SimpleEntry<AbstractTask, String> filter : taskFilters) {
            run(filter.getKey(), filter.getValue(), task);
        }

        for (Method method : task.getClass().getMethods()) {
            TaskFunction function = method.getAnnotation(TaskFunction.class);
            if (function == null) {
                continue;
            }
            SubscribeMessage subscribe = method.getAnnotation(SubscribeMessage.class);
            if (subscribe != null) {
                // A subscribed function must take at least one parameter, or this index throws.
                getOrCreateMessageHandle(subscribe.topic(), new TypeNode(method.getGenericParameterTypes()[0]))
                        .subscribe(task, function.name());
            }
            if (method.isAnnotationPresent(FilterTask.class)) {
                taskFilters.add(new SimpleEntry<>(task, function.name()));
                for (AbstractTask other : registered) {
                    run(task, function.name(), other);
                }
            }
            if (method.isAnnotationPresent(FilterMessage.class)) {
                messageFilters.add(new SimpleEntry<>(task, function.name()));
                // Only existing handles are sent here. Later handles reach the filter through
                // getOrCreateMessageHandle.
                for (MessageHandle handle : messageHandles.values()) {
                    run(task, function.name(), handle);
                }
            }
        }
        return task;
    }

    /**
     * Matches the task by identity and the function by name. Message filters stay.
     */
    public void removeRegisterTaskCallback(AbstractTask task, String function) {
        taskFilters.removeIf(filter -> filter.getKey() == task && filter.getValue().equals(function));
    }

    /**
     * With unique = false several tasks share a name, and the earliest registered one is returned.
     * Returns null when none matches.
     */
    public AbstractTask getTaskByName(String name) {
        for (AbstractTask task : tasks) {
            if (task.getName().equals(name)) {
                return task;
            }
        }
        return null;
    }

    List<AbstractTask> getTasks() {
        return tasks;
    }

    public void run(AbstractTask task, String function, Object... args) {
        run(task, 0L, function, args);
    }

    /**
     * 延时运行任务函数，同一任务的函数在它自己的线程上依次运行
     */
    public void run(AbstractTask task, long delayMillis, String function, Object... args) {
        // There is one single-thread scheduler per task instance, made on first use. A task's
        // functions never overlap, and equal-delay calls run in submit order. The non-daemon
        // thread carries the task's name and keeps the JVM running.
        executors.computeIfAbsent(task, t -> Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, t.getName());
            thread.setDaemon(false);
            return thread;
        })).schedule(() -> {
            // A throw would otherwise sit unseen in the discarded future. Printing it leaves the
            // thread free for the next queued call.
            try {
                invoke(task, function, args);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void delayRun(AbstractTask task, long delayMillis, String function, Object... args) {
        run(task, delayMillis, function, args);
    }

    /**
     * 立即运行某个服务上任务的函数；只有本服务可以访问
     */
    public TCPResponse call(String identification, String taskName, String function, Object... args) {
        AbstractTask task = getTaskByName(taskName);
        if (!getIdentification().equals(identification) || task == null) {
            return new TCPResponse(TCPRespStatusType.FAILURE, null);
        }
        try {
            return new TCPResponse(TCPRespStatusType.SUCCESS, invoke(task, function, args));
        } catch (Throwable e) {
            return new TCPResponse(TCPRespStatusType.FAILURE, e.getMessage());
        }
    }

    /**
     * Unwrapping hands the caller the function's own exception. Arguments must match the method's
     * parameters in number and type.
     */
    private Object invoke(AbstractTask task, String function, Object... args) throws Throwable {
        Method method = functions(task.getClass()).get(function);
        if (method == null) {
            throw Sugar.makeThrow("No function %s in task %s", function, task.getName());
        }
        try {
            return method.invoke(task, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    Map<String, Method> functions(Class<?> taskClass) {
        // Built once per class and cached. If two methods share a TaskFunction name, the one kept
        // depends on getMethods order, which is unspecified.
        return functions.computeIfAbsent(taskClass, c -> {
            Map<String, Method> methods = new HashMap<>();
            for (Method method : c.getMethods()) {
                TaskFunction function = method.getAnnotation(TaskFunction.class);
                if (function != null) {
                    method.setAccessible(true);
                    methods.put(function.name(), method);
                }
            }
            return methods;
        });
    }

    public Object getConfig(AbstractTask task, String name) {
        try {
            return parameterField(task, name).get(task);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 设置任务参数，按字段类型转换，然后运行参数的 event
     */
    public void setConfig(AbstractTask task, String name, Object value) {
        Field field = parameterField(task, name);
        // Every value goes through its trimmed string form: 5 becomes "5" and then Integer 5. A
        // null value becomes "null", which a number field rejects with NumberFormatException.
        String text = String.valueOf(value).trim();
        Class<?> type = field.getType();
        // Other field types receive the string, and Field.set rejects it unless the field takes a
        // String.
        Object converted = text;
        if (type == int.class || type == Integer.class) {
            converted = Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            converted = Long.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            converted = Double.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            // Anything but "true", ignoring case, gives false rather than an error.
            converted = Boolean.valueOf(text);
        }
        try {
            field.set(task, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Never null, since parameterField only returns annotated fields. The event is queued on
        // the task's thread with the converted value, after the field is set.
        String event = field.getAnnotation(TaskParameter.class).event();
        if (Strings.isNotBlank(event)) {
            run(task, event, converted);
        }
    }

    private Field parameterField(AbstractTask task, String name) {
        // Walks up the superclasses so inherited parameters are found, and a match in the subclass
        // wins. setAccessible is needed for private fields.
        for (Class<?> c = task.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                TaskParameter parameter = field.getAnnotation(TaskParameter.class);
                if (parameter != null && parameter.name().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw Sugar.makeThrow("No parameter %s in task %s", name, task.getName());
    }

    /**
     * Synchronized so concurrent callers on one topic share one handle, and the message filters
     * run once for it. The type argument is unchecked.
     */
    public synchronized <T> MessageHandle<T> getOrCreateMessageHandle(String topic, TypeNode type) {
        MessageHandle<T> handle = messageHandles.get(topic);
        if (handle == null) {
            handle = new MessageHandle<>(topic);
            messageHandles.put(topic, handle);
            for (SimpleEntry<AbstractTask, String> filter : messageFilters) {
                run(filter.getKey(), filter.getValue(), handle);
            }
        }
        return handle;
    }
}
