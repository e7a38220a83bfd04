package net.obsavex.xbrl.excel.template.mapping;

import java.util.HashMap;

/**
 * 执行公式的上下文
 */
public class ExecutionContext {

    /**
     * 设置变量值
     *
     * @param variable
     * @param value
     */
    public void SetVariable(String variable, Object value) {
        variables.put(variable, value);
    }


    /**
     * 根据名称获取变量
     *
     * @param name
     * @return
     */
    public Object GetVariable(String name) {
        return variables.get(name);
    }

    HashMap<String, Object> variables = new HashMap<String, Object>();
}
