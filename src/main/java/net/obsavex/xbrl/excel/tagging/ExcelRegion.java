/*
 * Groups a rectangular range of sheet cells together with its mapped cells, per-row mapping groups
 * and attached data blocks, and narrows each cell's candidate spans (TaggedCell links into a
 * block) to a single target. applyBlock is the main path. It first drops spans that do not land in
 * the given block. It then finds labels or texts that occur more than once, and for the ambiguous
 * cells runs applyLevelRule. applyLevelRule filters spans by title and label regions, then tries
 * the column, list and tree rules, and finally an ancestor-scoring rule. The rule methods share
 * currentBlock, set only by applyBlock, and lazily cached lists (level formats, total cells, label
 * regions), so they must run after a block has been applied. resolveLevels is a separate one-shot
 * pass that keeps one target column per default column.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;

import system.lang.CLRString;
import system.xmlmind.util.ArrayUtil;

class ExcelRegion extends Region {
	
	/**
	 * 按行的映射分组列表.
	 */
	private List<CellMappingGroup> rowSlots = new ArrayList<CellMappingGroup>();
	
	/**
	 * Mapped cells belonging to this region; addCell keeps it free of null and of entries already
	 * present by equals.
	 */
	private List<MappedCell> cells = new ArrayList<MappedCell>();

	List<MappedCell> getCells() {
		return this.cells;
	}
	
	/**
	 * Ignores null and any cell already listed, so repeated adds leave a single entry.
	 */
	void addCell(MappedCell cellSlot){
		if (cellSlot != null  && !this.cells.contains(cellSlot))	{
			this.cells.add(cellSlot);	
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NORM").append(" [");
		sb.append("R").append(getRowStart());
		sb.append("C").append(getColStart()).append(", R") ;
		sb.append(getRowEnd()).append("C").append( getColEnd()).append("]");
		sb.append(" ").append("Row").append(" [").append(getFirstRow()).append("-");
		sb.append(getLastRow()).append("]");
		
		return sb.toString();
	}

	/**
	 * Supplies the shared sheet context read by resolveLevels and isSimilarTo, and is passed to
	 * DataRegion.hasData when pruning blocks.
	 */
	private final SheetTagger workbook;

	/**
	 * Grid this region was built on; the rule methods read rows, cells, column spans and merged
	 * ranges from it.
	 */
	private final SheetMatrix sheet;
	
	public SheetMatrix getSheet() {
		return sheet;
	}

	/**
	 * Fills the inherited label set lazily from the non-empty labels of the region's cells, only
	 * while the parent still reports none; otherwise the stored set is returned as is.
	 */
	@Override
	Set<String> getLabels() {
		if (super.getLabels() == null && cells != null) {
			for (MappedCell cs : cells) {
				String lbl = cs.label();
				if (!StringUtils.isEmpty(lbl)) {
					super.addLabel(lbl);
				}
			}
		}
		return super.getLabels();
	}	
	
	/**
	 * Inclusive count, e.g. first row 5 and last row 9 give 5.
	 */
	int getRowCount() {
		return getLastRow() - getFirstRow() + 1;
	}
	
	/**
	 * Grows the slot list up to index on demand, each new group recording the absolute row
	 * firstRow + i. With firstRow 5 and an empty list, index 2 creates slots for rows 5, 6 and 7
	 * and returns the last. Calling it therefore changes the list, and it never returns null.
	 */
	CellMappingGroup getRowSlot(int index) {
		if (index >= rowSlots.size()) {
			for (int i = rowSlots.size(); i <= index; i++) {
				CellMappingGroup single = new CellMappingGroup();
				single.setValue(getFirstRow() + i);
				rowSlots.add(i, single);
			}
		}
		return rowSlots.get(index);
	}
	
	/**
	 * Throws when no slot exists yet, since it reads index size - 1.
	 */
	CellMappingGroup getLastRowSlot() {
		return rowSlots.get(rowSlots.size() - 1);
	}

	/**
	 * Data blocks attached to this region; null until the first addBlock, thinned by pruneBlocks.
	 */
	private DataRegion[] blocks;
	
	void addBlock(DataRegion dataRegion) {
		if (blocks == null) {
			blocks = new DataRegion[] { dataRegion};
		} else {
			blocks = ArrayUtil.append(blocks, dataRegion, DataRegion.class);
		}
	}
	
	ExcelRegion(SheetTagger wb, SheetMatrix context) {
		super(context);
		this.workbook = wb;
		this.sheet = context;
	}

	DataRegion[] getBlocks() {
		return blocks;
	}
	
	/**
	 * Largest distance by which a cell sits above the first row (firstRow - cell.row). Cells at or
	 * below the first row add nothing, so the result is 0 when none lies above. E.g. firstRow 10
	 * with cells on rows 7 and 12 gives 3.
	 */
	int getMaxDistance() {
		int max = 0;
		int firstRow = getFirstRow();
		if (cells != null) {
			for (MappedCell cell : cells) {
				int v = firstRow - cell.row;
				if ( v > max) {
					max = v;
				}
			}
		}
		return max;
	}
	
	/**
	 * Collects the first key of every slot holding exactly one key, in slot order.
	 */
	List<Integer> getFilledIndexes() {
		List<Integer> ret = new ArrayList<Integer>();		
		for (CellMappingGroup it : rowSlots) {
			if (it.hasSingleKey()) {
				ret.add(it.firstKey());
			}
		}
		return ret;
	}
	
	/**
	 * Highest such key, or -1 when no slot holds a single key.
	 */
	int getMaxFilledIndex() {
		int last = -1;		
		CellMappingGroup it;
		for (int i = 0, len = rowSlots.size(); i < len; i++) {
			it = rowSlots.get(i);
			if (it.hasSingleKey()) {
				int v = it.firstKey();
				if (v > last) {
					last = v;
				}
			}
		}
		return last;
	}

	void pruneBlocks() {
		if (blocks == null || blocks.length == 0) {
			return;
		}
		// Walks backwards so removing element i does not shift elements still to be visited.
		// Blocks whose first row is -1 are kept unchecked; the others are dropped when hasData
		// reports nothing for the workbook.
		for (int i = blocks.length - 1; i > -1; i--) {
			DataRegion block = blocks[i];
			if (block.getFirstRow() == -1) {
				continue;
			}
			if (!block.hasData(workbook)) {
				blocks = ArrayUtils.remove(blocks, i);
			}
		}
	}
	
	/**
	 * Regions match when they have the same row count and the same label set (both absent, or
	 * equal in size with every label here found there). Row by row, the context rows behind their
	 * slots must also agree by matchesNames. Because getRowSlot creates missing slots, the
	 * comparison fills in slots on both regions.
	 */
	boolean isSimilarTo(ExcelRegion region) {
		if (getRowCount() != region.getRowCount()) {
			return false;
		}
		
		if (getLabels() != null || region.getLabels() != null) {
			if (getLabels() == null || region.getLabels() == null)
				return false;		
			if (getLabels().size() != region.getLabels().size())
				return false;
			for (String it : getLabels()) {
				if (!region.getLabels().contains(it))
					return false;
			}
		}

		SheetMatrix ctx = workbook.getContext();
		for (int i = 0; i < getRowCount(); i++) {
			CellMappingGroup rsa = getRowSlot(i);
			CellMappingGroup rsb = region.getRowSlot(i);
			if (rsa == null && rsb == null)
				continue;
			
			if (rsa == null || rsb == null)
				return false;
			
			MapInfoSlots ra = ctx.getRow(rsa.getValue());
			MapInfoSlots rb = ctx.getRow(rsb.getValue());
			// A missing context row on either side counts as a mismatch.
			if (ra == null || rb == null || !ra.matchesNames(rb))
				return false;			
		}
		
		return true;
	}

	/**
	 * True as soon as any row from firstRow to lastRow has its flag set; index -1 is skipped so it
	 * is never looked up.
	 */
	boolean hasContent(SheetMatrix sheetContext) {
		for (int i = getFirstRow(); i <= getLastRow(); i ++) {
			if (i == -1) {
				continue;
			}
			MapInfoSlots row = sheetContext.getRow(i);
			if (row != null && row.hasFlag()) {
				return true;
			}
		}
		return false;
	}
	
	// region Resolve Levels
		
	private boolean resolved;

	/**
	 * Runs once per region, guarded by resolved. It groups the labelled cells of rows
	 * firstRow..lastRow by default column. For each group it counts spans per target column, then
	 * keeps in each cell only the spans of one column: the default column if any span lands there,
	 * else the column with the most spans.
	 */
	void resolveLevels() {
		if (resolved) {
			return;
		}
		
		//收集数据
		//map的键是cell的默认的列序号，值是处理过的记录，也按照行排列。
		Map<Integer, List<MappedCell>> kvs = new HashMap<Integer, List<MappedCell>>();
		
		SheetMatrix ctx = this.workbook.getContext();
		for( int i = getFirstRow( ); i <= getLastRow( ); i++) {
			MapInfoSlots row = ctx.getRow( i);
			if( row == null) {
				continue;
			}
			
			for( int j = 0, r = row.cells.length; j < r; j++) {
				MappedCell slot = row.cells[ j];
				if( slot == null || StringUtils.isEmpty( slot.label())) {
					continue;
				}

				Integer defCol = slot.column;
				List<MappedCell> slots = kvs.get( defCol);
				if( slots == null) {
					slots = new ArrayList<MappedCell>();
					kvs.put( defCol, slots);
				}
				
				slots.add( slot);
			}
		}
		
		Map<Integer, List<TaggedCell>> bycol = new HashMap<Integer, List<TaggedCell>>();
		
		for( Map.Entry<Integer, List<MappedCell>> entry : kvs.entrySet( )) {
			int defCol = entry.getKey( );		
			// E.g. default column 4 with spans in columns 3, 3, 3 and 5: column 4 is absent, so
			// column 3 wins with count 3 and each cell retains only column 3. On a tie the column
			// met first in the HashMap's iteration order wins, because the comparison is strict.
			int cntCol = -1, maxCnt = 0, cnt = 0;
			
			// bycol is reused across groups, so it is emptied before each group is counted.
			bycol.clear( );
			
			for( MappedCell cs : entry.getValue( )) {
				if( cs.spans == null) {
					continue;
				}
				
				for( TaggedCell slot : cs.spans) {
					int curCol = slot.col;

					List<TaggedCell> slots = bycol.get( curCol);
					if( slots == null) {
						slots = new ArrayList<TaggedCell>();
						bycol.put( curCol, slots);
					}

					slots.add( slot);
				}
			}
			
			if( !bycol.containsKey( defCol)) {
				for( Map.Entry<Integer, List<TaggedCell>> e : bycol.entrySet( )) {
					cnt = e.getValue( ).size( );
					if( cnt > maxCnt) {
						cntCol = e.getKey( );
						maxCnt = cnt;
					}
				}
			} else {
				cntCol = defCol;
			}

			// cntCol stays -1 only when no cell of the group has spans, and then nothing is
			// changed.
			if( cntCol != -1) {
				for( MappedCell cs : entry.getValue( )) {
					if( cs.spans != null) {
						cs.retainColumn( cntCol);
					}
				}
			}
		}
	
		resolved = true;
	}

	private boolean checked;

	boolean isChecked() {
		return checked;
	}

	void setChecked(boolean value) {
		checked = value;
	}

	private boolean[] hidden;

	boolean[] getHidden() {
		return hidden;
	}

	/**
	 * Out-of-range indexes and a missing array read as not hidden instead of throwing.
	 */
	boolean isHidden(int k) {
		if (hidden == null || k <= -1 || k >= hidden.length) {
			return false;
		}
		return hidden[k];
	}
	
	void setHidden(boolean[] value) {
		hidden = value;
	}

	private boolean merged;

	boolean isMerged() {
		return merged;
	}

	void setMerged(boolean value) {
		merged = value;
	}

	private List<String> listFormats;

	/**
	 * Built once and cached. It scans the first column of rows rowStart..rowEnd, records the
	 * list-format marker of each non-empty fallback label and also stores that marker as the row's
	 * label. Every row in the range must exist, since it is dereferenced.
	 */
	public List<String> getListFormats() {
		if (listFormats == null) {
			listFormats = new ArrayList<String>();
			String formerFormat = null;
			int colIndex = getColStart()  ;			
			for (int r = getRowStart()  , r1 = getRowEnd() ; r <= r1; r++) {
				MapInfoSlots row = getSheet().getRow(r);
				MappedCell cell = row.getCell(colIndex);
				String label = cell == null ? null : cell.fallbackLabel;
				if (StringUtils.isEmpty(label)) {
					continue;
				}
				label = label.trim();
				String format = StringHelper.getListFormat(label);
				if (!StringUtils.isEmpty(format)) {
					row.label = format;
					// A format not seen yet goes right after the previous marked row's format
					// unless that one is last, else it is appended. E.g. rows marked A, B, A, C
					// give [A, C, B], placing C next to the A it followed.
					if(!listFormats.contains(format) && formerFormat != null){
						int index =listFormats.indexOf(formerFormat);
						if(index != listFormats.size() - 1){
							listFormats.add(index +1,format);
						}
					}
					if(!listFormats.contains(format)){
						listFormats.add(format);						
					}
					formerFormat = format;
				}
			}
		}
		return listFormats;
	}
	
	public int getRowSpan() {
		return getRowEnd() - getRowStart() + 1;
	}
	
	public MapInfoSlots getRow(int r) {
		return sheet.getRow(r);
	}
	
	private LevelTree levelTree;
	
	/**
	 * Created on first use and reused; applyLevelRule asks it for the key texts of a cell.
	 */
	LevelTree getLevelTree() {
		if (levelTree == null) {
			levelTree = new LevelTree(this);
		}
		return levelTree;
	}

	/**
	 * Block most recently accepted by applyBlock; alignLabels, getLevelFormats and every rule
	 * method read it.
	 */
	private DataRegion currentBlock;

	/**
	 * Blocks that are null or have first row -1 are ignored and do not replace currentBlock.
	 */
	void applyBlock(DataRegion dr) {
		if (dr == null || dr.getFirstRow() == -1) {
			return;
		}
		currentBlock = dr; 
		SheetGrid dm = dr.getMatrix();
		Map<String, Integer> ks = new HashMap<String, Integer>();
		Set<String> redundantKeys = new HashSet<String>();
		MappedCell c = null;
		TaggedCell[] removed;
		
		int axisCol = getColStart();
		// Pass 1 works on each axis-column cell. It drops spans whose target is not covered by a
		// cell of the block's matrix or whose row lies outside dr, then notes labels seen more
		// than once.
		for (int i = getRowStart(); i <= getRowEnd(); i++) {
			c = getRow(i).getCell(axisCol);
			if (c == null) {
				continue;
			}
			if (c.spans != null) {
				removed = null;
				for (TaggedCell b : c.spans) {
					TaggedCell t = dm.getCell(b.row, b.col);
					if (t != null && t.covers(b.row, b.col) && dr.containsIndex(b.row)) {
						continue;
					}
					removed = (removed == null ? new TaggedCell[] { b }: ArrayUtil.append(removed, b, TaggedCell.class));						
				}
				// Spans to drop are gathered first and removed afterwards, so the array being
				// iterated is not replaced mid-loop.
				if (removed != null) {
					for (TaggedCell byp : removed) {
						c.spans = ArrayUtil.remove(c.spans, byp);
					}
				}
			}
			if (StringUtils.isEmpty(c.label)) {
				continue;
			}
			Integer oldNum = ks.get(c.label);
			if (oldNum == null) {
				ks.put(c.label, 1);
			} else {
				redundantKeys.add(c.label);
			}
		}
		
		// Pass 2 reuses the counting map for the texts of the block's first column; a text
		// appearing on two block rows also counts as ambiguous.
		ks.clear();
		int compareCol = dr.getColStart();
		TaggedCell cs = null;
		for (int i = dr.getFirstRow(); i <= dr.getLastRow(); i ++) {			
			cs = dm.getRow(i).getCell(compareCol);
			if (cs == null || StringUtils.isEmpty(cs.text)) {
				continue;
			}
			Integer oldNum = ks.get(cs.text);
			if (oldNum == null) {
				ks.put(cs.text, 1);
			} else {
				redundantKeys.add(cs.text);
			}
		}
		// Without any repeated label or text, no cell is ambiguous and no level rule runs.
		if (redundantKeys.isEmpty()) {
			return;
		}
		
		// Pass 3 reads column 0 of each row. The level rules run only for cells that still have
		// spans and either carry a repeated label or keep more than one span.
		for (int i = getRowStart() ; i <= getRowEnd(); i ++) {
			MapInfoSlots info = getRow(i);
			c = info.getCell(0);
			if (c != null && c.spans != null && c.spans.length != 0 && ((c.label != null && redundantKeys.contains(c.label)) || (c.spans != null && c.spans.length > 1))) {				
				applyLevelRule(c, i, info);
			}
		}
		return;
	}
	
	/**
	 * Returns an array parallel to keys. Each entry holds the list-format marker of the first
	 * block row whose trimmed source, reduced to pure text, equals that key; keys never met stay
	 * null.
	 */
	private String[] alignLabels(List<String> keys) {
		String[] labels = new String[keys.size()];
		int idx = 0;;
		int axisCol = currentBlock.getColStart();
		TaggedCell axisCell;
		for (int i = currentBlock.getRowStart(); i <= currentBlock.getRowEnd(); i ++) {
			axisCell = currentBlock.getCell(i, axisCol);
			if (axisCell == null || axisCell.source == null) {
				continue;
			}
			String src = CLRString.trimAll(axisCell.source);
			idx = keys.indexOf(StringHelper.getPureText(src));
			if (idx == -1 || !StringUtils.isEmpty(labels[idx])) {
				continue;
			}
			labels[idx] = StringHelper.getListFormat(src);
		}
		return labels;
	}
	
	/**
	 * Returns the position of the block cell's text in keys. On a miss with a MappedCell tag, it
	 * tries the name-buffer lookup of that cell's fallback label. It also resets lvlKeys' matched
	 * flag, setting it again and calling removeSibling when either text is a level key text;
	 * callers read the flag right after. Returns -1 when lvlKeys is null or nothing matches.
	 */
	private int matchLevelIndex(List<String> keys, TaggedCell cell, LevelKeys lvlKeys) {
		if (lvlKeys == null) {
			return -1;
		}
		if (lvlKeys != null) {
			lvlKeys.setMatched(false);
		}
		int idx = keys.indexOf(cell.text);
		if (lvlKeys.getKeyTexts().contains(cell.text)) {
			lvlKeys.setMatched(true);
			lvlKeys.removeSibling(cell.text);
		}
		
		// A direct hit, or a cell without a tag, ends here; only a miss with a tag tries the
		// fallback label.
		if (idx != -1 || cell.tag == null) {
			return idx;
		}
		MappedCell ms = cell.tag instanceof MappedCell ? (MappedCell)cell.tag : null;
		if (ms != null) {
			String v = ms.fallbackLabel;
			if (v != null) {
				v = sheet.getNameBuffer().lookup(v);
				idx = keys.indexOf(v);
				if (lvlKeys.getKeyTexts().contains(v)) {
					lvlKeys.setMatched(true);
					lvlKeys.removeSibling(v);
				}
			}
		}
		return idx;
	}
	
	/**
	 * Region filters run first. Cells with border style 0 then try the column, list and tree rules
	 * in that order, returning on the first that decides; otherwise ancestors are scored.
	 */
	private void applyLevelRule(MappedCell mc, int rowIndex, MapInfoSlots mis) {
		if (mc.spans == null || mc.spans.length == 0) {
			return;
		}
		
		//首先按照标题区域筛选，如果标题没有匹配，也可能有误筛的情况。
		filterByTitleRegion(mc, rowIndex, mis);
		
		//筛选标领区域
		filterByLabelRegion(mc, rowIndex, mis);

		int borderStyle = mc.getBorderStyle();
		
		if (borderStyle == 0 ) {
			if (applyColumnRule(mc, rowIndex, mis)) {
				return;
			}
			if (applyListRule(mc, rowIndex, mis)) { 
				return;
			}
			if (applyTreeRule(mc, rowIndex, mis)) {
				return;
			}
		}
		LevelKeys lvlKeys = getLevelTree().getKeyTexts(mc);
		
		List<String> keys = new ArrayList<String>();
		int axisCol = getColStart();
		// Collects ancestor labels upward from the row above. Each must have a smaller border
		// style than the last one taken and be in lvlKeys' axis, so keys run from nearest to
		// outermost and a style-0 ancestor ends the scan. E.g. styles 2, 1, 1, 0 above a style-3
		// cell yield the first 2, the first 1 and the 0.
		for (int i = rowIndex  -1 ; i >= getRowStart(); i --) {
			MappedCell cs = this.sheet.getCell(i, axisCol);
			int bs = cs != null ? cs.getBorderStyle() : 0;
			if (cs == null || StringUtils.isEmpty(cs.label) || bs >= borderStyle) {
				continue;
			}
			
			if ( !lvlKeys.inAxis(cs.label)){
				continue;
			}
			keys.add(cs.label);
			borderStyle = bs;
			if (borderStyle == 0 ) {
				break;
			}
		}
		
		//表头中无语义行
		if (keys.isEmpty()) {
			return;
		}
	
		if (mc.spans == null ) {
			return ;
		}
		
		//查找最匹配的标题
		// Scores add 1 per matched ancestor, plus 10000 for a strong axis match or for reaching
		// the outermost key. A candidate needs at least 10000 to be picked. The -100000 penalty
		// marks candidates that hit a locked axis with a mismatch.
		int scoreBase = 10000;
		int[] signs = new int[mc.spans.length];
		// The block cell under each span decides the walk: an indented cell walks up through
		// indented rows, and a non-indented one walks up to the row carrying the outermost key's
		// list format.
		for (int i = 0; i < mc.spans.length; i ++) {
			scoreBase = 10000;
			TaggedCell axisCell = mc.spans[i];			
			TaggedCell cell = this.currentBlock.getCell(axisCell.row, axisCell.col);
			if (cell == null) {
				continue;
			}
			// With keys of size 2 both being level key texts, meeting key 0 then key 1 scores
			// 10001 + 10001 + 10000 = 30002. A row that is a level key text but not a collected
			// key sets the -100000 penalty and ends the walk.
			if (cell.getIndention() > 0) {;
				for (int r = axisCell.row - 1; r >= this.currentBlock.getRowStart(); r -- ) {
					TaggedCell t = this.currentBlock.getCell(r, this.currentBlock.getColStart());
					if (t == null || t.text == null) {
						continue;
					}
					int levelIndex = matchLevelIndex(keys, t, lvlKeys);
					if (levelIndex != -1) {
						signs[i] += 1;
						if (lvlKeys.isMatched()) {
							signs[i] += scoreBase;
						}
						
						if (levelIndex == keys.size() - 1) {
							signs[i] += scoreBase;
							break;
						}
					} else if (lvlKeys.isMatched()) { // 强锁定语义轴
						signs[i] += -100000;
						break;
					}
					
					if (t.getIndention() <= 0) {
						break;
					}
				} 
			} else {
				// A non-indented cell needs the outermost key's format in the block. If it is
				// absent, the list and tree rules decide, and when neither does, the spans are
				// left untouched.
				String[] labels = alignLabels(keys);
				String lastAlignLabel = labels[labels.length - 1];
				if (StringUtils.isEmpty(lastAlignLabel)) {
					if (applyListRule(mc, rowIndex, mis)) { 
						return;
					}
					if (applyTreeRule(mc, rowIndex, mis)) {
						return;
					}
					return;
				}
				for (int r = axisCell.row - 1; r >= this.currentBlock.getRowStart(); r -- ) {
					TaggedCell t = this.currentBlock.getCell(r, this.currentBlock.getColStart());
					if (t == null || t.text == null) {
						continue;
					}
					int levelIndex = matchLevelIndex(keys, t, lvlKeys);
					if (levelIndex != -1) {
						signs[i] += 1;
						if (lvlKeys.isMatched()) {
							signs[i] += scoreBase;
						}
						if (levelIndex == keys.size() - 1) {
							signs[i] += scoreBase;
							break;
						}
					}
					if (lastAlignLabel.equals(t.getListFormat())) {
						break;
					}
				}
			}
		}
		// Picks the highest score of at least 10000; on equal scores the earlier span stays,
		// because the comparison is strict.
		int score1 = -1;
		for (int i = 0; i < signs.length; i ++) {
			if (signs[i] < scoreBase) {
				continue;
			}
			
			if (score1 == -1) {
				score1 = i;
				continue;
			}
			
			if (signs[score1] < signs[i]) {
				score1 = i;
			}
		}
		// With no winner, penalised spans are removed backwards so indexes stay valid, and an
		// emptied array becomes null. The list and tree rules then get a try, and if both fail
		// every span is dropped.
		if (score1 == -1) {
			for (int i = mc.spans.length - 1; i > -1; i --) {
				if (signs[i] < 0) {
					mc.setSpans(ArrayUtil.removeAt(mc.spans, i));
				}
			}
			if (mc.spans != null && mc.spans.length == 0) {
				mc.spans = null;
			}
		}
		
		if (score1 != -1) {
			mc.setSpans(new TaggedCell[] { mc.spans[score1] });
		} else {
			if (applyListRule(mc, rowIndex, mis)) {
				return;
			}
			if (applyTreeRule(mc, rowIndex, mis)) {
				return;
			}
			mc.setSpans((TaggedCell[])null);
		}

		return;
	}
	
	private List<String> levelFormats ;
	
	/**
	 * Same ordering rule as getListFormats, but over the source text of the current block's first
	 * column, and without touching row labels. It is cached from the block current at the first
	 * call; applyListRule treats index 0 as the outermost format.
	 */
	List<String> getLevelFormats() {
		if (this.levelFormats == null) {
			levelFormats = new ArrayList<String>();
			String formerFormat = null;
			TaggedCell cs = null;
			int axisCol = this.currentBlock.getColStart();
			//收集轴标题的列表标志号
			for (int i = this.currentBlock.getRowStart(); i <= this.currentBlock.getRowEnd(); i ++) {
				cs = this.currentBlock.getCell(i, axisCol);
				if (cs == null || cs.text == null) {
					continue;
				}
				String sign = StringHelper.getListFormat(cs.source);
				if (StringUtils.isEmpty(sign)) {
					continue;
				}
				if(!levelFormats.contains(sign) && formerFormat != null){
					int index =levelFormats.indexOf(formerFormat);
					if(index != levelFormats.size() - 1){
						levelFormats.add(index +1,sign);
					}
				}
				if(!levelFormats.contains(sign)){
					levelFormats.add(sign);						
				}
				formerFormat = sign;
			}
		}
		return levelFormats;
	}
		
	private MappedCell getCell(int r, int c) {
		return sheet.getCell(r, c);
	}

	/**
	 * Returns false when the block shows no formats, when no labelled row lies above, or when mc
	 * has no spans. Once scoring starts it returns true, even when it ends by clearing every span.
	 */
	private boolean applyListRule(MappedCell mc, int rowIndex, MapInfoSlots mis) {
		List<String> formats = this.getLevelFormats();
		String[] texts = new String[formats.size()];
		String headFormat = formats.isEmpty() ? null : formats.get(0);
		String currentFormat = StringHelper.getListFormat(mc.fallbackLabel);
		if (headFormat == null) {
			return false;
		}
		int pos = !StringUtils.isEmpty(currentFormat) ? formats.indexOf(currentFormat) : -1;
		if (pos > -1 && pos < formats.size()) {
			texts[pos] = mc.label;
		}
		TaggedCell tcell = null;
		
		//收集前面可见的表头标题, 而且收集每一序列标号最前面的轴标题
		MappedCell cs = null;
		String key = null;
		List<String> keys = new ArrayList<String>();
		// Collects normalized labels upward from the row above, up to and including the first row
		// with the head format, so the last key is the outermost list item.
		for (int i = rowIndex - 1; i >= this.getRowStart(); i --) {			
			cs = sheet.getCell(i, getColStart());
			if (cs == null || StringUtils.isEmpty(cs.label)) {
				continue;
			}
			key = StringHelper.nomalizeSign(cs.label);
			keys.add(key);

			String format = StringHelper.getListFormat(cs.fallbackLabel);
			int formatIndex = formats.indexOf(format);
			if (formatIndex > -1 && formatIndex < formats.size() && texts[formatIndex] == null) {
				texts[formatIndex] = StringHelper.nomalizeSign(cs.label);
			}
			if (StringUtils.equals(headFormat, format)) {
				key = cs.label;
				tcell = cs.spans == null || cs.spans.length != 1 ? null : cs.spans[0];
				break;
			}
		}

 		if (keys.isEmpty()) {
			return false;
		}
		
 		//查找最匹配的标题
		if (mc.spans == null) {
			return false;
		}
		int scoreBase = 10000, score;
		int[] levels = new int[formats.size()]; 
		int[] signs = new int[mc.spans.length];
		boolean hasAxis = false;
		for (int i = 0; i < mc.spans.length; i ++) {
			TaggedCell axisCell = mc.spans[i];		
			for (int k = 0 ; k < levels.length; k ++ ) {
				levels[k] = 0;
			}
			for (int r = axisCell.row - 1; r >= this.currentBlock.getRowStart(); r -- ) {
				TaggedCell t = this.currentBlock.getCell(r, this.currentBlock.getColStart());
				if (t == null || t.text == null) {
					continue;
				}
				
				String format = StringHelper.getListFormat(t.source);
				
				// Looks the block cell up by its text, then by the normalized name-buffer lookup
				// of its tag's fallback label, trying each MappedCell of an array tag until one
				// hits.
				score = keys.indexOf(t.text);
				if (score == -1 && t.tag instanceof MappedCell) {
					MappedCell cs1 = (MappedCell)t.tag;
					key = StringHelper.nomalizeSign(sheet.getNameBuffer().lookup(cs1.fallbackLabel));
					score = keys.indexOf(key);
				} else if ( score == -1 && (t.tag instanceof MappedCell[])) {
					for (MappedCell cs1 : (MappedCell[])t.tag) {
						if (cs1.fallbackLabel != null) {
							key = StringHelper.nomalizeSign(sheet.getNameBuffer().lookup(cs1.fallbackLabel));
							score = keys.indexOf(key);
							if (score != -1) {
								break;
							}
						}
					}
				}
				if (score != -1) {
					signs[i] += 1;
					hasAxis = true;
					if (score == keys.size() - 1) {
						signs[i] += scoreBase;
						break;
					}

				}
				// At a format shallower than mc's own (index below pos), an unmatched row ends the
				// walk unless a matched row of that format was already passed, in which case it is
				// skipped. A matched row marks its format as passed. When mc has no known format,
				// pos is -1 and this step never applies.
				int levelIndex = formats.indexOf(format);
				if (levelIndex != -1 && levelIndex < pos) {
					int level = levels[levelIndex];
					if (score == -1) {
						if (level == 0 || level != 1) {
							break;
						}
						continue;
					}
					if (level == 0) {
						levels[levelIndex] = score != -1 ? 1 : 2;						
					} else if (level != 1) {
						break;
					}
				}

				// The walk ends on a row carrying the head format, the outermost list level.
				if (headFormat.equals(t.getListFormat())) {
					break;
				}
			}
		}
		score = -1;
		for (int i = 0; i < signs.length; i ++) {
			if (signs[i] < scoreBase) {
				continue;
			}
			
			if (score == -1) {
				score = i;
			} else if (signs[score] < signs[i]) {
				score = i;
			}
		}
		
		// Ties keep the earlier span. Without a winner, the tree rule is tried only if some row
		// matched a key at all.
		if (score != -1) {
			mc.setSpans(new TaggedCell[] { mc.spans[score] });
		} else {
			if (hasAxis && applyTreeRule(mc, rowIndex, mis)) {
				return true;
			}
			mc.setSpans((TaggedCell[])null);
		}
		return true;
	}
	
	/**
	 * Needs at least two header cells from findTotalCells. latestAxis is the last of them at or
	 * above rowIndex; they are listed in row-major order, so it is the nearest one above.
	 */
	private boolean applyTreeRule(MappedCell mc, int rowIndex, MapInfoSlots mis) {
		if (mc.spans == null) {
			return false;
		}
		
		List<MappedCell> axisCells = findTotalCells();
		if (axisCells == null || axisCells.size() < 2) {
			return false;
		}
		
		MappedCell latestAxis = null;
		for (int j = axisCells.size() -1 ; j > -1; j --) {
			if (axisCells.get(j).row <= rowIndex) {
				latestAxis = axisCells.get(j);
				break;
			}
		}
		int[] signs = new int[mc.spans.length];
		int pos;
		CellRow crow;
		for (int j = 0; j < mc.spans.length; j ++) {
			TaggedCell axisCell = mc.spans[j];
			boolean exist = true;
			// From the span's row upward, the first block row holding a cell tagged with a header
			// ends the walk. The span scores that header's position + 1, plus 10000 if it is
			// latestAxis. E.g. headers [H0, H1] with H1 latest: a span reaching H1 scores 10002,
			// one reaching H0 scores 1.
			for (int r = axisCell.row; r >= this.currentBlock.getRowStart(); r --) {
				exist = false;
				crow = currentBlock.getMatrix().getRow(r);
				for (int k = currentBlock.getColStart(); k <= currentBlock.getColEnd(); k ++ ) { 
					TaggedCell t = crow.getCell(k);
					if (t == null || t.tag == null) { 
						continue;
					}
					pos = axisCells.indexOf(t.tag);
					if (pos > -1) {
						signs[j] += pos + 1;
						
						if (t.tag == latestAxis) {
							signs[j] += 10000;
						}
						
						exist = true;
						break;
					}
				}
				if (exist ) {
					break;
				}
			}			
		}
		pos = -1;
		// Any positive score beats none and ties keep the earlier span. With no score, the spans
		// stay as they were and false is returned.
		for (int j = 0; j < signs.length; j ++) {
			if (signs[j] <= 0) {
				continue;
			}
			
			if (pos == -1) {
				pos = j;
			} else if (signs[pos] < signs[j]) {
				pos = j;
			}
		}
		
		if (pos != -1) {
			mc.setSpans(new TaggedCell[] { mc.spans[pos] } );
			return true;
		}
		return false;
	}
	
	private List<RowRegion> titleRegions ;
	
	/**
	 * Title regions come from merged, unmapped cells whose fallback text contains one of the
	 * listed phrases, keeping only those of the widest column span. The field is cleared on entry,
	 * so each call rebuilds the list.
	 */
	private List<RowRegion> findTitleRegions() {
		titleRegions = null;
		if (this.titleRegions != null ) {		
			return this.titleRegions;
		}

		List<RowRegion> titleRegions = new ArrayList<RowRegion>();
		int max = -1;
		int maxRow = -1;
		int span;
		for (int i = this.getRowStart(); i <= this.getRowEnd(); i ++) {
			MapInfoSlots row = getRow(i);
			for (int j = this.getColStart(); j <= this.getColEnd(); j ++) {
				MappedCell fc = row.getCell(j);
				if (fc == null || fc.rangeIndex == 0) {
					continue;
				}
				if (fc.isMapped()) {
					continue;
				}
				String fullText = fc.fallbackLabel;
				if (StringUtils.isEmpty(fullText)) {
					continue;
				}
				span = this.sheet.getColumnSpan(fc);
				if (fullText.contains("期初余额") || fullText.contains("期末余额") || fullText.contains("上期发生金额") || fullText.contains("本期发生金额") 
						|| fullText.contains("期初账面价值") || fullText.contains("期末账面价值")) {
					RowRegion rs = new RowRegion();
					rs.setTitleCell(fc);
					// A wider span restarts the list. An equal span on the row where the current
					// maximum was set empties it, an equal span on any other row is added, and
					// narrower spans are ignored. E.g. span 3 on rows 2 and 4 keeps both; two
					// span-3 cells on row 2 leave none.
					if (max == -1 || span > max) {
						titleRegions.clear();
						titleRegions.add(rs);
						max = span;
						maxRow = i;
						continue;
					}
					
					if (span != max) {
						continue;
					}
					
					if (maxRow == i) {
						titleRegions.clear();
					} else {
						titleRegions.add(rs);
					}
				}
			}
		}		
		Collections.sort(titleRegions);
		// Regions with from index -1 are marked invalid; each valid region then ends where the
		// next one begins, and the last gets no end here.
		for (int i = titleRegions.size() -1 ; i > -1; i--) {
			if (titleRegions.get(i).getFromIndex() == -1) {
				titleRegions.get(i).setValid(false);
			}
		}
		for (int i = 0; i < titleRegions.size() - 1; i ++) {
			RowRegion rs = titleRegions.get(i);
			if (rs.isValid()) {
				rs.setToIndex(titleRegions.get(i + 1).getFromIndex());
			}
		}
		
		this.titleRegions = titleRegions;
		return titleRegions;
	}
	
	private List<MappedCell> titleCells;
	
	/**
	 * Cached header cells for applyTreeRule: unmapped cells spanning more than one column whose
	 * fallback text contains one of the four listed phrases. They are kept by the same widest-span
	 * rule as findTitleRegions, but no merged range index is required and the list is reused once
	 * built.
	 */
	private List<MappedCell> findTotalCells() {
		if (this.titleCells != null) {
			return this.titleCells;
		}

		List<MappedCell> titleCells = new ArrayList<MappedCell>();
		int max = -1;
		int maxRow = -1;
		int span;
		for (int i = this.getRowStart(); i <= this.getRowEnd(); i ++) {
			for (int j = this.getColStart(); j <= this.getColEnd(); j ++) {
				MappedCell c = this.getCell(i, j);
				if (c == null || c.isMapped()) { 
					continue;
				}
				span = this.sheet.getColumnSpan(c);
				if (span <= 1)  {
					continue;
				}
				
				String fullText = c.fallbackLabel;
				if (StringUtils.isEmpty(fullText)) {
					continue;
				}
				
				if (fullText.contains("期初余额") || fullText.contains("期末余额") || fullText.contains("上期发生金额") || fullText.contains("本期发生金额")) {
					if ( max == -1 || span > max) {
						titleCells.clear();
						titleCells.add(c);
						max = span;
						maxRow = i;
						continue;
					}
					
					if (span != max) {
						continue;
					}
					
					if (maxRow == i) {
						titleCells.clear();
					} else {
						titleCells.add(c);
					}
				}
			}
		}		
		
		this.titleCells = titleCells;
		return titleCells;
	}
	
	private List<RowRegion> labelRegions;
	
	/**
	 * Cached label regions: rows whose first-column fallback text ends with a full-width or ASCII
	 * colon. If all of them share one non-empty list format and border style, every other row with
	 * that same format and style becomes a region too.
	 */
	private List<RowRegion> findLabelRegions() {
		if (this.labelRegions != null) {
			return this.labelRegions;
		}
		
		List<RowRegion> labelRegions = new ArrayList<RowRegion>();
		Set<Integer> labelRows = new HashSet<Integer>();
		
		MappedCell cs;
		int startCol = this.getColStart();
		String text;
		for (int i = this.getRowStart(); i <= this.getRowEnd(); i ++) {
			MapInfoSlots row = this.getRow(i);
			cs = row.getCell(startCol);
			if (cs == null) {
				continue;
			}
			text = cs.fallbackLabel;
			if (StringUtils.isEmpty(text)) {
				continue;
			}
			if (!(text.endsWith("：") || text.endsWith(":"))) {
				continue;
			}
			labelRows.add(i);
			RowRegion rs = new RowRegion();
			rs.setTitleCell(cs);
			labelRegions.add(rs);
			rs.setListFormat(StringHelper.getListFormat(text));
			rs.setIndent(cs.getBorderStyle());
		}
		
		String format, firstFormat = null;
		boolean valid = true;
		int border, indent = -1;
		
		if (labelRegions.size() > 0) {
			firstFormat = labelRegions.get(0).getListFormat();
			indent = labelRegions.get(0).getIndent();
			for (int k = 1; k < labelRegions.size(); k ++) {
				RowRegion rs = labelRegions.get(k);
				if (!StringUtils.equals(rs.getListFormat(), firstFormat) || rs.getIndent() != indent) {
					valid = false;
					break;
				}
			}
			if ( valid && !StringUtils.isEmpty(firstFormat)) {
				for (int i = this.getRowStart(); i <= this.getRowEnd(); i ++) {
					if (labelRows.contains(i)) {
						continue;
					}
					MapInfoSlots row = this.getRow(i);
					cs = row.getCell(startCol);
					if (cs == null) {
						continue;
					}
					
					text = cs.fallbackLabel;
					if (StringUtils.isEmpty(text)) {
						continue;
					}
					
					format = StringHelper.getListFormat(text);
					border = cs.getBorderStyle();
					if (! (StringUtils.equals(firstFormat, format) && indent == border)) {
						continue;
					}
					
					RowRegion rs = new RowRegion();
					rs.setTitleCell(cs);
					labelRegions.add(rs);
					rs.setListFormat(firstFormat);
					rs.setIndent(indent);
				}
			}
		}
		Collections.sort(labelRegions);
		for (int i = labelRegions.size() -1 ; i > -1; i--) {
			if (labelRegions.get(i).getFromIndex() == -1) {
				labelRegions.get(i).setValid(false);
			}
		}
		// Each valid region is bounded by the next region's from index and row index; the last one
		// gets no bounds here.
		for (int i = 0; i < labelRegions.size() - 1; i ++) {
			RowRegion rs = labelRegions.get(i);
			if (rs.isValid()) {
				rs.setToIndex(labelRegions.get(i + 1).getFromIndex());
				rs.setEndRowIndex(labelRegions.get(i + 1).getRowIndex());
			}
		}

		this.labelRegions = labelRegions;
		return labelRegions;
	}
	
	/**
	 * Keeps only spans whose row lies in [fromIndex, toIndex) of the last title region at or above
	 * rowIndex, and an empty result sets null. Fewer than two regions, or a missing or invalid
	 * governing region, leave spans unchanged.
	 */
	private void filterByTitleRegion( MappedCell mc, int rowIndex, MapInfoSlots mis) {
		if (mc.spans == null) {
			return;
		}
		
		List<RowRegion> titleRegions = findTitleRegions();
		
		if (titleRegions == null || titleRegions.size() < 2) {
			return;
		}
		Collections.sort(titleRegions, RowRegion.DEFAULT_CMP);
		RowRegion rs = null;
		for (int i = titleRegions.size() -1 ; i > -1; i --) {
			if (titleRegions.get(i).getRowIndex() <= rowIndex) {
				rs = titleRegions.get(i);
				break;
			}
		}
		
		if (rs != null && rs.isValid()) {
			List<TaggedCell> lst = new ArrayList<TaggedCell>();
			for ( TaggedCell t : mc.spans) {
				if (t.row >= rs.getFromIndex() && t.row < rs.getToIndex()) {
					lst.add(t);
				}
			}
			if (lst.size() == 0) {
				mc.setSpans((TaggedCell[])null);
			} else {
				mc.setSpans(lst.toArray(new TaggedCell[lst.size()]));
			}
		}
		
	}
	
	/**
	 * Same window filter over label regions. When the governing region is invalid, every span is
	 * dropped if their count equals the number of valid label regions; otherwise they stay.
	 */
	private void filterByLabelRegion(MappedCell mc, int rowIndex, MapInfoSlots mis) {
		if (mc.spans == null) {
			return;
		}

		List<RowRegion> labelRegions = findLabelRegions();
		
		if (labelRegions == null || labelRegions.size() < 2) {
			return;
		}
		
		Collections.sort(labelRegions, RowRegion.DEFAULT_CMP);
		RowRegion rs = null;
		for (int i = labelRegions.size() -1 ; i > -1; i --) {
			if (labelRegions.get(i).getRowIndex() <= rowIndex) {
				rs = labelRegions.get(i);
				break;
			}
		}
		
		if (rs == null || !rs.isValid()) {
			if (rs != null && !rs.isValid()) {
				int baseNum = (mc.spans == null ? 0 : mc.spans.length);
				int total = 0;
				for (int i = labelRegions.size() -1 ; i > -1; i --) {
					if (labelRegions.get(i).isValid()) {
						total ++;
					}
				}
				if (baseNum == total) {
					mc.setSpans((TaggedCell[])null);	
				}
			}
			return;
		}
		List<TaggedCell> lst = new ArrayList<TaggedCell>();
		for ( TaggedCell t : mc.spans) {
			if (t.row >= rs.getFromIndex() && t.row < rs.getToIndex()) {
				lst.add(t);
			}
		}
		if (lst.size() == 0) {
			mc.setSpans((TaggedCell[])null);
		} else {
			mc.setSpans(lst.toArray(new TaggedCell[lst.size()]));
		}
	}

	@Override
	int getColCount() {
		return getColEnd() - getColStart() + 1;
	}
	
	/**
	 * 表头第一列标题映射，使用列合并的映射
	 * @param mc 需要筛选信息的单元格
	 * @param rowIndex 单元格的行序号
	 * @param mis 单元格所在的行和合并区域等信息
	 */
	private boolean applyColumnRule(MappedCell mc, int rowIndex, MapInfoSlots mis) {
		//查找第一列的标题
		MapInfoSlots row;
		MappedCell axis;
		List<String> keys = new ArrayList<String>();
		// The key is the label of the nearest column-0 cell above rowIndex whose column span
		// equals the region width, so the single key is also the outermost one.
		for (int i = rowIndex - 1; i >= this.getRowStart(); i --) {
			row = this.getRow(i);
			axis = row.getCell(0);
			if (this.sheet.getColumnSpan(axis) == this.getColCount()) {
				keys.add(axis.label);
				break;
			}
		}
		if (keys.isEmpty()) {
			return false;
		}
		int baseScore = 10000;
		
		if (mc.spans == null) {
			return false;
		}
		int spanCol = currentBlock.getColCount();
		int[] levels = new int[mc.spans.length];
		TaggedCell axisCell;
		// For each span, walking up the block's first column, a cell whose text equals the key
		// adds 1 + 10000 and ends the walk. A row whose cell spans the full block width also ends
		// it, so a span scores either 10001 or 0.
		for ( int i = 0; i < mc.spans.length; i ++) {
			axisCell = mc.spans[i];
			SL:
			for (int j = axisCell.row -1; j >= this.currentBlock.getRowStart(); j --) {
				TaggedCell t = this.currentBlock.getCell(j, this.currentBlock.getColStart());
				if (t != null && t.text != null) {
					if (keys.indexOf(t.text) != -1) {
						levels[i] ++;
						if (keys.indexOf(t.text) == keys.size() - 1) {
							levels[i] += baseScore;
							break SL;
						}
					}
				}

				if (this.currentBlock.getMatrix().getColumnSpan(t ) == spanCol ) {
					break;
				}
			}
		}
		int score = -1;
		for (int j = 0; j < levels.length; j ++) {
			if (levels[j] < baseScore) {
				continue;
			}
			if (score == -1) {
				score = j;
			} else if (levels[score] < levels[j]) {
				score = j;
			}
		}
		// The first span reaching 10001 wins; otherwise false lets the list rule try next.
		if (score != -1) {
			mc.setSpans(new TaggedCell[] { mc.spans[score] });
		} else {
			return false;
		}	
		return true;
	}

	/**
	 * True for a one-cell region, or one whose bounds equal the merged range of its top-left cell.
	 * E.g. a region R2C1..R3C4 counts when that cell's merged range covers rows 2-3 and columns
	 * 1-4.
	 */
	public boolean isSingleCell() {
		if (getRowStart() == getRowEnd() && getColStart() == getColEnd()) {
			return true;
		}
		MappedCell first = sheet.getCell(getRowStart(), getColStart());
		if (first != null && first.rangeIndex != 0) {
			// 合并区域序号从1开始
			CellRangeAddress range = sheet.getMergedRegion(first.rangeIndex - 1);
			if (range.getFirstRow() == getRowStart() && range.getLastRow() == getRowEnd() && range.getLastColumn() == getColEnd()
					&& range.getFirstColumn() == getColStart()) {
				return true;
			}
		}
		return false;
	}
}
