/*
 * Collects a report's period dates and its facts grouped by end date. The parse method then
 * removes facts whose end date is only implied by an item's period ref resolved against a period
 * date. End dates still holding facts afterwards are appended to the period dates. Items from the
 * config are grouped by concept local name on first use.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.db.storage.template.XPathDateSpan;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodRefContext {
	private PeriodRefConfig config; 
	private List<String> periodDates = new ArrayList<String>();
	private Map<String, List<Fact>> factsByEndDate = new HashMap<String, List<Fact>>();
	
	
	public void addPeriodDate(String periodDate){
		if(!StringUtils.isEmpty(periodDate) && !periodDates.contains(periodDate)){
			periodDates.add(periodDate);
		}
	}
	/**
	 * A null fact still registers the date with an empty list, which parse later removes.
	 */
	public void addPeriodEndDate(String date,Fact f){
		if(!StringUtils.isEmpty(date)){
			List<Fact> lst = factsByEndDate.get(date);
			if(lst == null){				
				lst = new ArrayList<Fact>();
				factsByEndDate.put(date, lst);
			}
			if(f != null)
				lst.add(f);
		}
	}
	private static final Logger logger = LoggerFactory.getLogger(PeriodRefContext.class);
	/**
	 * Nothing happens when no end dates were added. Any Throwable is logged, and the surviving end
	 * dates are still appended.
	 */
	public void parse(){		
		try{
			if(factsByEndDate == null || factsByEndDate.size() == 0)
				return;
			this.getItemConcepts();		
			 
			for(String pd : periodDates){
				// The period date's own end date is dropped so only other dates are tested against
				// it.
				factsByEndDate.remove(pd);
				List<String> keys = new ArrayList<String>(factsByEndDate.keySet());
				for(String key : keys){ 
					List<Fact> lst = factsByEndDate.get(key);
					if(lst != null && lst.size() != 0){
						// Walks backwards so that removing index i leaves the unvisited lower
						// indices in place.
						for(int i=lst.size()-1; i>-1; i--){
							Fact f = lst.get(i);
							String name = f.getPrefixedName();
							List<MapItemType> livrefs = itemsByConcept.get(name);
							for(MapItemType iref : livrefs){
								if(i >= lst.size() || lst.get(i) != f)
									break;
								String ref = iref.getPeriodRef();
								if(!StringUtils.isEmpty(ref)){
						              // Once a matching ref has removed this fact, the remaining
						              // refs are skipped so no other element is removed.
						              if(ref.endsWith("@P0Y1231") && ref.contains(this.getDataPeriod())){
						                if(StringUtils.equals(new StringBuilder(String.valueOf(pd.substring(0, 4))).append("-12-31").toString(), key))
						                  lst.remove(i);
						              } else if ((ref.endsWith("@P0Y0630"))&& (ref.contains(this.getDataPeriod()))){
										if(StringUtils.equals(new StringBuilder(String.valueOf(pd.substring(0, 4))).append("-06-30").toString(), key))
											lst.remove(i);
									} else if ((ref.endsWith("@P0Y0930"))&& (ref.contains(this.getDataPeriod()))){
										if(StringUtils.equals(new StringBuilder(String.valueOf(pd.substring(0, 4))).append("-09-30").toString(), key))
											lst.remove(i);
									} else if ((ref.endsWith("@P0Y0331"))&& (ref.contains(this.getDataPeriod()))){
										if(StringUtils.equals(new StringBuilder(String.valueOf(pd.substring(0, 4))).append("-03-31").toString(), key))
											lst.remove(i);
									}
									else{
										// Other refs parse the text after the first '@' as a span,
										// evaluated with pd as both arguments; an unparseable span
										// removes nothing.
										int indexOf = ref.indexOf("@");
										if (indexOf != -1) {
											XPathDateSpan span = XPathDateSpan.tryParse(ref.substring(indexOf + 1));											   
											if(span != null && StringUtils.equals(XPathDateSpan.calcDate(span, pd, pd), key)){
												lst.remove(i);
											}
										}
									}
								}
							}
						}						
					}else{
						factsByEndDate.remove(key);
					}
					
					if(lst == null || lst.size() == 0)
						factsByEndDate.remove(key);
				}
			}
			
		}catch(Throwable t){
			logger.error("parse", t);
		}
		// Survivors follow the existing period dates in the HashMap's iteration order, which is
		// unspecified.
		for(String key : factsByEndDate.keySet()){
			if(!periodDates.contains(key)){
				periodDates.add(key);
			}
		}
	}
	public List<String> getPeriodDates(){
		return periodDates;
	}
	
	public PeriodRefContext(PeriodRefConfig config){
		this.config = config;
	}
	
	public String getDataPeriod(){
		return config.getDataPeriod();
	}
	
	public List<MapItemType> getItems(){
		return config.getItems();
	}
	private Map<String, List<MapItemType>> itemsByConcept;
	
	/**
	 * Built once, so items added to the config later are not seen. Keys are the text after the
	 * last '/', so "a/b/Assets" is stored as "Assets"; parse looks facts up by their prefixed name
	 * against these keys.
	 */
	public Set<String> getItemConcepts(){
		if(this.itemsByConcept == null){
			itemsByConcept = new HashMap<String, List<MapItemType>>();
			List<MapItemType> items = this.getItems();
			for(MapItemType item : items){
				String concept = item.getConcept();
				if(StringUtils.isEmpty(concept))
					continue;
				int idx = concept.lastIndexOf("/");
				if(idx != -1){
					concept = concept.substring(idx+1);
				}
				List<MapItemType> lst = itemsByConcept.get(concept);
				if(lst == null){
					lst = new ArrayList<MapItemType>();
					itemsByConcept.put(concept, lst);
				}			
				lst.add(item);
			}
		}
		return itemsByConcept.keySet();
	}

}
