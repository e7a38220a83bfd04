/*
 * One entry produced by Paths.parse: the path text plus the numeric level from its bracket prefix,
 * which is 0 when there is no prefix.
 */
package net.obsavex.xbrl.excel.disclosureApi;

public class LevelPath {
	private int level;
	private String path;
	
	public int getLevel() {
		return level;
	}
	
	public boolean isEmpty() {
		return path == null || path.length() == 0;
	}

	@Override
	public LevelPath clone() {
		LevelPath p = new LevelPath();
		p.level = level;
		p.path = path;
		
		return p;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
}
