package net.obsavex.xbrl.core.conformance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.obsavex.xbrl.core.conformance.api.VariationOutput;
import system.qizx.xdm.XdmElement;

/**
 * A variation of a test case: its data files (the read-me-first ones are the entry points) and its expected result.
 * {@link #run(ExecutorService, String)} runs it through the processor and compares the outcome with the expected one.
 */
public class Variation extends AbstractNode implements ITestTarget {
	/** The format of the time stamps written into generated files. */
	public static final SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private boolean testResult;

	Variation(TestCaseDocument document, XdmElement element) {
		super(document, element);
	}

	/** A variation has no targets below it. */
	@Override
	public List<AbstractNode> getChildren() {
		// Variations are leaves: their data files and result are in nodes but are not run on their
		// own.
		return Collections.emptyList();
	}

	public String getId() {
		return attribute("id");
	}

	@Override
	public String getLabel() {
		String id = getId();
		String name = attribute("name");
		if (name == null)
			name = childText("name");
		if (name == null)
			return id != null ? id : element.getLocalName();
		// The id is prefixed unless the name already starts with it: id "V-01" and name "dims"
		// give "V-01 dims".
		return id == null || name.startsWith(id) ? name : id + " " + name;
	}

	@Override
	public String getDescription() {
		// Unlike test cases and groups, the child element comes before the attribute here.
		String s = childText("description");
		return s != null ? s : attribute("description");
	}

	/** The expected result, or null when the variation states none (it is then expected to be valid). */
	public VariationResult getResult() {
		for (AbstractNode n : nodes)
			if (n instanceof VariationResult)
				return (VariationResult) n;
		return null;
	}

	/** The expected result in words. */
	public String getResutAsString() {
		VariationResult result = getResult();
		return result == null ? "valid" : result.describe();
	}

	/** Whether the last run met the expected result. */
	public boolean getTestResult() {
		return testResult;
	}

	/** The entry points: the read-me-first data files, or else the first instance, or else the first data file. */
	List<DataFile> getEntryFiles() {
		List<DataFile> files = new ArrayList<DataFile>();
		for (AbstractNode n : nodes)
			if (n instanceof DataFile)
				files.add((DataFile) n);
		List<DataFile> entries = new ArrayList<DataFile>();
		for (DataFile f : files)
			if (f.isReadMeFirst() && f.getUri() != null)
				entries.add(f);
		// The fallbacks apply only when no file is marked read-me-first, and each adds at most one
		// file.
		if (entries.isEmpty())
			for (DataFile f : files)
				if (f instanceof InstanceFile && f.getUri() != null) {
					entries.add(f);
					break;
				}
		if (entries.isEmpty())
			for (DataFile f : files)
				if (f.getUri() != null) {
					entries.add(f);
					break;
				}
		return entries;
	}

	/**
	 * Runs the variation: loads its entry points (XBRL 2.1), checks dimensions and runs formula as the variation
	 * asks, and compares the outcome with the expected result ({@link #getTestResult()}). With an executor, the
	 * processor may work in parallel.
	 */
	public VariationOutput run(ExecutorService executor, String lang) {
		// Boolean.getBoolean reads the system property of that name; it is false when the property
		// is absent.
		return run(executor, lang, Boolean.getBoolean("raiseDefaultAssertionMessage"));
	}

	/** As {@link #run(ExecutorService, String)}, stating whether formula raises the default message of an assertion. */
	public VariationOutput run(ExecutorService executor, String lang, boolean raiseDefaultAssertionMessage) {
		// A fresh run each time, so messages of an earlier run do not carry over; testResult
		// reflects only the last run.
		VariationRun run = new VariationRun();
		run.run(this, executor, lang, raiseDefaultAssertionMessage);
		testResult = run.meets(getResult());
		return run;
	}
}
