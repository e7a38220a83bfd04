/*
 * Wraps a byte array as a record's column value for the query layer. The constructor copies the
 * input, getItems lazily turns the bytes into a cached sequence of at most one binary item, and
 * toString uses the inherited items when set, else the bytes.
 */
package net.obsavex.xbrl.db.storage;

import java.util.Arrays;
import java.util.Set;

import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.util.Binary;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQType;
import system.qizx.xquery.dt.SingleBinary;

class BinaryValue extends XdbValue {

	private byte[] bytes;

	@Override
	boolean isValueEmpty() {
		return true;
	}

	@Override
	void collectRefs(QName name, Set<XdbFilter> sets) {
	}

	@Override
	void collectNames(QName name, Set<XdbFilter> sets) {
	}

	@Override
	Object getValueAt(int index) {
		return bytes;
	}

	@Override
	public String toString() {
		if (this.items != null) {
			// Only a single item yields text; zero or several items give null.
			if (this.items.size() != 1) {
				return null;
			}
			try {
				return this.items.get(0).getString();
			} catch (EvaluationException e) {
				e.printStackTrace();
				return null;
			}
		}

		return this.bytes != null ? Arrays.toString(this.bytes) : null;
	}

	private WordCC wordCategory;
	private XdbRecord owner;

	@Override
	WordCC getWordCc() {
		return wordCategory;
	}

	/**
	 * Copies the array, so later changes to the caller's array don't reach this value; null stays
	 * null.
	 */
	BinaryValue(byte[] dat) {
		this.bytes = dat != null ? Arrays.copyOf(dat, dat.length) : null;
	}

	@Override
	void bindRow(XdbRecord row) {
		this.owner = row;
	}

	private ConfigColumn column;

	@Override
	ConfigColumn getColumnConfig() {
		return column;
	}

	BinaryValue withColumn(ConfigColumn dbValue) {
		this.column = dbValue;
		return this;
	}

	@Override
	XdbValue withColumn(XdbRecord owner, ConfigColumn column) {
		this.column = column;
		this.owner = owner;
		return this;
	}

	@Override
	public String getTextAt(int index) {
		if (index == 0) {
			return null;
		}

		return null;
	}

	private ItemSequence sequence;

	/**
	 * Built once and cached: null or zero-length bytes give an empty sequence, otherwise one
	 * binary item.
	 */
	@Override
	ItemSequence getItems() {
		if (this.sequence == null) {
			ResultSequence rs = new ResultSequence();
			if (this.bytes != null && this.bytes.length > 0) {
				Binary s = new Binary(this.bytes);
				SingleBinary sb = new SingleBinary(s, XQType.BINARY);

				rs.addItem(sb);
			}
			this.sequence = rs;
		}
		return sequence;
	}

}
