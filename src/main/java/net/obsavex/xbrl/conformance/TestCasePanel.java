/*
 * Provides a Swing panel for running XBRL conformance tests against one test entry file or a
 * directory of them, writing results to an output directory and reporting progress in a message
 * area. The two chooser buttons remember the last path picked in small files under java.io.tmpdir.
 * onRun checks the inputs, copies them into a TestRunSettings and starts a TestRunWorker, which
 * runs ConformanceApplication off the event thread. The worker's ProgressListener publishes
 * progress text to process(), and done() then lists the output files produced, or the error
 * message, followed by the elapsed time.
 */
package net.obsavex.xbrl.conformance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.conformance.TestSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.StopWatch;

import system.io.IOHelper;

/**
 * 执行符合性测试。
 */
class TestCasePanel extends JPanel
{

    /**
     * Builds the controls first, because txtMessages is only created inside initComponents. It
     * then writes the cache base, Java vendor and version, and JAVA_HOME into the message area;
     * onRun later replaces that text when a run starts.
     */
    public TestCasePanel()
    {
        initComponents();
        txtMessages.append("XBRL_CACHE_HOME: " + new XbrlUrlResolver().getCacheBase() + XbrlEnviroment.NewLine);
        txtMessages.append(SystemUtils.JAVA_VENDOR + " " + SystemUtils.JAVA_VERSION + XbrlEnviroment.NewLine);
        txtMessages.append("JAVA_HOME: " + SystemUtils.JAVA_HOME + XbrlEnviroment.NewLine);
    }

    /**
     * Moves keyboard focus to the test case path field.
     */
    void focusInput()
    {
        this.txtCaseFile.requestFocus();
    }

