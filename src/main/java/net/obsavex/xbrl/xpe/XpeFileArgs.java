/*
 * Holds the content type, linkbase type and language that choose the output file for one part of a
 * report, and turns them into a local path in getDefaultFileName. The name is the report's custom
 * prefix plus a suffix that depends on the content type and linkbase type. Instance files go under
 * the report home in a folder named by the report GUID. Every other name is resolved against the
 * instance location through the storage's base resolver.
 */
package net.obsavex.xbrl.xpe;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import net.obsavex.xbrl.core.LinkbaseType;
import net.obsavex.xbrl.core.XbrlContentType;

import org.apache.commons.lang.StringUtils;

import system.web.HttpUtility;

public class XpeFileArgs {
	/**
	 * Defaults to None, which falls to the default branch of getDefaultFileName and throws
	 * XpeException, so the no-argument constructor alone gives args that cannot produce a name.
	 */
	private XbrlContentType contentType = XbrlContentType.None;
	private LinkbaseType linkbaseType = LinkbaseType.None;
	private String lang;

	public String getDefaultFileName(XpeReport report) throws URISyntaxException,
			XpeException {
		String name = report.getSetting().getCustomPrefix();
		String resultUri = null;
		String instanceUri = HttpUtility.toUriString(report.getSetting()
				.getInstanceLocation());
		switch (contentType) {
		case Schema:
			resultUri = name + ".xsd";
			break;
		// Returns early and skips the resolver below; for example, prefix "abc" gives
		// reportHome/guid/abc-xbrl.xml.
		case Instance:
			resultUri = report.getFactory().getEnviroment().getReportHome()
					+ File.separator + report.getGuid() + File.separator + name
					+ "-xbrl.xml";
			return resultUri;
		case Linkbase:
			switch(linkbaseType){
			case Calculation:
				resultUri=name+"-calculation.xml";
				break;
			case Presentation:
				resultUri=name+"-presentation.xml";
				break;
			case Definition:
				resultUri=name+"-definition.xml";
				break;
			case Label:
				// An empty lang gives -label.xml, "zh" gives -label-cn.xml and "en" gives
				// -label-en.xml; any other code, such as "fr", is used as is, giving
				// -label-fr.xml.
				if (StringUtils.isEmpty(lang))
					resultUri = name + "-label.xml";
				else if (lang.equals("zh"))
					resultUri = name + "-label-cn.xml";
				else if (lang.equals("en"))
					resultUri = name + "-label-en.xml";
				else
					resultUri = name + "-label-" + lang + ".xml";
				break;
			case Reference:
				resultUri=name+"-reference.xml";
				break;
			default:
				if(StringUtils.isEmpty(lang)){
					// Other linkbase types use their default suffix, plus a language part when
					// lang is set.
					resultUri = name + "-" + linkbaseType.getDefaultSuffix() + ".xml";
				}else{
					resultUri = name + "-" + linkbaseType.getDefaultSuffix() + "-" + lang + ".xml";
				}
				break;
			}
			break;
		default:
			throw new XpeException("Invalid contentType: " + contentType);
		}

		// Resolving the relative name against the instance location places, for example, abc.xsd
		// beside the instance document; the result is then turned back into a local path.
		URI file = report.getFactory().getStorage().getBaseResolver()
				.resolveUri(new URI(HttpUtility.toUriString(instanceUri)), resultUri);
		resultUri = HttpUtility.toLocalPath(file.toASCIIString());
		return resultUri;
	}

	public String getLang() {
		return lang;
	}

	public XbrlContentType getContentType() {
		return contentType;
	}

	public LinkbaseType getLinkbaseType() {
		return linkbaseType;
	}

	public XpeFileArgs() {
	}

	public XpeFileArgs(XbrlContentType contentType) {
		super();
		this.contentType = contentType;
	}

	public XpeFileArgs(XbrlContentType contentType, LinkbaseType linkbaseType) {
		super();
		this.contentType = contentType;
		this.linkbaseType = linkbaseType;
	}

	public XpeFileArgs(XbrlContentType contentType, LinkbaseType linkbaseType,
			String lang) {
		super();
		this.contentType = contentType;
		this.linkbaseType = linkbaseType;
		this.lang = lang;
	}

}
