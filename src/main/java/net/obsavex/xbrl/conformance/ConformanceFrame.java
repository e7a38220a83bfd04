/*
 * Starts the conformance tool. It creates the Redis cache, then builds a window of six tabbed
 * panels on the Swing event thread and shows it centred. The test case panel gets input focus at
 * start and again each time its tab is selected.
 */
package net.obsavex.xbrl.conformance;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 符合性测试工具的主窗口：各功能界面作为标签页。
 */
public class ConformanceFrame
{

    public static void main(String[] args)
    {
        // XQuery 的 Redis 函数使用的连接（/redis.properties）
        new RedisCache();
        // Swing components are created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                JFrame frame = new JFrame("XBRL 符合性测试");
                // Closing the window ends the whole process.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                final JTabbedPane tabs = new JTabbedPane();
                final TestCasePanel testCasePanel = new TestCasePanel();
                tabs.addTab("符合性测试", testCasePanel);
                tabs.addTab("报告验证", new FilingTestPanel());
                tabs.addTab("RSS验证", new UsaSecRSSPanel());
                tabs.addTab("XQuery", new XQueryPanel());
                tabs.addTab("转重定义", new ReuseChangePanel());
                tabs.addTab("角色排序修改", new RoleTypeBatchChangePanel());
                tabs.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e)
                    {
                        if (tabs.getSelectedComponent() == testCasePanel)
                            testCasePanel.focusInput();
                    }
                });
                frame.getContentPane().add(tabs);
                frame.pack();
                // Must follow pack, which fixes the window size that centring on the screen
                // depends on.
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                // Called once the frame is visible, because the change listener only fires when
                // the selected tab changes.
                testCasePanel.focusInput();
            }
        });
    }
}
