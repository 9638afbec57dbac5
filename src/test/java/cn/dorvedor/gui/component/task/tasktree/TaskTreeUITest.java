package cn.dorvedor.gui.component.task.tasktree;

import cn.dorvedor.Recorder;
import cn.dorvedor.core.server.ServerManager;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskTreeUITest {

    private static List<String> children(TreeNode node) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            names.add(node.getChildAt(i).toString());
        }
        return names;
    }

    @Test
    void treeListsTheServersTasksWithTheirEvents() throws Exception {
        // Constructing the UI registers the TaskTreeModel task fetched below.
        new TaskTreeUI();
        TaskTreeModel model = (TaskTreeModel) ServerManager.me().getTaskByName("TaskTreeModel");
        TreeNode root = (TreeNode) model.getRoot().getRoot();
        assertEquals(ServerManager.getIdentification(), root.toString());
        // Expects exactly these names, so no other test in this JVM may have registered tasks
        // first.
        assertEquals(List.of("SystemInfoTask"), children(root));
        assertEquals(List.of("初始化", "getEventNames", "getTaskNames"), children(root.getChildAt(0)));

        Recorder.of();
        // The tree is expected to list the tasks again, now three, once this server's
        // identification is pushed as the current user.
        ServerManager.me().getOrCreateMessageHandle("_gui::current_user", null).pushSubData(ServerManager.getIdentification());
        // Polls up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && ((TreeNode) model.getRoot().getRoot()).getChildCount() < 3; i++) {
            Thread.sleep(20);
        }
        root = (TreeNode) model.getRoot().getRoot();
        assertEquals(List.of("Recorder", "SystemInfoTask", "TaskTreeModel"), children(root));
        assertEquals(List.of("初始化", "record"), children(root.getChildAt(0)));
        assertEquals(List.of("初始化", "changeUser"), children(root.getChildAt(2)));
    }
}
