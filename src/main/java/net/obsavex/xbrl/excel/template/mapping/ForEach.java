/*
 * Loop mapping for a range whose data repeats. It reads and writes itself as an m:for-each element
 * with a name, an expansion direction and stop words, and it holds the child mappings built from
 * its child elements. The computeXY overloads place the range, then scan past it to find where the
 * repeated block ends. The XlRange overload stores that end in the lastIndex field, and the
 * XlRangeContext overloads store it in the context. The context scans stop at a block with no text
 * or at a cell whose name the sheet maps, and the row scan also stops at stop words.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 循环单元。
 * 用于处理XBRL事实集
 */
public class ForEach extends MapInfo {
    /**
     * 扩展的方向
     */
    private ExpandDirection expandDirection;
    /**
     * 遇到“结束循环”类型的标识，有序。
     */
    private String[] stopWords;


    public ForEach(WorkbookMapping owner) {
        super(owner);
    }

    @Override
    public MapType getMapType() {
        return MapType.Loop;
    }


    public ExpandDirection getExpandDirection() {
        // A null field reads as Auto, but writeContent leaves the attribute out only when the
        // field itself is null.
        return expandDirection == null ? ExpandDirection.Auto : expandDirection;
    }


    public String getLoopType() {
        return "维度";
    }

    @Override
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("m", "for-each", "http://mapping.excel.org/2012/mapping");
        writer.writeAttribute("xlName", name);
        if (expandDirection != null) {
            writer.writeAttribute("expandDirection", expandDirection.toString());
        }
        if (stopWords != null && stopWords.length > 0) {
            // Joined with '|', the same separator parseStopWords splits on.
            writer.writeAttribute("stopWords", StringUtils.join(stopWords, '|'));
        }

