/*
 * Collects XbrlError entries from Excel checks and reports whether any is at Error or Fatal level.
 * It serializes the entries to JSON and can copy them into a ValidateResult.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.util.JsonHelper;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.excel.report.ValidateResult;
import net.obsavex.xbrl.excel.report.XbrlError;

public class CheckResult
{
	private List<XbrlError> errors = new ArrayList<XbrlError>();

	public String toJson()
	{
		// An empty list yields the literal "[]" without calling JsonHelper.
		if (errors == null || errors.isEmpty())
			return "[]";
		else
			return JsonHelper.toJson(errors);
	}

	public boolean isError()
	{
		for (XbrlError e : this.getErrors())
		{
			switch (e.getLevel())
			{
			case Fatal:
			case Error:
				return true;
			}
		}
		return false;
	}

	public List<XbrlError> getErrors()
	{
		return errors;
	}

	public boolean hasError()
	{
		if (errors != null)
		{
			for (XbrlError e : errors)
			{
				switch (e.getLevel())
				{
					case Error:
						return true;
					case Fatal:
						return true;
				}
			}
		}
		return false;
	}

	public void copyTo(ValidateResult v)
	{
		if (errors != null)
		{
			for (XbrlError e : errors)
				v.addError(e);
		}
	}

	/**
	 * Null errors are silently dropped.
	 */
	public void addError(XbrlError error)
	{
		if (error == null)
			return;
		errors.add(error);
	}

	/**
	 * Wraps the message in a new error with catalog EXCEL and level Error, adds it, and returns it
	 * so the caller can set more fields.
	 */
	public XbrlError addError(String message)
	{
		XbrlError e = null;
		e = new XbrlError();
		e.setCatalog("EXCEL");
		e.setDescription(message);
		e.setLevel(MsgLevel.Error);
		addError(e);
		return e;
	}
}
