/*
 * Runtime-retained marker that ties a method to a message topic by its name string.
 */
package cn.dorvedor.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 订阅话题：话题上的每条消息都交给该任务函数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeMessage {
    String topic();
}
