/*
 * Base class whose constructor configures each task by reflection, so subclass fields are set up
 * before the subclass constructor body runs. The name is fixed first because parameter lookups key
 * system properties on it. Each field in the subclass chain is then checked: TaskParameter values
 * go to ServerManager.setConfig, and InjectMessage fields receive the handle ServerManager returns
 * for their topic and generic type. asyncRunDelay forwards to ServerManager.run with a delay.
 */
package cn.dorvedor.core.server.executor;

import cn.dorvedor.core.annotation.InjectMessage;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.util.Strings;
import cn.dorvedor.util.reflect.TypeNode;

import java.lang.reflect.Field;

/**
 * 所有任务的基类。构造时配置任务：参数取默认值或系统属性 "任务名.参数名"，消息句柄按话题注入
 */
public abstract class AbstractTask {
    private final String name;

    public AbstractTask(String... name) {
        TaskProperties properties = getClass().getAnnotation(TaskProperties.class);
        // Only the first vararg is used; a null array or a call with no arguments falls through to
        // the annotation, then to the simple class name.
        if (name != null && name.length > 0) {
            this.name = name[0];
        } else if (properties != null && Strings.isNotBlank(properties.name())) {
            this.name = properties.name();
        } else {
            this.name = getClass().getSimpleName();
        }

        // Walks from the runtime class up to, but not including, AbstractTask, so fields declared
        // in intermediate subclasses are configured too; getDeclaredFields includes private
        // fields.
        for (Class<?> c = getClass(); c != AbstractTask.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                TaskParameter parameter = field.getAnnotation(TaskParameter.class);
                if (parameter != null) {
                    // Example: task LogietchF710X with parameter devicePath reads the system
                    // property LogietchF710X.devicePath, falling back to the annotation's value.
                    String value = System.getProperty(this.name + "." + parameter.name(), parameter.value());
                    ServerManager.me().setConfig(this, parameter.name(), value);
                }
                InjectMessage inject = field.getAnnotation(InjectMessage.class);
                if (inject != null) {
                    // Private fields cannot be written by reflection without this.
                    field.setAccessible(true);
                    try {
                        // The field's full generic type, e.g. MessageHandle<MsgJoystick>, is
                        // wrapped in a TypeNode and passed along with the topic.
                        field.set(this, ServerManager.me().getOrCreateMessageHandle(inject.topic(), new TypeNode(field.getGenericType())));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * Schedules the named task function on this task after delayMillis through ServerManager.
     */
    public void asyncRunDelay(String function, long delayMillis) {
        ServerManager.me().run(this, delayMillis, function);
    }

    public String getName() {
        return name;
    }
}
