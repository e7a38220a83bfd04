package net.obsavex.recognizer;

import java.util.List;
import java.util.Map;

import system.qizx.api.Item;
import system.qizx.api.QName;

/**
 * What the recogniser found for an instance: the files of the matching variation and the values
 * of its meta expressions.
 */
public class RecognitionResult {
	/**
	 * Resolved locations, in the order of the variation's result files.
	 */
	private final List<ResultFile> resultFiles;
	/**
	 * In the configuration's meta order; empty when the variation has no meta elements.
	 */
	private final Map<QName, Item> metaData;

	RecognitionResult(List<ResultFile> resultFiles, Map<QName, Item> metaData) {
		this.resultFiles = resultFiles;
		this.metaData = metaData;
	}

	public List<ResultFile> getResultFiles() {
		return resultFiles;
	}

	/** The meta values by name; each value is the item sequence its expression gave. */
	public Map<QName, Item> getMetaData() {
		return metaData;
	}
}
