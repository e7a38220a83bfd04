package net.obsavex.xbrl.excel.template.mapping;

/**
 *  错误级别
 */
public enum ErrorLevel {
    /**
     * 严重
     */
    Fatal,
    /**
     *错误
     */
    Error,
    /**
     * 警告
     */
    Warn,
    /**
     * 信息
     */
    Infor,
    /**
     * 正常
     */
    None
}
