package cn.dorvedor.gui.component.task.bottomoverview;

import javax.swing.JPanel;

/**
 * 窗口底部的概览面板
 */
public class BottomOverviewUI extends JPanel {
}