    /**
     * Creates each control, wires the buttons and check boxes to their handlers, and lays them out
     * as three rows (case path, output directory, options) above a message area that takes the
     * remaining height.
     */
    private void initComponents()
    {

        jLabel1 = new JLabel();
        txtCaseFile = new JTextField();
        btnSelectTestCase = new JButton();
        jLabel2 = new JLabel();
        txtOutput = new JTextField();
        btnRun = new JButton();
        jLabel3 = new JLabel();
        cbEnglish = new JCheckBox();
        cbChinese = new JCheckBox();
        btnSelectOutput = new JButton();
        jScrollPane2 = new JScrollPane();
        txtMessages = new JTextArea();
        cbShowStep = new JCheckBox();
        cbAssertionMessage = new JCheckBox();

        jLabel1.setText("测试案例：");
        jLabel1.setToolTipText("");

        btnSelectTestCase.setText("选择");
        btnSelectTestCase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onSelectTestCase(evt);
            }
        });

        jLabel2.setText("输出目录：");

        btnRun.setText("运行");
        btnRun.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onRun(evt);
            }
        });

        jLabel3.setText("消息语言：");

        cbEnglish.setText("英文");
        cbEnglish.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onEnglishSelected(evt);
            }
        });

        // Chinese starts selected, so a run with untouched options uses language "zh-CN".
        cbChinese.setSelected(true);
        cbChinese.setText("中文");
        cbChinese.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onChineseSelected(evt);
            }
        });

        btnSelectOutput.setText("选择");
        btnSelectOutput.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onSelectOutput(evt);
            }
        });

        txtMessages.setColumns(20);
        txtMessages.setRows(5);
        jScrollPane2.setViewportView(txtMessages);

        cbShowStep.setText("显示进度");

        cbAssertionMessage.setText("输出断言校验失败默认消息");

        // The GroupLayout is attached to this panel, and both a horizontal and a vertical group
        // must be set before the panel can be laid out.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtCaseFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSelectTestCase))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtOutput)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSelectOutput))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbEnglish)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbChinese)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 56, Short.MAX_VALUE)
                        .addComponent(cbAssertionMessage)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbShowStep)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnRun)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtCaseFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelectTestCase))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtOutput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelectOutput))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(cbEnglish)
                    .addComponent(cbChinese)
                    .addComponent(btnRun)
                    .addComponent(cbShowStep)
                    .addComponent(cbAssertionMessage))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private JButton btnRun;
    private JButton btnSelectOutput;
    private JButton btnSelectTestCase;
    private JCheckBox cbAssertionMessage;
    private JCheckBox cbChinese;
    private JCheckBox cbEnglish;
    private JCheckBox cbShowStep;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane2;
    private JTextField txtCaseFile;
    private JTextArea txtMessages;
    private JTextField txtOutput;

    /**
     * Lets the user pick a test case file or directory and stores that choice in
     * tmpdir/.testcase_last_file so the next dialog starts there. Failures reading or writing the
     * memory file are only logged, and the dialog then opens at its default location.
     */
    private void onSelectTestCase(ActionEvent event)
    {
        JFileChooser chooser = new JFileChooser();

        //选择文件或文件夹
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        //弹出上次目录
        String tmpDir = System.getProperty("java.io.tmpdir");
        try
        {
            if (!StringUtils.isEmpty(tmpDir))
            {
                File lastFile = new File(new File(tmpDir), ".testcase_last_file");
                if (lastFile.exists())
                {
                    // The remembered path is read as UTF-8, matching the UTF-8 bytes written
                    // below, so non-ASCII paths survive the round trip.
                    String startPath = IOHelper.readAllUtf8(lastFile.getCanonicalPath());
                    chooser.setSelectedFile(new File(startPath));
                }
            }
        }
        catch (Throwable ex)
        {
            Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Cancelling the dialog leaves both the text field and the memory file unchanged.
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this))
        {
            File selected = chooser.getSelectedFile();
            this.txtCaseFile.setText(selected.getAbsolutePath());
            try
            {
                if (!StringUtils.isEmpty(tmpDir))
                {
                    IOHelper.saveAsFile(selected.getAbsolutePath().getBytes("UTF-8"),
                            new File(new File(tmpDir), ".testcase_last_file").getCanonicalPath());
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Works like onSelectTestCase, but it allows directories only and keeps its own memory file,
     * so the two choosers never overwrite each other's last path.
     */
    private void onSelectOutput(ActionEvent event)
    {
        JFileChooser chooser = new JFileChooser();

        //只选择文件夹
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        //弹出上次目录
        String tmpDir = System.getProperty("java.io.tmpdir");
        try
        {
            if (!StringUtils.isEmpty(tmpDir))
            {
                File lastFile = new File(new File(tmpDir), ".testcase_output_last");
                if (lastFile.exists())
                {
                    String startPath = IOHelper.readAllUtf8(lastFile.getCanonicalPath());
                    chooser.setSelectedFile(new File(startPath));
                }
            }
        }
        catch (Throwable ex)
        {
            Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this))
        {
            File selected = chooser.getSelectedFile();
            this.txtOutput.setText(selected.getAbsolutePath());
            try
            {
                if (!StringUtils.isEmpty(tmpDir))
                {
                    IOHelper.saveAsFile(selected.getAbsolutePath().getBytes("UTF-8"),
                            new File(new File(tmpDir), ".testcase_output_last").getCanonicalPath());
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Runs the tests on a background thread and yields the list of cases run. Its String chunks
     * are progress lines shown in the message area.
     */
    class TestRunWorker extends SwingWorker<List<TestCaseInfo>, String>
    {

        /**
         * A snapshot of the settings taken on the event thread in onRun, so edits made to the
         * fields during the run do not affect it.
         */
        final TestRunSettings options;
        /**
         * Holds the throwable caught in runTests. It stays null on success and when nothing was
         * run, which is how done() tells a failure apart from an empty result.
         */
        Throwable error;
        /**
         * Set in runTests' finally block, so done() can report the time taken even when the run
         * failed.
         */
        String elapsed;

        TestRunWorker(TestRunSettings options)
        {
            this.options = options;
        }

        /**
         * Returns null in three cases: the path is neither a directory nor a test entry file, the
         * single-entry test returns null, or an exception is thrown. Only the last case also sets
         * error.
         */
        public List<TestCaseInfo> runTests()
        {
            StopWatch watch = new StopWatch();
            watch.start();
            try
            {
                // Sets a JVM-wide system property before any test runs. The same flag is also
                // passed directly to both test methods below.
                System.setProperty("raiseDefaultAssertionMessage", cbAssertionMessage.isSelected() ? "true" : "false");

                TestProgressListener progress = null;
                if (this.options.showStep)
                {
                    // With no listener (progress is null), no progress lines are published.
                    progress = new ProgressListener();
                }
                File file = new File(this.options.caseFile);
                // For a directory, testDir handles every case found beneath it and its list is
                // returned as is.
                if (file.isDirectory())
                {
                    return ConformanceApplication.testDir(file, this.options.outputDir, this.options.language, progress, cbAssertionMessage.isSelected());
                }
                else if (file.isFile() && TestSession.isTestEntry(this.options.caseFile))
                {
                    // The single result is wrapped in a one-element list so done() can report both
                    // kinds of run with the same loop.
                    TestCaseInfo caseInfo = ConformanceApplication.testEntryFile(file, this.options.outputDir, this.options.language, progress, cbAssertionMessage.isSelected());
                    if (caseInfo == null)
                    {
                        return null;
                    }
                    List<TestCaseInfo> infos = new ArrayList<TestCaseInfo>(1);
                    infos.add(caseInfo);
                    return infos;
                }
                // This is reached if the path changed after onRun checked it, for example if it
                // was deleted, so it is now neither a directory nor a test entry file.
                return null;
            }
            catch (Throwable throwable)
            {
                // The exception is kept and null is returned instead of rethrowing it, so get() in
                // done() does not throw for these failures and error carries the message instead.
                throwable.printStackTrace();
                error = throwable;
                return null;
            }
            finally
            {
                // split() fixes the time since start(), and toSplitString formats it as
                // hours:minutes:seconds.millis, for example 0:00:12.345 for a run of 12.345
                // seconds.
                watch.split();
                this.elapsed = watch.toSplitString();
            }
        }

        /**
         * Runs on the event thread with chunks that may batch several publish calls, and writes
         * each message on its own line.
         */
        @Override
        protected void process(List<String> chunks)
        {
            for (String chunk : chunks)
            {
                txtMessages.append(chunk);
                txtMessages.append(XbrlEnviroment.NewLine);
            }
        }

        /**
         * Runs on the event thread once doInBackground has finished, so get() returns at once. For
         * each case it prints the case file on one line and " --> " plus its output file on the
         * next. The elapsed time is added whether the run succeeded or failed.
         */
        @Override
        protected void done()
        {
            try
            {
                List<TestCaseInfo> list = get();
                if (list != null)
                {
                    StringBuilder sb = new StringBuilder();
                    for (TestCaseInfo info : list)
                    {
                        sb.append(info.getTestCaseFile()).append(XbrlEnviroment.NewLine);
                        sb.append(" --> ").append(info.getOutputFile()).append(XbrlEnviroment.NewLine);
                    }
                    txtMessages.append(sb.toString());
                }
                else if (error != null)
                {
                    txtMessages.append(error.getMessage());
                }
                if (elapsed != null)
                {
                    txtMessages.append("测试耗时：" + this.elapsed);
                }
            }
            catch (Exception e)
            {
                txtMessages.append(e.getMessage());
            }
        }

        /**
         * Executes on the SwingWorker's background thread.
         */
        @Override
        public List<TestCaseInfo> doInBackground() throws Exception
        {
            return runTests();
        }

        /**
         * Adapts the test run's progress callbacks to publish(), so messages raised on the worker
         * thread reach process() on the event thread.
         */
        class ProgressListener implements TestProgressListener
        {

            @Override
            public void process(String message)
            {
                publish(message);
            }

        }
    }

    /**
     * Rejects an empty or missing case path, and also rejects a plain file that TestSession does
     * not treat as a test entry. In both cases it shows a notice and runs nothing.
     */
    private void onRun(ActionEvent event)
    {
        String caseFile = txtCaseFile.getText();
        if (StringUtils.isEmpty(caseFile) || !new File(caseFile).exists())
        {
            JOptionPane.showMessageDialog(this, "请选择测试案例所在目录或文件名！", "选择提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (new File(caseFile).isFile() && !TestSession.isTestEntry(caseFile))
        {
            JOptionPane.showMessageDialog(this, "请选择测试案例所在目录或文件名！", "选择提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        //输出目录
        String output = this.txtOutput.getText();
        // If no output directory is given, "Conformance" is appended to java.io.tmpdir. For
        // example, "/tmp" becomes "/tmp/Conformance", and "C:\Temp\" becomes "C:\Temp\Conformance"
        // with no doubled separator. A fixed path for each operating system is used only if tmpdir
        // is empty.
        if (StringUtils.isEmpty(output))
        {
            output = System.getProperty("java.io.tmpdir");
            if (StringUtils.isEmpty(output))
            {
                if (SystemUtils.IS_OS_WINDOWS)
                {
                    output = "C:\\Temp\\Conformance";
                }
                else
                {
                    output = "/tmp/conformance";
                }
            }
            else
            {
                output = output + (output.endsWith(File.separator) ? "" : File.separator) + "Conformance";
            }
            // The default is written back to the field because the settings below are read from
            // the fields, not from this local variable.
            txtOutput.setText(output);
        }
        // Replaces everything in the message area, including the environment lines written by the
        // constructor.
        txtMessages.setText("开始符合性测试 ...");
        txtMessages.append(XbrlEnviroment.NewLine);

        TestRunSettings options = new TestRunSettings();
        options.caseFile = txtCaseFile.getText();
        options.outputDir = txtOutput.getText();
        options.showStep = cbShowStep.isSelected();
        // Gives "zh-CN" when Chinese is checked, "en" when only English is, and null when both are
        // cleared, which the check box handlers allow.
        options.language = cbChinese.isSelected() ? "zh-CN" : (cbEnglish.isSelected() ? "en" : null);

        TestRunWorker worker = new TestRunWorker(options);
        // execute() returns immediately, and the run continues on a worker thread.
        worker.execute();
    }

    /**
     * Keeps the language boxes mutually exclusive. Unchecking one does not check the other, so
     * both can end up cleared.
     */
    private void onChineseSelected(ActionEvent event)
    {
        if (cbChinese.isSelected())
        {
            cbEnglish.setSelected(false);
        }
    }

    /**
     * Mirrors onChineseSelected: selecting English clears Chinese.
     */
    private void onEnglishSelected(ActionEvent event)
    {
        if (cbEnglish.isSelected())
        {
            cbChinese.setSelected(false);
        }
    }
}
