/*
 * Builds XBRL unit elements from single measures, measure pairs or numerator/denominator lists,
 * inserts them into the instance and returns an id, reusing the id of an existing equivalent unit
 * when there is one. The constructor groups the instance's existing units by content in unitsByKey
 * and remembers the last one as the insertion anchor. createUnitForMeasure, resolveMetaUnit and
 * createDivideUnit each build a unit and pass measure names through qualifyMeasure. They then all
 * call insertUnique, which inserts the unit, gives it a free id and removes it again if an SEqual
 * unit is already recorded. instance and target refer to the same object.
 */
package net.obsavex.xbrl.xpe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Divide;
import net.obsavex.xbrl.core.Measure;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UnitDenominator;
import net.obsavex.xbrl.core.UnitNumerator;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.xpe.model.MetaUnit;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Distributes new IDs and handles mapping in instance.
 */
class UnitIdAllocator {
  private XpeReport report;

  private XbrlInstance instance;
  private XbrlInstance target;

  private XdmNode lastNode;

  /**
   * Each key groups units that are identical or SEqual to the key's unit, so units that are
   * already duplicates in the instance share one list.
   */
  private Map<UnitKey, List<Unit>> unitsByKey = new HashMap<UnitKey, List<Unit>>();

  /**
   * Map key that caches computeHashCode at construction. Equality checks identity first, then
   * SEqual, so two separately built but equivalent units land in the same bucket.
   */
  class UnitKey {
    private int hash;
    private Unit unit;

    public UnitKey(Unit unit) {
      this.unit = unit;
      hash = unit.computeHashCode();
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      UnitKey key = (obj instanceof UnitKey) ? (UnitKey) obj : null;
      if (key == null)
        return false;
      if (key.unit == this.unit)
        return true;
      return this.unit.SEqual(key.unit);
    }
  }

  @SuppressWarnings("unchecked")
  public UnitIdAllocator(XbrlInstance instance, XpeReport report) {
    this.report = report;
    this.instance = instance;
    this.target = instance;

    // Units are visited in instance order, so lastNode ends at the last unit and new units go
    // after it. With no units it stays null, and insertUnique appends to target instead.
    for (Unit unit : (List<Unit>) (List) this.instance.getUnits()) {
      lastNode = unit;

      UnitKey key = new UnitKey(unit);
      List list = unitsByKey.get(key);
      if (list == null) {
        list = new ArrayList();
        unitsByKey.put(key, list);
      }
      list.add(unit);
    }
  }

  /**
   * The id is the capitalised local names of the numerators, then "Per" and the denominators if
   * there are any; for example USD over shares gives "USDPerShares". Only an id that is exactly
   * "CNY" becomes "U_RMB", so a combined id containing CNY keeps it.
   */
  private String buildUnitId(Unit unit) {
    StringBuilder sb = new StringBuilder();
    for (QName name : unit.getNumeratorMeasures()) {
      sb.append(StringUtils.capitalize(name.getLocalPart()));
    }
    // Has denominators, append 'Per'
    QName[] demons = unit.getDenominatorMeasures();
    if (demons.length != 0)
      sb.append("Per");
    for (QName name : demons) {
      sb.append(StringUtils.capitalize(name.getLocalPart()));
    }
    String id = sb.toString();
    if ("CNY".equals(id))
      return "U_RMB";
    return id;
  }

