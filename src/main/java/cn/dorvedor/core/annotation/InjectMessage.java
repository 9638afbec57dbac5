/*
 * Marks a field that AbstractTask's constructor fills with the message handle for the named topic.
 */
package cn.dorvedor.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入话题的消息句柄
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectMessage {
    String topic();
}
