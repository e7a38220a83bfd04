/*
 * Runs XBRL conformance test suites, either from the command line through main or from other
 * callers through the static test methods. main parses options, settles an output directory, then
 * runs either one entry file or a directory scan. A scan tests each top-level file that
 * TestSession reports as a test entry, and each .xml entry one directory level down. For each
 * entry it builds a ConformanceTest and records that test's output file in a TestCaseInfo. When
 * XbrlEnviroment.ParallelEnabled is set, each call creates one fixed thread pool, assigns it to
 * every test's executor field, and shuts it down in a finally block after the last test.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.conformance.TestSession;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import system.io.Console;

public class ConformanceApplication {

	/**
	 * Used only for subdirectories during a scan; an IOException while resolving the canonical
	 * path rejects that one file instead of aborting the whole scan.
	 */
	private static class TestFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			if (name == null || !name.endsWith(".xml"))//$NON-NLS-1$
				return false;
			File xmlFile = new File(dir, name);
			try {
				return TestSession.isTestEntry(xmlFile.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

	}

	public static TestCaseInfo testEntryFile(File entry, String outputDir,
			String lang, TestProgressListener listener) throws IOException, InvalidFormatException {
		return testEntryFile(entry, outputDir, lang, listener, false);
	}

	/**
	 * Returns null unless entry is an existing regular file that TestSession recognises as a test
	 * entry; otherwise the test runs synchronously and its output file is stored in the returned
	 * info.
	 */
	public static TestCaseInfo testEntryFile(File entry, String outputDir,
			String lang, TestProgressListener listener,
			boolean raiseDefaultAssertionMessage) throws IOException, InvalidFormatException {
		if (entry != null && entry.isFile() && entry.exists()
				&& TestSession.isTestEntry(entry.getCanonicalPath())) {
			TestCaseInfo caseInfo = new TestCaseInfo(entry.getCanonicalPath());
			ConformanceTest test = new ConformanceTest(entry.getCanonicalPath(), lang,
					listener,raiseDefaultAssertionMessage);
			// The pool lives only for this call, and the finally block shuts it down even when run
			// throws.
			ExecutorService executor = XbrlEnviroment.ParallelEnabled ? Executors.newFixedThreadPool(XbrlEnviroment.parallelCount()) : null;
			try {
				test.executor = executor;
				test.setOutputDir(outputDir);
				caseInfo.setOutputFile(test.run());
			} finally {
				if (executor != null)
					executor.shutdown();
			}
			return caseInfo;
		}
		return null;
	}

	public static List<TestCaseInfo> testDir(File dir, String outputDir,
			String lang, TestProgressListener listener) throws InvalidFormatException, IOException {
		return testDir(dir, outputDir, lang, listener, false);
	}

	/**
	 * Returns null rather than an empty list when nothing matched, so callers must test for null
	 * as main does. Only the given directory and its direct subdirectories are examined; deeper
	 * levels are never searched.
	 */
	public static List<TestCaseInfo> testDir(File dir, String outputDir,
			String lang, TestProgressListener listener,
			boolean raiseDefaultAssertionMessage) throws InvalidFormatException, IOException {
		ExecutorService executor = XbrlEnviroment.ParallelEnabled ? Executors.newFixedThreadPool(XbrlEnviroment.parallelCount()) : null;
		List<TestCaseInfo> cases = null;
		try {
			TestFileFilter filter = new TestFileFilter();
			for (File subFileOrDir : dir.listFiles()) {
				if (subFileOrDir.isFile()) {
					// 测试清单文件
					if (TestSession
							.isTestEntry(subFileOrDir.getCanonicalPath())) {
						// Created lazily, which is why a scan that finds no entries yields null.
						if (cases == null)
							cases = new ArrayList<TestCaseInfo>();
						TestCaseInfo caseInfo = new TestCaseInfo(subFileOrDir.getCanonicalPath());
						cases.add(caseInfo);
						ConformanceTest test = new ConformanceTest(subFileOrDir
								.getCanonicalPath(), lang,
								listener,raiseDefaultAssertionMessage);
						test.executor = executor;
						test.setOutputDir(outputDir);
						caseInfo.setOutputFile(test.run());
					}
				} else if (subFileOrDir.isDirectory()) {
					File[] xmlFiles = subFileOrDir.listFiles(filter);
					if (xmlFiles != null) {
						for (File xmlFile : xmlFiles) {
							if (cases == null)
								cases = new ArrayList<TestCaseInfo>();
							TestCaseInfo caseInfo = new TestCaseInfo(xmlFile
									.getCanonicalPath());
							cases.add(caseInfo);
							ConformanceTest test = new ConformanceTest(xmlFile
									.getCanonicalPath(), lang,
									listener,raiseDefaultAssertionMessage);
							test.setOutputDir(outputDir);
							test.executor = executor;
							caseInfo.setOutputFile(test.run());
						}
					}
				}
			}
			return cases;
		} finally {
			if (executor != null)
				executor.shutdown();
		}
	}

	/**
	 * Exits early after printing help for -h; a ParseException is only printed, leaving every
	 * option null so the defaults below apply.
	 */
	public static void main(String[] args) throws IOException, InvalidFormatException {
		StopWatch stopwatch = new StopWatch();
		stopwatch.start();
		String fileName = null;
		String outputDir = null;
		String lang = null;
		try {
			Options confOptions = new Options();
			confOptions.addOption("h", false, "打印此帮助信息");//$NON-NLS-1$//$NON-NLS-2$
			confOptions
					.addOption("testCase", true, "测试符合性（兼容性）测试的入口文件或目录，如果不设置，首先扫描当前目录; 如果找不到将继续扫描 C:\\XBRL\\CAS-CONF目录."); //$NON-NLS-1$
			confOptions
					.addOption("output", true,
							"设置测试结果的输出目录，默认：用户临时目录下的Conformance子目录.");
			confOptions.addOption("lang", true, "设置消息的默认语言，默认：根据系统环境判断.");

			BasicParser parser = new BasicParser();
			CommandLine cl = parser.parse(confOptions, args);
			if (cl.hasOption('h')) {
				HelpFormatter f = new HelpFormatter();
				f.printHelp("可选参数", confOptions); //$NON-NLS-1$
				return;
			}
			fileName = cl.getOptionValue("testCase");
			outputDir = cl.getOptionValue("output");
			lang = cl.getOptionValue("lang");
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 如果没有指定,使用系统临时目录.
		if (StringUtils.isEmpty(outputDir)) {
			outputDir = System.getProperty("java.io.tmpdir");
			// The hard-coded paths apply only when the property is empty; for example, a
			// java.io.tmpdir of /tmp gives /tmp plus the separator and Conformance.
			if (StringUtils.isEmpty(outputDir)) {
				if (SystemUtils.IS_OS_WINDOWS)
					outputDir = "C:\\Temp\\Conformance";
				else
					outputDir = "/tmp/conformance";
			} else
				outputDir += File.separator + "Conformance";
		}
		File outFile = new File(outputDir);
		if (!outFile.exists()) {
			// The result of mkdirs is not checked, so a directory that cannot be created surfaces
			// later when tests write output.
			outFile.mkdirs();
		}
		if (fileName != null) {
			File tFile = new File(fileName);
			if (!tFile.exists()) {
				System.out.println("File: " + fileName + " not found.");
				return;
			}
			if (tFile.isFile()) {
				String fullName = tFile.getCanonicalPath();
				// Unlike testEntryFile, this path skips the isTestEntry check, assigns no thread
				// pool and passes no progress listener.
				ConformanceTest test = new ConformanceTest(fullName, lang, null,false);
				test.setOutputDir(outputDir);
				test.run();
			} else {
				File dir = new File(fileName);
				if (dir.exists()) {
					// The returned cases are discarded here, so nothing is printed for an explicit
					// directory.
					testDir(dir, outputDir, lang,null);
				}
			}
		} else {
			// With no -testCase, the working directory is scanned first; the fixed fallback
			// directory is tried only when that scan finds nothing, and only the fallback's output
			// files are printed.
			List<TestCaseInfo> count = testDir(new File("."), outputDir, lang,null);
			if (count == null || count.size() == 0){
				File dir = new File("C:\\XBRL\\CAS-CONF");
				if (dir.exists()) {
					count = testDir(dir, outputDir, lang,null);
					if (count != null ){
						for (TestCaseInfo caseInfo:count){
							System.out.println(caseInfo.getOutputFile());
						}
					}
				}
			}
		}
		// split followed by toSplitString reports the time elapsed since start, covering option
		// parsing and all test runs.
		stopwatch.split();
		Console.WriteLine("Time: " + stopwatch.toSplitString());
		XbrlEnviroment.gc("Run end.");
	}

}
