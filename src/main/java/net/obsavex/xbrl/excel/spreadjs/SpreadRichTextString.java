/*
 * Plain-text RichTextString that keeps only the string, ignores every font and formatting call,
 * and reports no formatting runs.
 */
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;

public class SpreadRichTextString implements RichTextString
{
    private String text;

    public SpreadRichTextString(){}

    public SpreadRichTextString(String text)
    {
        this.text = text;
    }

    /**
     * Font requests are discarded, so applying a font never changes the text.
     */
    @Override
    public void applyFont(int startIndex, int endIndex, short fontIndex)
    {
        //do nothing;
    }

    @Override
    public void applyFont(int startIndex, int endIndex, Font font) {
        //do nothing;
    }

    @Override
    public void applyFont(Font font) {
        //do nothing;
    }

    @Override
    public void clearFormatting() {
        //do nothing
    }

    @Override
    public String getString()
    {
        return this.text;
    }

    @Override
    public int length()
    {
        // A null text, as left by the no-argument constructor, has length 0, while getString and
        // toString return null.
        return this.text == null ? 0 : this.text.length();
    }

    @Override
    public int numFormattingRuns()
    {
        return 0;
    }

    @Override
    public int getIndexOfFormattingRun(int index) {
        // Returns 0 for any index, since no runs are recorded.
        return 0;
    }

    @Override
    public void applyFont(short fontIndex)
    {
        //不支持
    }

    @Override
    public String toString()
    {
        return this.text;
    }
}
