/*
 * Holds one currency row of four text fields. appendFieldValue fills it field by field, writeTo
 * emits it as a ROW element with one child per field, and isValid checks a date against its begin
 * and end dates.
 */
package net.obsavex.xbrl.db.storage;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

public class DefaultCurrency implements ICurrency
{
    private String currencyCode;

    private String beginDate;

    private String endDate;

    private String currencyZh;

    // CURRENCY_CODE, BEGIN_DATE, END_DATE, CURRENCY_ZH
    @Override
    public void appendFieldValue(String fieldName, String value)
    {
        // The first value for a field sets it and later values are appended, so text arriving in
        // pieces, such as "US" then "D", becomes "USD". Unknown field names are ignored.
        if ("CURRENCY_CODE".equals(fieldName))
        {
            if (this.currencyCode == null)
                this.currencyCode = value;
            else
                this.currencyCode += value;
        }
        else if ("BEGIN_DATE".equals(fieldName))
        {
            if (this.beginDate == null)
                this.beginDate = value;
            else
                this.beginDate += value;
        }
        else if ("END_DATE".equals(fieldName))
        {
            if (this.endDate == null)
                this.endDate = value;
            else
                this.endDate += value;
        }
        else if ("CURRENCY_ZH".equals(fieldName))
        {
            if (this.currencyZh == null)
                this.currencyZh = value;
            else
                this.currencyZh += value;
        }
    }

    /**
     * An empty or null text still produces an empty element, so every ROW written by writeTo has
     * all four children.
     */
    public static void writeElement(XMLStreamWriter domWriter, String name, String text) throws XMLStreamException
    {
        domWriter.writeStartElement(name);
        if (!StringUtils.isEmpty(text))
            domWriter.writeCharacters(text);
        domWriter.writeEndElement();
    }

    @Override
    public void writeTo(XMLStreamWriter domWriter) throws XMLStreamException
    {
        domWriter.writeStartElement("ROW");
        writeElement(domWriter, "CURRENCY_CODE", this.currencyCode);
        writeElement(domWriter, "BEGIN_DATE", this.beginDate);
        writeElement(domWriter, "END_DATE", this.endDate);
        writeElement(domWriter, "CURRENCY_ZH", this.currencyZh);
        domWriter.writeEndElement();
    }

    @Override
    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode)
    {
        this.currencyCode = currencyCode;
    }

    @Override
    public String getBeginDate()
    {
        return beginDate;
    }

    public void setBeginDate(String beginDate)
    {
        this.beginDate = beginDate;
    }

    @Override
    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    @Override
    public String getCurrencyZh()
    {
        return currencyZh;
    }

    public void setCurrencyZh(String currencyZh)
    {
        this.currencyZh = currencyZh;
    }

    /**
     * An empty dateTime always passes. Bounds are compared as strings and are inclusive, and an
     * empty bound is open, so values must share one fixed-width layout. With begin "2020-01-01"
     * and end "2020-12-31", "2020-05-01" passes and "2021-01-01" fails.
     */
    @Override
    public boolean isValid(String dateTime)
    {
        if (StringUtils.isEmpty(dateTime))
            return true;
        if (!StringUtils.isEmpty(this.beginDate))
        {
            if (dateTime.compareTo(beginDate) < 0)
                return false;
        }
        if (!StringUtils.isEmpty(this.endDate))
        {
            if (dateTime.compareTo(endDate) > 0)
                return false;
        }
        return true;
    }
}
