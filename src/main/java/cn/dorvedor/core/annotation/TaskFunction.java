/*
 * Runtime-retained method marker giving the name under which a task function is looked up and run,
 * such as the names passed to ServerManager.run.
 */
package cn.dorvedor.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 可以通过名称运行的任务函数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskFunction {
    String name();
}
