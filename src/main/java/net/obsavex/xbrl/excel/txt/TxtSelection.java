/*
 * Holds the result of TxtChannel.getSelectableFiles: the .dat files found and messages about
 * missing or empty directories. Both lists start empty and are returned directly, so callers add
 * to them.
 */
package net.obsavex.xbrl.excel.txt;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.disclosureApi.LogMessage;

public class TxtSelection {
	
	private List<TxtFile> selectableFiles = new ArrayList<TxtFile>();
	private List<LogMessage> messages = new ArrayList<LogMessage>();
	
	public List<LogMessage> getMessges(){
		return  this.messages;
	}
	
	public List<TxtFile> getSelectableFiles(){
		return this.selectableFiles;
	}
}
