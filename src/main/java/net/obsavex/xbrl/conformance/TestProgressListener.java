package net.obsavex.xbrl.conformance;

/**
 * 测试运行进展监听器。
 * 
 * 
 */
public interface TestProgressListener {

	/**
	 * 处理信息。
	 * 
	 * @param message 信息。
	 */
	public void process(String message);

}
