/*
 * Three check levels with integer codes 0 to 2, plus a lenient parser from text.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum CheckLevel {
	Ignore(0),

	Warning(1),

	Error(2);

	private int _value;
	
	CheckLevel(int value) {
		_value = value;
	}
	
	public int intValue() {
		return _value;
	}
	
	public static CheckLevel tryParse(String s) {
    	// Case-insensitive; accepts the code, a boolean word or the name, e.g. "false" gives
    	// Ignore and "TRUE" gives Warning; null, empty or unrecognised text falls back to Warning.
    	if( (s == null) || (s.length() == 0) ) return Warning;
        if( s.equalsIgnoreCase("0")  
        	|| s.equalsIgnoreCase("false")
        	|| s.equalsIgnoreCase("Ignore")) return CheckLevel.Ignore;
        if( s.equalsIgnoreCase("1") 
        	|| s.equalsIgnoreCase("true")	
        	|| s.equalsIgnoreCase("Warning")) return CheckLevel.Warning;
        if( s.equalsIgnoreCase("2") 	
        	|| s.equalsIgnoreCase("Error")) return CheckLevel.Error;
        return CheckLevel.Warning;
    }
}
