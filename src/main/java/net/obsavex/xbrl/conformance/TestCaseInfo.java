/*
 * Pairs a conformance test case file path, given at construction, with an output file path,
 * storing both strings unchecked.
 */
package net.obsavex.xbrl.conformance;

/**
 * 测试用例信息。
 * 
 * 
 */
public class TestCaseInfo {

	private String testCaseFile;
	/**
	 * Stays null until setOutputFile is called.
	 */
	private String outputFile;

	public TestCaseInfo(String caseFile) {
		this.testCaseFile = caseFile;
	}

	public String getTestCaseFile() {
		return testCaseFile;
	}

	public void setTestCaseFile(String testCaseFile) {
		this.testCaseFile = testCaseFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

}