        if (getChildren() != null) {
            for (IMapInfo a : getChildren()) {
                a.writeContent(writer);
            }
        }
        writer.writeEndElement();
    }

    void parseStopWords(String input) {
        // Empty input keeps the current stop words. Splitting drops empty pieces and each piece is
        // trimmed, so "A | B" gives ["A", "B"].
        if (StringUtils.isEmpty(input)) return;
        stopWords = StringUtils.split(input, '|');
        for (int i = 0; i < stopWords.length; i++) {
            stopWords[i] = stopWords[i].trim();
        }
    }

    @Override
    public String[] getStopWords() {
        // Falls back to the shared emptyStopWords when none were read.
        return stopWords == null ? emptyStopWords : stopWords;
    }

    public ExpandDirection getEffectiveExpandDirection(XlRange currRange) {
        // Auto picks Column when the range spans more than one row, else Row; for example, a
        // three-row range expands across columns.
        if (getExpandDirection() == ExpandDirection.Auto) {
            if (currRange.getRows() > 1)
                return ExpandDirection.Column;
            else
                return ExpandDirection.Row;
        }
        return getExpandDirection();
    }

    /**
     * 读取属性
     *
     * @param node
     */
    @Override
    void readContent(XdmNode node) throws DataModelException {

        try {
            for (Node att : node.getAttributes()) {
                String localName = att.getNodeName().getLocalPart();
                String v = att.getStringValue();
                // Attributes other than these three are ignored.
                if (localName.equals("xlName")) {
                    this.name = v;
                } else if ("expandDirection".equals(localName)) {
                    expandDirection = ExpandDirection.tryParse(v);
                } else if ("stopWords".equals(localName)) {
                    parseStopWords(v);
                }
            }
        } catch (DataModelException e) {
            e.printStackTrace();
        }

        // Only element children become mappings; text and other nodes are skipped, and
        // createMapInfo results that are null are dropped.
        XdmNode child = node.getFirstChild();
        while (child != null) {
            // 2: 元素节点
            if (child.getNodeNature() == Node.ELEMENT) {

                MapInfo mi = getOwnerDocument().createMapInfo(child);
                if (mi != null) {
                    this.appendChild(mi);
                }
            }
            child = child.getNextSibling();
        }
    }


    @Override
    public void removeTraceFunction() {
        // Has no trace function of its own, so only the children are visited.
        if (this.children != null) {
            for (IMapInfo a : getChildren()) {
                a.removeTraceFunction();
            }
        }
    }

    /**
     * 在单元格可扩展时，最后一个索引值
     */
    private int lastIndex;

    /**
     * Set only by computeXY(IBuilder, XlRange); the context overloads store their result in
     * XlRangeContext.
     */
    public int getLastIndex() {
        return lastIndex;
    }

    @Override
    public boolean computeXY(IBuilder builder, XlRange currRange) {
        boolean pass = super.computeXY(builder, currRange);

        // Probes first-column cells at offsets 2, 3 and so on. The first empty one sets lastIndex
        // to its row index, and a probe that is not a Range sets lastIndex to the range row plus i
        // + 1; the loop ends only in these two cases.
        lastIndex = currRange.getRowIndex() + 1;
        for (int i = 1; ; i++) {
            Object cellObj = _xyRange.getCellRange().cells(i + 1, 1);
            if (cellObj instanceof Range) {
                Range cell = (Range) cellObj;
                String value = cell.text().trim();
                if (StringUtils.isEmpty(value)) {
                    lastIndex = cell.getRowIndex();
                    break;
                }
            } else {
                lastIndex = currRange.getRowIndex() + i + 1;
                break;
            }
        }
        return pass;
    }

    /**
     * 从当前区域之后逐列向右扩展，
     * 检查停用词
     *
     * @return
     */
    private boolean computeXYWithContext(IBuilder builder, XlRangeContext ctx) {
        XlRange newCurrRange = ctx.getXlRange(this);
        // The range stored in the context for this mapping becomes the current range before the
        // base placement runs.
        ctx.currRange = newCurrRange;
        Range currRange = newCurrRange.getCellRange();
        boolean pass = super.computeXY(builder, ctx);
        int lastIndex = 0;
        int initIndex = newCurrRange.getColIndex() + currRange.getColumnCount();
        int columnCount = currRange.getColumnCount();
        int rowCount = currRange.getRowCount();
        lastIndex = initIndex;
        // The offset starts one block width to the right, so the first block checked lies just
        // past the range.
        int colOfset = columnCount;
        while (true) {
            boolean bStopWord = false;
            boolean hasTitle = false;
            // Each step reads one cell per row of the range, at the first column of the next
            // block.
            for (int i = 0; i < rowCount; i++) {
                Row row = newCurrRange.getCellRange().getRow(i);
                if (row != null) {
                    Cell cell = row.getCell(newCurrRange.getColIndex() + colOfset);
                    if (cell != null) {
                        Range m = RangeUtils.create(cell);
                        // Becomes true when any cell in the block has text.
                        hasTitle = hasTitle || !StringUtils.isEmpty(m.text());
                        String[] names = builder.getCellNames(cell);
                        if (names != null && names.length != 0) {
                            for (String name : names) {
                                if (getSheetMapping().getMapInfo(name) != null) {
                                    bStopWord = true;
                                    break;
                                }
                            }
                        }
                        // A mapped name in the block ends the row loop early.
                        if (bStopWord) break;
                    }
                }
            }//End for i
            // The scan stops at the first block that holds a mapped cell or has no text.
            if (bStopWord || !hasTitle) {
                break;
            }
            // lastIndex is the column just past the accepted block; for a range at column 2 two
            // columns wide, accepting the block at column 4 gives 6 and moves the offset to 4.
            lastIndex = newCurrRange.getColIndex() + colOfset + columnCount;
            colOfset += columnCount;
        }//End While

        ctx.setLastIndex(this, lastIndex);
        return pass;
    }

    /**
     * 向下扩展，设置循环项范围
     *
     * @param builder
     * @param ctx
     * @return
     */
    @Override
    public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
        XlRange currRange = ctx.currRange;
        // Records this range in the context before scanning so later lookups find it.
        ctx.putXY(this, currRange);
        Range currRange2 = currRange.getCellRange();
        boolean pass = super.computeXY(builder, ctx);
        int initIndex = currRange.getRowIndex() + currRange2.getRowCount();
        // With no accepted rows, lastIndex stays at the row just below the range.
        int lastIndex = initIndex;
        // Starts at the range height, the first row offset below the range.
        int i = currRange2.getRowCount();
        int columnCount = currRange2.getColumnCount();
        ExpandDirection dir = getEffectiveExpandDirection(currRange);
        if (dir == ExpandDirection.Column) {
            // Column expansion uses its own scan and stores its own last index.
            return computeXYWithContext(builder, ctx);
        }

        SheetMapping sheet = getSheetMapping();
        // May be null, in which case only mapped names and empty rows end the scan.
        StopWordIndex sw = StopWordIndex.forMapInfo(this, ctx);

        while (true) {
            boolean bStopWord = false;
            Row row = currRange.getCellRange().getRow(i);
            // A missing row ends the scan.
            if (row == null) {
                break;
            }

            boolean hasTitle = false;
            for (int j = 0; j < columnCount; j++) {
                Cell cell = row.getCell(j + currRange.getColIndex());
                // Missing cells count as empty and cannot trigger a stop.
                if (cell == null) continue;

                Range m = RangeUtils.create(cell);
                String title = m.text();
                hasTitle = hasTitle || !StringUtils.isEmpty(title);
                String[] names = builder.getCellNames(cell);
                if (names != null && names.length != 0) {
                    for (String name : names) {
                        if (sheet.getMapInfo(name) != null) {
                            bStopWord = true;
                            break;
                        }
                    }
                    if (bStopWord) break;
                }
                if (sw != null) {
                    String v = title;
                    if (v != null) {
                        v = v.trim();
                    }
                    // Stop words are matched per column against the trimmed cell text.
                    if (sw.containsStopWord(m.getColumnIndex(), v)) {
                        bStopWord = true;
                        break;
                    }
                }
            }//End for j
            // The scan stops at a row with a mapped name, a stop word or no text.
            if (bStopWord || !hasTitle) {
                break;
            }
            // For a range at row 10 that is one row tall, i starts at 1, so accepting that row
            // sets lastIndex to 12 and the next probe uses i = 2.
            lastIndex = currRange.getRowIndex() + i + 1;
            i++;
        }//End While

        ctx.setLastIndex(this, lastIndex);
        return pass;
    }

}