  // 插入单位并分配唯一 id；已有等价单位时撤销插入并返回其 id
  private String insertUnique(Unit unit) {
    // Saved so that a rolled-back insertion can restore the anchor; otherwise lastNode would point
    // at a node that has been removed.
    XdmNode savedLastNode = lastNode;
    if (lastNode != null) {
      // The unit is inserted before any checks because it must be in the document for
      // getElementById to report clashes and for the loop below to recognise the unit itself.
      target.insertAfter(unit, lastNode);
    } else {
      target.appendChild(unit);
    }

    lastNode = unit;

    unit.process(report.getStylesheet());

    // Any id the caller set is replaced here by the one derived from the unit's measures.
    String unitName = buildUnitId(unit);
    unit.setId(unitName);

    // Check if id is available
    String baseId = unit.getId();
    String id = baseId;
    XdmDocument doc = target.getOwnerDocument();
    XdmElement res = doc.getElementById(id);
    int count = 1;
    // Suffixes start at _2. If "USD" belongs to another element, the loop tries "USD_2", then
    // "USD_3", and so on until an id is free or resolves to this unit.
    while (res != null && res != unit) {
      id = baseId + "_" + (++count);
      res = doc.getElementById(id);
    }
    // id is reassigned only inside the loop, so reference inequality means a suffix was added.
    if (id != baseId)
      unit.setId(id);

    // The equivalence lookup runs after insertion and naming. If an SEqual unit exists, the new
    // unit is removed and the existing unit's id is returned, so callers may receive an id other
    // than the one generated.
    UnitKey key = new UnitKey(unit);
    List<Unit> list = unitsByKey.get(key);
    if (list != null) {
      for (Unit ux : list) {
        if (ux.SEqual(unit)) {
          // 已存在等价单位，撤销插入
          target.removeChild(unit);
          lastNode = savedLastNode;
          return ux.getId();
        }
      }
    }
    // The new unit is recorded only when its key had no bucket yet.
    if (list == null) {
      list = new ArrayList<Unit>();
      list.add(unit);
      unitsByKey.put(key, list);
    }

    XmlHelper.removeRedundantNamespaceDecl(unit);
    target.getOwnerDocument().setModified(true);
    return unit.getId();
  }

  String createUnitForMeasure(String measure) {
    // The id set here is provisional, because insertUnique derives the final one; for example
    // "iso4217:USD" gives gap "USD".
    Unit unit = instance.createUnit();
    String gap = "";
    int i = measure.indexOf(":");
    if (i == -1)
      gap = measure;
    else
      gap = measure.substring(i + 1);

    if ("CNY".equals(gap))
      unit.setId("U_RMB");
    else
      unit.setId(gap);

    Measure me = unit.createMeasure();
    String str = qualifyMeasure(measure);
    me.setInnerText(str);
    unit.appendChild(me);

    return insertUnique(unit);
  }

  // 去掉前缀；null 时返回空串
  private String stripPrefix(String gme) {
    // The name is split at the first colon, so "iso4217:EUR" becomes "EUR".
    if (gme == null)
      return "";
    int p = gme.indexOf(":");
    if (p == -1)
      return gme;
    return gme.substring(p + 1);
  }

  // prefix:xx -> template prefix:xx
  String qualifyMeasure(String gme) {
    // Unprefixed names get the target's prefix for the XBRL instance namespace, so "pure" becomes
    // "xbrli:pure" when that namespace is bound to xbrli. The name stays bare when there is no
    // such prefix.
    int p = gme.indexOf(":");
    if (p == -1) {
      String prefix = target.getNamespacePrefix("http://www.xbrl.org/2003/instance");
      if (!StringUtils.isEmpty(prefix))
        gme = prefix + ":" + gme;
    } else {
      String prefix = gme.substring(0, p);
      // iso4217 is declared on the target so the prefix resolves. xbrli is rewritten to whatever
      // prefix the target actually uses. Any other prefix passes through unchanged.
      if ("iso4217".equals(prefix)) {
        target.setAttribute("xmlns:iso4217", "http://www.xbrl.org/2003/iso4217");
      } else if ("xbrli".equals(prefix)) {
        String fixedEle = gme.substring(p + 1);
        prefix = target.getNamespacePrefix("http://www.xbrl.org/2003/instance");
        if (!StringUtils.isEmpty(prefix))
          gme = prefix + ":" + fixedEle;
        else
          gme = fixedEle;
      }
    }
    return gme;
  }

