/*
 * Tree node value whose display text is the task name given at construction.
 */
package cn.dorvedor.gui.component.task.tasktree;

public class TaskNode {
    private String name;

    public TaskNode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
