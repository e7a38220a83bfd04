/*
 * Base for mapping nodes bound to an XBRL concept name; it resolves that name through the taxonomy
 * set of the owning sheet's parent mapping to supply a label and a period type.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.List;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

/**
 * 模板映射子元素
 */
public abstract class MapConcept extends MapInfo {
  String concept;

  /**
   * Cached lookup result, filled only by getLabel.
   */
  private XbrlConcept xbrlConcept;

  public MapConcept(WorkbookMapping parentDocument) {
    super(parentDocument);
  }

  public String getConcept() {
    return this.concept;
  }

  public void setConcept(String value) {
    this.concept = value;
  }

  /**
   * Returns the inner text of the first label, or an empty string when there is no taxonomy set,
   * the concept name is empty or unknown, or it has no labels.
   */
  public String getLabel() {
    TaxonomySet ts = this.getSheetMapping().getParentMapping()
        .getTaxonomySet();
    if (this.xbrlConcept == null && !StringUtils.isEmpty(this.concept)
        && ts != null)
      this.xbrlConcept = ts.getConcept(getConcept());
    if (this.xbrlConcept != null && ts != null) {
      List<Label> list = this.xbrlConcept.getLabels(ts);
      return (list != null && list.size() > 0) ? list.get(0).getInnerText()
          : "";
    } else
      return "";
  }

  /**
   * Reads only the concept cached by getLabel, so it gives PeriodType.None until getLabel has
   * resolved the concept.
   */
  public PeriodType getPeriodType() {
    if (this.xbrlConcept != null)
      return this.xbrlConcept.getPeriodType();
    return PeriodType.None;
  }
}
