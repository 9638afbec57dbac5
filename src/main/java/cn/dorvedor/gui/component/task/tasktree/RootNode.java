/*
 * Tree node value whose display text is the root name given at construction.
 */
package cn.dorvedor.gui.component.task.tasktree;

public class RootNode {
    private String name;

    public RootNode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
