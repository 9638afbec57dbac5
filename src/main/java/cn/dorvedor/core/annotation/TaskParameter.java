/*
 * Field marker read by AbstractTask's constructor; name and value give the parameter key and
 * default string handed to ServerManager.setConfig.
 */
package cn.dorvedor.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 任务参数：默认值可以被系统属性 "任务名.参数名" 覆盖，设置后运行 event 指定的任务函数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TaskParameter {
    String name();

    String value();

    String event() default "";
}