  /**
   * Sets mu's id and returns it, and may change mu's numerator and denominator lists through
   * cancellation or by adding "pure". With no denominators, no numerators gives "pure", one
   * numerator gives a simple unit, and several give a multiplied unit.
   */
  String resolveMetaUnit(MetaUnit mu) {
    List<String> numerators = mu.getNumerators();
    List<String> denominators = mu.getDenominators();
    if (denominators == null || denominators.size() == 0) {
      if (numerators == null || numerators.size() == 0) {
        String id = createUnitForMeasure("pure");
        mu.setId(id);
        return id;
      } else if (numerators.size() == 1) {
        String id = createUnitForMeasure(numerators.get(0));
        mu.setId(id);
        return id;
      } else {
        // 多个分子
        Unit unit = instance.createUnit();
        StringBuilder sb = new StringBuilder();
        for (String item : numerators) {
          Measure me = unit.createMeasure();
          String str = qualifyMeasure(item);
          me.setInnerText(str);
          unit.appendChild(me);
          sb.append(StringUtils.capitalize(stripPrefix(str)));
        }
        unit.setId(sb.toString());
        String id = insertUnique(unit);
        mu.setId(id);
        return id;
      }

    } else {
      // 分子分母中相同的度量相互约去
      {
        boolean insert = false;
        // Going backwards by index means removing entry i does not shift entries not yet visited;
        // numerators.remove(n) drops only one occurrence. Example: [USD, shares] over [shares]
        // becomes [USD] over [], and the recursive call takes the single-numerator branch. The
        // recursion ends because each pass removes at least one pair.
        for (int i = denominators.size() - 1; i > -1; --i) {
          String n = denominators.get(i);
          if (numerators.contains(n)) {
            denominators.remove(i); // 逆序删除
            numerators.remove(n);
            insert = true;
          }
        }

        if (insert) {
          // 约去后重新解析
          return resolveMetaUnit(mu);
        }
      }

      StringBuilder sb = new StringBuilder();

      Unit unit = instance.createUnit();
      Divide divide = unit.createDivide();
      unit.appendChild(divide);

      UnitNumerator numer = divide.createUnitNumerator();
      divide.appendChild(numer);

      // 没有分子时使用 pure
      if (numerators.size() == 0)
        numerators.add("pure");

      for (String item : numerators) {
        Measure me = numer.createMeasure();
        numer.appendChild(me);
        String str = qualifyMeasure(item);
        me.setInnerText(str);
        sb.append(StringUtils.capitalize(stripPrefix(str)));
      }

      sb.append("Per");

      UnitDenominator denomin = divide.createUnitDenominator();
      divide.appendChild(denomin);

      for (String item : denominators) {
        Measure me = denomin.createMeasure();
        denomin.appendChild(me);
        String str = qualifyMeasure(item);
        me.setInnerText(str);
        sb.append(StringUtils.capitalize(stripPrefix(str)));
      }

      unit.setId(sb.toString());
      String id = insertUnique(unit);
      mu.setId(id);
      return id;
    }
  }

  /**
   * Builds a ratio unit with exactly one measure on each side.
   */
  String createDivideUnit(String n, String d) {
    Unit unit = instance.createUnit();
    Divide divide = unit.createDivide();
    unit.appendChild(divide);

    UnitNumerator numer = divide.createUnitNumerator();
    divide.appendChild(numer);

    Measure me = numer.createMeasure();
    numer.appendChild(me);
    n = qualifyMeasure(n);
    me.setInnerText(n);

    UnitDenominator denom = divide.createUnitDenominator();
    divide.appendChild(denom);

    Measure mz = denom.createMeasure();
    denom.appendChild(mz);
    d = qualifyMeasure(d);
    mz.setInnerText(d);

    // This id is provisional: insertUnique replaces it with buildUnitId's result, so d keeping its
    // prefix here does not reach the final id.
    String id = stripPrefix(n) + "Per" + d;
    unit.setId(id);

    // The returned id may belong to an existing equivalent unit rather than this one.
    return id = insertUnique(unit);

  }

}
