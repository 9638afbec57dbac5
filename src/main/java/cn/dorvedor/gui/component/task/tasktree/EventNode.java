/*
 * Tree node value whose display text is the event name given at construction.
 */
package cn.dorvedor.gui.component.task.tasktree;

public class EventNode {
    private String name;

    public EventNode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
