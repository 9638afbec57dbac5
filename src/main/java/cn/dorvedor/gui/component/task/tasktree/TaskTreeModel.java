package cn.dorvedor.gui.component.task.tasktree;

import cn.dorvedor.core.annotation.InjectMessage;
import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.module.communication.TCPRespStatusType;
import cn.dorvedor.module.communication.TCPResponse;
import cn.dorvedor.util.lambda.LambdaFunWithName;
import cn.dorvedor.util.reflect.TypeFetch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Several instances may exist; the tree panel reuses the one registered under this name.
 */
@TaskProperties(name = "TaskTreeModel", unique = false)
public class TaskTreeModel extends AbstractTask {

    private Map<String, LambdaFunWithName> changeUIEvent = new HashMap<>();
    private DefaultTreeModel rootModel;
    @InjectMessage(topic = "_gui::current_user")
    private MessageHandle<String> currentUserMessageHandle;

    /**
     * The model exists before resetRoot runs because resetRoot replaces its root; registration
     * happens only after the first build.
     */
    public TaskTreeModel(String... name) {
        super(name);
        rootModel = new DefaultTreeModel(new DefaultMutableTreeNode(null));
        resetRoot();
        ServerManager.me().register(this);
    }

    /**
     * The tree is rebuilt from the first value on the current-user handle rather than from the
     * argument.
     */
    @SubscribeMessage(topic = "_gui::current_user")
    @TaskFunction(name = "changeUser")
    public void changeUser(String userId) {
        resetRoot();
    }

    /**
     * Events are keyed by name, so adding one with an existing name replaces the earlier one.
     */
    public void addChangeEvent(LambdaFunWithName fun) {
        changeUIEvent.put(fun.getName(), fun);
    }

    public void removeChangeEvent(String funName) {
        changeUIEvent.remove(funName);
    }

    /**
     * Rebuilds the whole tree: root for the user, one child per task name, and under each the
     * event names. Falls back to the local identification when no user has been published.
     */
    private void resetRoot() {
        String userId = currentUserMessageHandle.getFirstData();
        if (userId == null) {
            userId = ServerManager.getIdentification();
        }

        // The root is swapped in before any remote call, so if the task-name query fails the tree
        // shows only this empty root.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new RootNode(userId));
        rootModel.setRoot(root);

        //查询用户包含的所有类型的 任务名称，将他们添加到节点树中
        TCPResponse response = ServerManager.me().call(userId, "SystemInfoTask", "getTaskNames");
        if (response.getStatus().equals(TCPRespStatusType.SUCCESS)) {
            // The anonymous TypeFetch subclass keeps the generic List<String> type so the result
            // can be converted to it.
            List<String> taskNames = (List<String>) response.getResult(new TypeFetch<List<String>>() {}.getTypeNode());

            // TreeSet sorts the names and drops duplicates, so tasks appear in alphabetical order
            // once each.
            for (String taskName : new TreeSet<>(taskNames)) {
                TaskNode taskNode = new TaskNode(taskName);

                DefaultMutableTreeNode taskTreeNode = new DefaultMutableTreeNode(taskNode);
                root.add(taskTreeNode);

                response =
                        ServerManager.me().call(userId, "SystemInfoTask", "getEventNames", taskName);
                // If the event query fails, the task node stays without children.
                if (response.getStatus().equals(TCPRespStatusType.SUCCESS)) {
                    List<String> eventNames =
                            (List<String>) response.getResult(new TypeFetch<List<String>>() {}.getTypeNode());

                    // The "初始化" entry is always first and is only added when the event query
                    // succeeded.
                    taskTreeNode.add(new DefaultMutableTreeNode(new EventNode("初始化")));
                    for (String eventName : eventNames) {
                        taskTreeNode.add(new DefaultMutableTreeNode(new EventNode(eventName)));
                    }
                }
            }

            // Children were added straight to the nodes, which fires no model events, so a reload
            // is queued on the Swing event thread after the tree is complete.
            SwingUtilities.invokeLater(rootModel::reload);
        }


    }

    public DefaultTreeModel getRoot() {
        return rootModel;
    }
}
