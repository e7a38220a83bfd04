/*
 * Holds a report context, which is a period (start and end dates, or an instant) plus a map of
 * dimension names to values, and gives it value-based equality and a cached hash. equals and
 * hashCode read the fields through the getters and compare only the dates that fit the period
 * type, so an Instant context ignores its start and end dates. The hash is computed once and kept
 * in hashCache until resetCache is called; the setters leave it untouched.
 */
package net.obsavex.xbrl.excel.report;

import java.util.Map;

import net.obsavex.xbrl.core.PeriodType;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

public class ContextAbstract implements IContextAbstract{
  
	private int hashCache;

	@Override
	public int hashCode() {
		// Zero also means "not computed yet", so a hash that sums to 0 is recomputed on every
		// call.
		if (hashCache == 0) {
			hashCache = getPeriodType().hashCode() * 13;
			if (getPeriodType() == PeriodType.Duration) {
				String startDate = getStartDate();
				// Null and empty dates add nothing, so they hash alike even though equals tells
				// them apart; only equal contexts need equal hashes.
				if (!StringUtils.isEmpty(startDate))
					hashCache += startDate.hashCode() * 33;
				String endDate = getEndDate();
				if (!StringUtils.isEmpty(endDate))
					hashCache += endDate.hashCode() * 11;
			} else if (getPeriodType() == PeriodType.Instant) {
				String s = getInstant();
				if (!StringUtils.isEmpty(s))
					hashCache += s.hashCode() * 17;
			}
			if(dimensions != null){
				for (Map.Entry<QName, Object> kv : dimensions.entrySet()){
					// Only the key's local part is hashed while equals compares whole QNames;
					// equal keys still give the same sum, and entry order does not matter because
					// the terms are added.
					hashCache += kv.getKey().getLocalPart().hashCode()*7;
					hashCache += kv.getValue().hashCode()*3;
				}
			}

		}
		return hashCache;
	}

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof IContextAbstract))
      return false;
    final IContextAbstract another = (IContextAbstract) obj;
    if (getPeriodType() != another.getPeriodType())
      return false;
    if (getPeriodType() == PeriodType.Duration) {
      if (!StringUtils.equals(getEndDate(), another.getEndDate()))
        return false;
      if (!StringUtils.equals(getStartDate(), another.getStartDate()))
        return false;
    }
    else if (getPeriodType() == PeriodType.Instant) {
        if (!StringUtils.equals(getInstant(), another.getInstant()))
          return false;
      }
    // Runs for every period type, null included, after the date checks.
    if(!dimensionsMatch(this.getDimensions(), another.getDimensions()))
    	return false;
  
    return true;
  }
  
  /**
   * A null map matches only another null map, so null and an empty map differ; otherwise sizes
   * must agree and each key of dims1 must map to an equal value in dims2, e.g. {a=1} against {a=1,
   * b=2} fails on size.
   */
  private boolean dimensionsMatch(Map<QName, Object> dims1, Map<QName, Object> dims2){
	  if(dims1 == null && dims2 == null){
		  return true;
	  }
	  if(dims1 == null || dims2 == null){
		  return false;
	  }
	  if(dims1.size()!=dims2.size()){
		  return false;
	  }
	  for(QName qn : dims1.keySet()){
		  if(!dims2.containsKey(qn)){
			  return false;
		  }
		  if(!dims1.get(qn).equals(dims2.get(qn))){
			  return false;
		  }
	  }
	  return true;
  }

  /**
   * Clears only the cached hash; the fields, the dimensions among them, stay.
   */
  void resetCache(){
	  hashCache = 0;
  }
	private String startDate;
	private String endDate;
	private PeriodType periodType;
	private String instant;
	private Map<QName, Object> dimensions;
  
	public ContextAbstract() {

	}
	
	public void setStartDate(String value) {
			this.startDate = value;
	}

	public void setEndDate(String value) {
	    this.endDate = value;
	}

	public void setPeriodType(PeriodType value) {
	    this.periodType = value;
	}

	public void setInstant(String value){
		this.instant = value;
	}

	public void setDimensions(
			Map<QName, Object> dimensions) {
		this.dimensions = dimensions;
	}

	public String getStartDate() {
	  return this.startDate;
	}
	
	public String getEndDate() {
	  return this.endDate;
	}
	
	public PeriodType getPeriodType() {
	  return this.periodType;
	}

	public String getInstant(){
		return this.instant;
	}

	@Override
	public Map<QName, Object> getDimensions() {
		return dimensions;
	}
	
  
}
