/*
 * Setup that switches Swing to the platform's native look and feel at start; stop does nothing.
 */
package cn.dorvedor.gui;

import cn.dorvedor.core.server.Setup;

import javax.swing.UIManager;

public class UISetup implements Setup {
    @Override
    public void start() {
        // Failures are printed and swallowed, leaving the default look and feel in place.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {

    }
}
