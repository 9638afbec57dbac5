package cn.dorvedor.gui.component.task.tasktree;

import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.gui.UISetup;
import cn.dorvedor.gui.component.task.bottomoverview.BottomOverviewUI;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Panel showing the shared task tree model as a read-only tree.
 */
public class TaskTreeUI extends JPanel {
    private JTree jTree;
    private TaskTreeModel taskModel;

    /**
     * Reuses the registered TaskTreeModel if there is one; otherwise a new one is created, and its
     * constructor registers it, so later panels share it.
     */
    public TaskTreeUI() {
        this(ServerManager.me().getTaskByName("TaskTreeModel") == null ?
                     new TaskTreeModel() : (TaskTreeModel) ServerManager.me().getTaskByName("TaskTreeModel"));
    }

    private TaskTreeUI(TaskTreeModel taskModel) {
        this.taskModel = taskModel;
        jTree = new JTree(taskModel.getRoot());
        // The user root is hidden so task nodes show as the top level.
        jTree.setRootVisible(false);
        jTree.setEditable(false);

        //取消掉节点图标
        DefaultTreeCellRenderer render = new DefaultTreeCellRenderer();
        // Only the folder icons are cleared; leaves keep the default leaf icon.
        render.setOpenIcon(null);
        render.setClosedIcon(null);
        jTree.setCellRenderer(render);

        this.setLayout(new BorderLayout());
        this.add(new JScrollPane(jTree), BorderLayout.CENTER);
    }

    public static void main(String[] args) {
        ServerManager.setSetup(new UISetup());
        JFrame jf = new JFrame("测试窗口");
        jf.setSize(800, 600);
        jf.setLocationRelativeTo(null);
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new BottomOverviewUI(), BorderLayout.SOUTH);

        JPanel totalPanel = new JPanel(new GridLayout(1, 2));
        // Two panels side by side share one model, so both show the same tree.
        totalPanel.add(new TaskTreeUI());
        totalPanel.add(new TaskTreeUI());
        panel.add(totalPanel, BorderLayout.CENTER);
        jf.setContentPane(panel);
        jf.setVisible(true);
    }
}
