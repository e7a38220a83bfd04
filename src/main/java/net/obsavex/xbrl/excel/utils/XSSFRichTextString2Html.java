/*
 * Turns the XML behind an XLSX rich-text string into HTML, one span per formatting run, with
 * italic, bold, font, size and colour written as inline CSS. toHtml is the entry point: it runs
 * buildHtml and turns any Throwable into a logged error and a null result. The HTML comes back
 * only when some run has text and an italic, bold or line break was seen. Otherwise the result is
 * the empty string, so runs that differ only in font, size or colour give "".
 */
package net.obsavex.xbrl.excel.utils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * 单元格中的内容，转换为html格式的内容。文字样式在单元格中一般多个，
 * 这里只是全部转换为span格式，样式写在span的style中。<br>
 * 
 * 本方法在2007及以上版本下使用
 * 
 */
public class XSSFRichTextString2Html {
	private static final Logger logger = LoggerFactory.getLogger(XSSFRichTextString2Html.class);

	private XSSFRichTextString richText;

	public XSSFRichTextString2Html(XSSFRichTextString rich) {
		this.richText = rich;
	}

	public String toHtml() {
		try {
			return buildHtml();
		} catch (Throwable e) {
			logger.error("Excel RichText to html exception", e);
		}
		return null;
	}

	private static String escapeAttribute(String value) {
		// escapeHtml4 leaves apostrophes alone, and the style attribute is delimited by single
		// quotes, so apostrophes become &#39; here.
		return StringUtils.replace(StringEscapeUtils.escapeHtml4(value), "'", "&#39;");
	}

	String buildHtml() {
		// RCT是richt text的缩写
		Node RCT = richText.getCTRst().getDomNode();
		boolean notEmpty = false;
		boolean hasStyle = false;
		StringBuilder html = new StringBuilder();
		if (RCT.getNodeType() == Node.ELEMENT_NODE) {
			for (Node r = RCT.getFirstChild(); r != null; r = r.getNextSibling()) {
				if (r.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) r;
					if ("r".equals(el.getLocalName())) {
						html.append("<span");
						// getElementsByTagName searches all descendants of the run; the first rPr
						// found supplies the style, and a run without one gets a bare span.
						NodeList prlist = el.getElementsByTagName("rPr");
						Element pr = prlist.getLength() > 0 ? (Element) prlist.item(0) : null;
						if (pr != null) {
							html.append(" style='");
							for (Node p = pr.getFirstChild(); p != null; p = p.getNextSibling()) {
								if (p.getNodeType() == Node.ELEMENT_NODE) {
									Element pel = (Element) p;
									String name = p.getLocalName();
									if ("i".equals(name)) {
										html.append("font-style: italic;");
										hasStyle = true;
									} else if ("b".equals(name)) {
										html.append("font-weight: bold;");
										hasStyle = true;
									} else if ("rFont".equals(name)) {
										html.append("font-family:").append(escapeAttribute(pel.getAttribute("val"))).append(";");
									} else if ("sz".equals(name)) {
										html.append("font-size:").append(escapeAttribute(pel.getAttribute("val"))).append("pt;");
									} else if ("color".equals(name)) {
										String rgb = pel.getAttribute("rgb");
										if (!StringUtils.isEmpty(rgb)) {
											// 带alpha的内容，或者别的
											if (rgb.length() == 8) {
												rgb = rgb.substring(2);
											}
											html.append("color:").append(escapeAttribute(rgb)).append(";");
										}
									}
								}
							}
							html.append("' ");
							html.append(">");
						} else {
							html.append(">");
						}
						NodeList ts = el.getElementsByTagName("t");
						for (int i = 0; i < ts.getLength(); i++) {
							for (Node t = ts.item(i).getFirstChild(); t != null; t = t.getNextSibling()) {
								if (t.getNodeType() == Node.TEXT_NODE) {
									String text = ((Text) t).getData();
									if (!StringUtils.isEmpty(text)) {
										notEmpty = true;
										// 文本内容先做html转义，再插入换行标签
										text = StringEscapeUtils.escapeHtml4(text);
										if (text.contains("\n")) {
											hasStyle = true;
											text = StringUtils.replace(text, "\n", "<br>");
										}
									}
									html.append(text);
								}
							}
						}
						html.append("</span>");
					}
				}
			}
		}
		if (!notEmpty || !hasStyle) {
			return "";
		} else {
			return html.toString();
		}
	}
}
