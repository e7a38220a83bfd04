/*
 * Pairs a data period string with the mapping items that refer to it.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;

public class PeriodRefConfig {
	private String dataPeriod;
	public String getDataPeriod() {
		return dataPeriod;
	}
	public void setDataPeriod(String dataPeriod) {
		this.dataPeriod = dataPeriod;
	}
	public List<MapItemType> getItems() {
		return items;
	}
	private List<MapItemType> items = new ArrayList<MapItemType>();
	
	/**
	 * Skips null and items already present by equals, keeping insertion order.
	 */
	public void addItem(MapItemType concept){
		if(concept != null && !items.contains(concept))
			items.add(concept);
	}
	
}
