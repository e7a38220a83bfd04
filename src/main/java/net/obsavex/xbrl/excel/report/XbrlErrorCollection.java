/*
 * A list of XbrlError that can record a parent error, which JsonIgnore keeps out of JSON, and that
 * accepts ErrorNode additions only when they are XbrlError. sortByLevel orders the entries by deep
 * level, highest first.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.obsavex.xbrl.core.error.ErrorNode;
import net.obsavex.xbrl.core.error.ErrorNodeCollection;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 错误集合类。
 * 
 */
public class XbrlErrorCollection extends ArrayList<XbrlError> implements
		ErrorNodeCollection {
	private static final long serialVersionUID = 1L;
	
	@JsonIgnore
	private XbrlError _parent;

	XbrlErrorCollection(XbrlError parent) {
		_parent = parent;
	}

	XbrlError getParent() {
		return _parent;
	}

	void setParent(XbrlError value) {
		_parent = value;
	}
	
	/**
	 * 创建错误集合。
	 */
	public XbrlErrorCollection() {
		super();
	}
	
	/**
	 * Any other ErrorNode is not added and false is returned, so the list holds only XbrlError.
	 */
	public boolean add(ErrorNode error) {
		if(error instanceof XbrlError){
			return super.add((XbrlError)error);
		}
		
		return false;
	}

	/**
	 * 按错误级别从高到低排序。如果错误对象不是{@link XbrlError}类型，则不会进行排序。
	 */
	public void sortByLevel() {
		// Collections.sort is stable, so pairs the comparator treats as equal, such as those with
		// a null deep level, keep their relative order.
		Collections.sort(this, new Comparator() {
			public int compareByLevel(ErrorNode x, ErrorNode y) {

				if ((!(x instanceof XbrlError))
						|| (!(y instanceof XbrlError))) {
					return 0;
				}
				
				XbrlError ex = (XbrlError)x;
				XbrlError ey = (XbrlError) y;
				if (ex.getDeepLevel() == null || ey.getDeepLevel() == null) {
					return 0;
				}
				// The negated difference sorts in descending order, e.g. levels 1, 3, 2 become 3,
				// 2, 1.
				return -(ex.getDeepLevel().intValue() - ey.getDeepLevel().intValue());
			}

			@Override
            public int compare(Object arg0, Object arg1) {
				return compareByLevel((ErrorNode)arg0, (ErrorNode)arg1);
            }
		});
	}

};
