/*
 * Carries the HTML output stream together with an xhtml preference and a map of extra information
 * gathered during conversion.
 */
package net.obsavex.xbrl.excel.html;

import java.util.HashMap;
import java.util.Map;

import system.io.FastByteArrayOutputStream;

public class HtmlResult {
	
	private FastByteArrayOutputStream outputStream;

	private boolean xhtml;	
	
	public boolean isXhtml() {
		return xhtml;
	}

	/**
	 * Html是否优先用xhtml标签. <br>
	 * 缺省为false,优先保证html格式
	 */
	public void setXhtml(boolean xhtml) {
		this.xhtml = xhtml;
	}

	/**
	 * Created along with the object and returned directly, so callers add entries to it in place.
	 */
	private Map<String, Object> supportInfo = new HashMap<String, Object>();

	/**
	 * 转换过程额外的支持信息,可用于外部计算或其它 <br>
	 */
	public Map<String, Object> getSupportInfo() {
		return this.supportInfo;
	}

	/**
	 * 构造
	 * @param out
	 */
	public HtmlResult(FastByteArrayOutputStream out) {
		this.outputStream = out;
	}
	
	
	public FastByteArrayOutputStream getOutputStream() {
		return outputStream;
	}
}
