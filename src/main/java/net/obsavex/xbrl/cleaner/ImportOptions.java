/*
 * Carries the settings for one import: the DTS as raw bytes, flags for importing concepts,
 * relationships and data, and a public output stream. isEmpty tells whether there is anything to
 * import.
 */
package net.obsavex.xbrl.cleaner;

import system.io.FastByteArrayOutputStream;

public class ImportOptions {
	public ImportOptions() {

	}

	public boolean isEmpty() {
		// && binds tighter than ||, so this is true for null bytes, zero-length bytes, or all
		// three flags off. Bytes with only importData set give false.
		if (dtsBytes == null || dtsBytes.length == 0 || importConcept == false
				&& importData == false && importRelaitonship == false) {
			return true;
		}
		return false;
	}

	public boolean isImportConcept() {
		return importConcept;
	}

	public void setImportConcept(boolean importConcept) {
		this.importConcept = importConcept;
	}

	public boolean isImportRelaitonship() {
		return importRelaitonship;
	}

	public void setImportRelaitonship(boolean importRelationShip) {
		this.importRelaitonship = importRelationShip;
	}

	public boolean isImportData() {
		return importData;
	}

	public void setImportData(boolean importData) {
		this.importData = importData;
	}

	public byte[] getDtsBytes() {
		return dtsBytes;
	}

	public void setDtsBytes(byte[] dtsBytes) {
		this.dtsBytes = dtsBytes;
	}

	private boolean importConcept;
	private boolean importRelaitonship;
	private boolean importData;
	private byte[] dtsBytes;
	public FastByteArrayOutputStream out;

}
