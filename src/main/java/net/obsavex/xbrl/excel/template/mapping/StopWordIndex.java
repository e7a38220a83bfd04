/*
 * Builds, from a mapping node or a named range, a lookup of stop words that cell contents are
 * tested against. Words set on the root node become global and apply at every position. Words on
 * descendant nodes are filed under their range's column index in row mode, or its row index
 * otherwise. The static factories create the index lazily, walk the direct children, descend
 * through Tuple and Loop nodes via collectStopWords, and store words through recordStopWords;
 * containsStopWord then answers queries. The factories return null rather than an index that holds
 * nothing.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;

import net.obsavex.xbrl.excel.NamedRange;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;

import system.xmlmind.util.ArrayUtil;

//本类主要是为了给单元格提供索引信息，单元格很多，为减轻stopwords存储压力，所以
//专门做了索引信息。
class StopWordIndex
{
	/**
	 * Entries are null for positions that received no stop words, because recordStopWords pads the
	 * list with null up to the needed index.
	 */
	ArrayList<String[]> indexedStopWords; //下标就是元组或多维表维度的下标。数组，防止有多个的情况
	String[] globalStopWords; //全局的stopwords

	/**
	 * Recursive walk: Tuple and Loop nodes are only descended into, while any other child with a
	 * non-empty word list is recorded at its own range position.
	 */
	private void collectStopWords(IMapInfo info, XlRangeContext context)
	{
		if(info.getChildren() == null)return;
		for (IMapInfo child : info.getChildren())
		{
			switch (child.getMapType()) {
			case Tuple:
			case Loop:
				this.collectStopWords(child, context);
				break;
			default:
				String[] words = child.getStopWords();
				if (words != null && words.length > 0) {
					recordStopWords(child, context);
				}
				break;
			}
		}
	}

	//指定id是多维表维度id或元组id
	boolean containsStopWord(int point, String content) {
		if (globalStopWords != null) {
			for (int i = 0; i < globalStopWords.length; i++) {
				if (globalStopWords[i].equals(content))
					return true;
			}
		}

		if (indexedStopWords == null || point >= indexedStopWords.size())
			return false;
		String[] words = indexedStopWords.get(point);
		if (words == null || words.length <= 0)
			return false;
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals(content))
				return true;
		}
		return false;
	}

	private void recordStopWords(IMapInfo info, XlRangeContext context)
	{
		// A node whose range the context cannot resolve records nothing.
		XlRange range = context.getXlRange(info);
		if (range == null) return;
		// Row mode keys the index by column, otherwise by row.
		int index = context.isRowMode() ? range.getColIndex() : range.getRowIndex();
		String[] words = info.getStopWords();
		
		if (indexedStopWords == null) 
		{
			indexedStopWords = new ArrayList<String[]>();
		}
		
		// Example: with an empty list and index 3, four nulls are added so that set(3, ...) is
		// valid.
		while (index >= indexedStopWords.size()) 
		{
			indexedStopWords.add(null);
		}
		
		String[] val = indexedStopWords.get(index);	
		
		if(val==null)
		{
			indexedStopWords.set(index, words);
		}else
		{
			// A second node at the same position, such as two items in column 3, has its words
			// joined onto the existing array through ArrayUtil.append instead of replacing it.
			indexedStopWords.set(index, ArrayUtil.append(val, words));
		}
	}

	static StopWordIndex forMapInfo(IMapInfo info, XlRangeContext context)
	{
		StopWordIndex stopWords = null;

		String[] words = info.getStopWords();
		if (words != null && words.length > 0) {
			if (stopWords == null)
				stopWords = new StopWordIndex();
			stopWords.globalStopWords = words;
		}

		if(info.getChildren() == null || info.getChildren().size() <= 0)return stopWords;

		for (IMapInfo child : info.getChildren()) {
			switch (child.getMapType()) {
			case Tuple:
			case Loop:
				// An index object is created here even if the subtree turns out to hold no words,
				// which is why the emptiness check before returning is needed.
				if (stopWords == null)
					stopWords = new StopWordIndex();
				stopWords.collectStopWords(child, context);
				break;
			default:
				words = child.getStopWords();
				if (words != null && words.length > 0) {
					if (stopWords == null)
						stopWords = new StopWordIndex();
					stopWords.recordStopWords(child, context);
				}
				break;
			}
		}

		 // don't return empty stopWords
		if (stopWords != null
				&& ((stopWords.indexedStopWords == null || stopWords.indexedStopWords.size() <= 0) && stopWords.globalStopWords == null)) {
			return null;
		}
		return stopWords;
	}

	/**
	 * Same walk as forMapInfo, but over the named range's children, taking each child's map info
	 * and skipping children that have none.
	 */
	static StopWordIndex forNamedRange(NamedRange dataRange, XlRangeContext context)
	{
		StopWordIndex stopWords = null;
		IMapInfo info = dataRange.getMapInfo();
		if(info != null)
		{
			String[] words = info.getStopWords();
			if (words != null && words.length > 0) {
				if (stopWords == null)
					stopWords = new StopWordIndex();
				stopWords.globalStopWords = words;
			}
		}

		if(dataRange.getChildren() == null || dataRange.getChildren().size() <= 0)return stopWords;

		for (NamedRange child : dataRange.getChildren()) {
			info = child.getMapInfo();
			if(info == null)continue;
			switch (info.getMapType()) {
			case Tuple:
			case Loop:
				if (stopWords == null)
					stopWords = new StopWordIndex();
				stopWords.collectStopWords(info, context);
				break;
			default:
				String[] words = info.getStopWords();
				if (words != null && words.length > 0) {
					if (stopWords == null)
						stopWords = new StopWordIndex();
					stopWords.recordStopWords(info, context);
				}
				break;
			}
		}

		 // don't return empty stopWords
		if (stopWords != null
				&& ((stopWords.indexedStopWords == null || stopWords.indexedStopWords.size() <= 0) && stopWords.globalStopWords == null)) {
			return null;
		}
		return stopWords;
	}
}
