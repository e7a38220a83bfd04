/*
 * Parses a semicolon-separated list of paths, each with an optional "[level]" prefix, into
 * LevelPath entries, and filters those entries by level.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Paths {
	private List<LevelPath> pathList;
	
	public boolean isEmpty(){
		return pathList == null || pathList.isEmpty();
	}
	
	/**
	 * Copies each LevelPath, so edits to the copy's entries don't reach the original.
	 */
	@Override
	public Paths clone() {
		Paths ps = new Paths();
		if (pathList != null){
			for (LevelPath path : pathList) {
				ps.getPaths().add(path.clone());
			}
		}
		
		return ps;
	}
	
	public List<LevelPath> getPaths() {
		if (pathList == null){
			pathList = new ArrayList<LevelPath>();
		}
		return pathList;
	}
	
	public List<LevelPath> getLevelPaths(int level){
		// With zero or one entry the list is returned whatever the level. An empty list is
		// returned when pathList was never set.
		if (getPaths().size() <= 1){
			// Here the internal list itself is returned, so changes the caller makes change this
			// Paths; with more entries a new filtered list is returned.
			return pathList;
		}
		List<LevelPath> list = new ArrayList<LevelPath>();
		for (LevelPath path : getPaths()) {
			if (path.getLevel() == level){
				list.add(path);
			}
		}
		
		return list;
	}
	
	/**
	 * Example: " [1]a;;b;[x] c" splits into "[1]a", "b" and "[x] c", because empty pieces are
	 * dropped. These give path "a" at level 1, path "b" at level 0, and path " c" at level 0 after
	 * the failed number parse is printed. The path after "]" keeps its spaces, and a piece without
	 * "]" is kept whole as a path at level 0.
	 */
	public static Paths parse(String nmPaths){
		if (StringUtils.isEmpty(nmPaths)){
			return new Paths();
		}
		Paths ps = new Paths();
		String[] npArray = StringUtils.split(nmPaths, ';');
		String np;
		LevelPath levelPath;
		for (String string : npArray) {
			np = string.trim();
			levelPath = new LevelPath();
			if (np.startsWith("[")) {
				int i = np.indexOf("]");
				if (i == -1) {
					levelPath.setPath(np);
				} else {
					levelPath.setPath(np.substring(i + 1));
					try {
						levelPath.setLevel(Integer.valueOf(np.substring(1, i)));
					} catch (Throwable e) { 
						e.printStackTrace();
					}
				}
			} else { 
				levelPath.setPath(np);
			}
			ps.getPaths().add(levelPath);
		}
		return ps;
	}
}
