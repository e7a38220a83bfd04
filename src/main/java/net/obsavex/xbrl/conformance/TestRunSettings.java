package net.obsavex.xbrl.conformance;

/**
 * 符合性测试的运行设置：TestCasePanel 从界面读入，交给 TestRunWorker。
 */
class TestRunSettings
{
    // 测试案例入口文件或目录
    String caseFile;
    // 测试结果的输出目录
    String outputDir;
    // 显示进度
    boolean showStep;
    // 消息语言，null 表示按系统环境
    String language;
}
