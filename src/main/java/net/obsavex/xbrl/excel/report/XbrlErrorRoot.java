/*
 * Root of the validation message tree. It files each appended message into a child folder, by
 * message level when level grouping is on or by catalog otherwise. Totals come from a
 * ValidateResult that the root shares with its Total view, so the counts are read at call time.
 * getTotalMessage supplies the JSON description, preferring a stop message over the counts, while
 * getDescription is hidden from JSON and delegates to the result. fromJson parses a root and then
 * refills its result from the parsed leaves.
 */
package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.xbrl.word.common.util.JSonHelper;

import system.io.IOHelper;

public class XbrlErrorRoot extends XbrlError {
	/**
	 * Holds no state of its own; each getter reads the enclosing root's result.
	 */
	public class Total {
		public int getErrorCount() {
			// errorCount already counts fatal messages, e.g. 2 errors and 1 fatal give 3.
			return result.errorCount;
		}

		public int getWarningCount() {
			return result.warningCount;
		}

		public int getInfoCount() {
			return result.noteCount;
		}
	}

	ValidateResult result;

	public Total getTotal() {
		return new Total();
	}

	@Override
	public String getType() {
		return "root";
	}

	private Map<String, Set<String>> errorPages;

	public Map<String, Set<String>> getErrorPages() {
		return errorPages;
	}

	public void setErrorPages(Map<String, Set<String>> errorPages) {
		this.errorPages = errorPages;
	}

	private boolean levelGroup;

	public boolean isLevelGroup() {
		return levelGroup;
	}

	/**
	 * Turning grouping on for an empty root creates Error, Warning and Note folders in that order,
	 * so they come first. Turning it off leaves existing folders in place.
	 */
	public void setLevelGroup(boolean value) {
		levelGroup = value;
		if (value && getChildren().size() == 0) {
			XbrlErrorFolder logger = new XbrlErrorFolder();
			logger.setLevel(MsgLevel.Error);
			this.getChildren().add(logger);
			logger = new XbrlErrorFolder();
			logger.setLevel(MsgLevel.Warning);
			this.getChildren().add(logger);
			logger = new XbrlErrorFolder();
			logger.setLevel(MsgLevel.Note);
			this.getChildren().add(logger);
		}
	}

	public XbrlErrorRoot() {
		result = new ValidateResult();
	}

	public XbrlErrorRoot(ValidateResult vResult) {
		result = vResult;
	}

	@Override
	public void appendChild(XbrlError logger) {
		// A level with no folder gets a new one catalogued by the level's name. Fatal messages
		// therefore get their own folder rather than joining the Error folder.
		if (levelGroup) {
			XbrlErrorFolder index = null;
			MsgLevel level = logger.getLevel();
			for (XbrlError child : getChildren()) {
				XbrlErrorFolder layer = child instanceof XbrlErrorFolder ? (XbrlErrorFolder) child : null;
				if (layer != null && level == layer.getLevel()) {
					index = layer;
					break;
				}
			}
			if (index == null) {
				index = new XbrlErrorFolder();
				index.setLevel(level);
				index.setCatalog(level.toString());
				// New folders copy the root's show flag only once, when they are created.
				index.isShow = isShow();
				getChildren().add(index);
			}
			index.appendChild(logger);
			return;
		}
		// Folders are matched with StringUtils.equals, so messages with a null catalog share one
		// folder.
		String name = logger.getCatalog();
		XbrlErrorFolder index = null;
		for (XbrlError child : getChildren()) {
			XbrlErrorFolder layer = child instanceof XbrlErrorFolder ? (XbrlErrorFolder) child : null;
			if (layer != null && StringUtils.equals(layer.getCatalog(), name)) {
				index = layer;
				break;
			}
		}
		if (index == null) {
			index = new XbrlErrorFolder();
			index.setCatalog(name);
			index.isShow = isShow();
			getChildren().add(index);
		}
		index.appendChild(logger);
	}

	@Override
	public void removeChild(XbrlError logger) {
		String name = logger.getCatalog();
		for (int i = this.getChildren().size() - 1; i > -1; i--) {
			XbrlError child = this.getChildren().get(i);
			XbrlErrorFolder layer = child instanceof XbrlErrorFolder ? (XbrlErrorFolder) child : null;
			if (layer == null || !StringUtils.equals(layer.getCatalog(), name)) {
				continue;
			}
			XbrlErrorFolder index = layer;
			index.removeChild(logger);
			if (index.getChildren() == null || index.getChildren().size() == 0) {
				getChildren().remove(i);
			}
			break;
		}
	}

	@JsonIgnore
	public boolean isShow() {
		return result.isShow();
	}

	@JsonIgnore
	@Override
	public String getDescription() {
		return result.getTotalMessage();
	}

	@JsonProperty("description")
	public String getTotalMessage() {
		if (!StringUtils.isEmpty(result.getStopMessage())) {
			return result.getStopMessage();
		}
		StringBuilder bld = new StringBuilder();
		bld.append("发现：").append(result.errorCount).append("个错误，");
		bld.append(result.warningCount).append("个警告，");
		bld.append(result.noteCount).append("个提示信息。");
		return bld.toString();
	}

	/**
	 * Reads a saved validation JSON from a fixed local path, if the file exists, and prints the
	 * parsed root.
	 */
	public static void main(String args[]) {
		File f = new File("D:\\usr\\files\\xbrl\\report\\data\\600816\\1112\\html\\xbrl_validate.json");
		if (f.exists()) {
			String json = IOHelper.readAllUtf8(f.getAbsolutePath());
			XbrlErrorRoot root = JSonHelper.parseWithJackson(json, XbrlErrorRoot.class);
			System.out.println(root.toString());
		}
	}

	private Map<String, Object> processResults;

	public Map<String, Object> getProcessResults() {
		return processResults;
	}

	/**
	 * The map is created on the first call even when the key is null. Null keys are then ignored,
	 * and an existing key is overwritten.
	 */
	public void addProcessResult(String key, Object value) {
		if (processResults == null) {
			processResults = new HashMap<>();
		}
		if (key != null) {
			processResults.put(key, value);
		}
	}

	public void setProcessResults(Map<String, Object> processResults) {
		this.processResults = processResults;
	}

	public static XbrlErrorRoot fromJson(String json) {
		XbrlErrorRoot root = JSonHelper.parseWithJackson(json, XbrlErrorRoot.class);
		// countLeaves is handed root.result after parsing, because Total and getTotalMessage read
		// their counts from that object.
		root.countLeaves(root, root.result);
		return root;
	}

}
