/*
 * Collects the outcome of one comparison: a status code, an error message, whether the comparison
 * ran, the list of changed pairs, item and tuple totals for each side, add, remove and change
 * counters for items and tuples, and an optional workbook. The counters are raised one at a time
 * by the inc methods or set directly, and isIdentical reads only the compared flag and the six
 * counters. getChangeFacts never returns null because it creates the list when it is missing.
 */
package net.obsavex.xbrl.versioning;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

public class CompareResult {
	/**
	 * These follow HTTP status numbers; returnCode starts at SUCC.
	 */
	public static final int SUCC = 200;
	public static final int NOT_FOUND = 404;
	public static final int FAIL = 500;

	/**
	 * These totals have package access, so code in this package may read and write them without
	 * the accessors.
	 */
	int v1ItemCount, v2ItemCount, v1TupleCount, v2TupleCount;
	
	private String errorMessage;
	private boolean compared;
	private List<ChangeFact> changeFacts;
	private int returnCode = SUCC;
	// add count
	private int addItemCount, removeItemCount, changeItemCount;
	private int addTupleCount, removeTupleCount,changeTupleCount;

	private SpreadWorkbook spreadWorkbook;
	
	public List<ChangeFact> getChangeFacts() {
		// Creates an empty list on demand, so callers can add to the returned list, which is the
		// stored one; after setChangeFacts(null), the next call starts a new empty list.
		if (changeFacts == null) {
			changeFacts = new ArrayList<ChangeFact>();
		}
		return changeFacts;
	}

	public void setChangeFacts(List<ChangeFact> changeFacts) {
		this.changeFacts = changeFacts;
	}

	public boolean isCompared() {
		return compared;
	}

	public void setCompared(boolean compared) {
		this.compared = compared;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getV1ItemCount() {
		return v1ItemCount;
	}

	public void setV1ItemCount(int v1ItemCount) {
		this.v1ItemCount = v1ItemCount;
	}

	public int getV2ItemCount() {
		return v2ItemCount;
	}

	public void setV2ItemCount(int v2ItemCount) {
		this.v2ItemCount = v2ItemCount;
	}

	public int getV1TupleCount() {
		return v1TupleCount;
	}

	public void setV1TupleCount(int v1TupleCount) {
		this.v1TupleCount = v1TupleCount;
	}

	public int getV2TupleCount() {
		return v2TupleCount;
	}

	public void setV2TupleCount(int v2TupleCount) {
		this.v2TupleCount = v2TupleCount;
	}

	public int getAddItemCount() {
		return addItemCount;
	}

	public void setAddItemCount(int addItemCount) {
		this.addItemCount = addItemCount;
	}

	/**
	 * The inc methods add one per call, and their setters can overwrite or reset the same
	 * counters.
	 */
	public void incAddItemCount() {
		++this.addItemCount;
	}

	public void incAddTupleCount() {
		++this.addTupleCount;
	}
	
	public int getRemoveItemCount() {
		return removeItemCount;
	}

	public void incRemoveItemCount() {
		++this.removeItemCount;
	}

	public void incRemoveTupleCount() {
		++this.removeTupleCount;
	}
	
	public void setRemoveItemCount(int removeItemCount) {
		this.removeItemCount = removeItemCount;
	}

	public int getChangeItemCount() {
		return changeItemCount;
	}

	public void incChangeItemCount() {
		++this.changeItemCount;
	}

	public void incChangeTupleCount() {
		++this.changeTupleCount;
	}
	
	public void setChangeItemCount(int changeItemCount) {
		this.changeItemCount = changeItemCount;
	}

	public int getAddTupleCount() {
		return addTupleCount;
	}

	public void setAddTupleCount(int addTupleCount) {
		this.addTupleCount = addTupleCount;
	}

	public int getRemoveTupleCount() {
		return removeTupleCount;
	}

	public void setRemoveTupleCount(int removeTupleCount) {
		this.removeTupleCount = removeTupleCount;
	}

	public int getChangeTupleCount() {
		return changeTupleCount;
	}

	public void setChangeTupleCount(int changeTupleCount) {
		this.changeTupleCount = changeTupleCount;
	}

	public boolean isIdentical() {
		// A run that did not compare is not identical; otherwise the six add, remove and change
		// counters decide, and the v1 and v2 totals and the returnCode play no part.
		if (this.compared && this.addItemCount == 0 && this.removeItemCount == 0 && this.changeItemCount == 0 &&
				this.addTupleCount == 0 && this.removeTupleCount == 0 && this.changeTupleCount == 0)
			return true;
		else
			return false;
	}

	// 返回代码对应的Excel文件
	public SpreadWorkbook getSpreadWorkbook() {
		// Null unless setSpreadWorkbook was called.
		return spreadWorkbook;
	}

	public void setSpreadWorkbook(SpreadWorkbook spreadWorkbook) {
		this.spreadWorkbook = spreadWorkbook;
	}

	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Any int is accepted, not only SUCC, NOT_FOUND or FAIL.
	 */
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
