/*
 * Class marker read by AbstractTask's constructor; a non-blank name becomes the task name when
 * none is passed in, and a blank one falls back to the simple class name.
 */
package cn.dorvedor.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 任务属性：任务名称，以及同名任务是否只保留一个
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskProperties {
    String name() default "";

    boolean unique() default true;
}
