/*
 * Task exposing lookup functions over the registry kept by ServerManager: the names of all
 * registered tasks, and the sorted function names of one task found by name.
 */
package cn.dorvedor.core.server;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.util.Sugar;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * 本服务的信息：已注册的任务和它们的任务函数
 */
@TaskProperties(name = "SystemInfoTask")
public class SystemInfoTask extends AbstractTask {

    /**
     * An explicit name overrides the TaskProperties name, as AbstractTask's constructor prefers
     * the first argument.
     */
    public SystemInfoTask(String... name) {
        super(name);
    }

    @TaskFunction(name = "getTaskNames")
    public List<String> getTaskNames() {
        List<String> taskNames = new ArrayList<>();
        for (AbstractTask task : ServerManager.me().getTasks()) {
            taskNames.add(task.getName());
        }
        return taskNames;
    }

    @TaskFunction(name = "getEventNames")
    public List<String> getEventNames(String taskName) {
        AbstractTask task = ServerManager.me().getTaskByName(taskName);
        // An unknown name raises a RuntimeException with the message "No task named X" instead of
        // returning an empty list.
        if (task == null) {
            throw Sugar.makeThrow("No task named %s", taskName);
        }
        // The TreeSet sorts the keys of the function map, so callers get alphabetical order, e.g.
        // {read, getTaskNames} becomes [getTaskNames, read].
        return new ArrayList<>(new TreeSet<>(ServerManager.me().functions(task.getClass()).keySet()));
    }
}
