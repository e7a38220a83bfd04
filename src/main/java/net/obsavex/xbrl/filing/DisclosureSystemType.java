/*
 * Lists the supported disclosure systems, each with a display caption and an implemented flag.
 * tryParse maps a name to a constant, falling back to NONE. createProcessor maps each constant to
 * the processor class that handles it.
 */
package net.obsavex.xbrl.filing;

import org.apache.commons.lang3.StringUtils;

/**
 * 披露系统类型
 *
 */
public enum DisclosureSystemType {
    NONE("", true),
    /** 财政部 */
    CAS("财政部", true),

    /**
     * 财政部2015版 [domain]/role/cas/[industryCode]/[ID1]/[ID2] [industryCode]/[ID1]/[ID2]
     */
    CAS2015("财政部2015", true),

    /** 中国证监会 */
    CSRC("中国证监会", true),
    /** IFRS */
    IFRS("IFRS", true),

    /**
     * The last three constants are marked not implemented, yet createProcessor still returns a
     * processor for each.
     */
    US_SEC_EFM("美国证监会", false),
    /** 银监会 */
    CBRC("银监会", false),
    /** 国资委 */
    SASAC("国资委", false);

    private String _value;
    private boolean _implemented;

    private DisclosureSystemType(String value, boolean implemented) {
        this._value = value;
        this._implemented = implemented;
    }

    public String getCaption() {
        return _value;
    }

    public boolean isImplemented() {
        return _implemented;
    }

    /**
     * Tries the exact constant name first, then a case-insensitive match, and returns NONE for
     * null, empty or unknown input. Example: cas2015 fails valueOf with a printed stack trace,
     * then matches CAS2015 after uppercasing.
     */
    public final static DisclosureSystemType tryParse(String s) {
        if (StringUtils.isEmpty(s))
            return NONE;
        try {
            return Enum.valueOf(DisclosureSystemType.class, s);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        try {
            DisclosureSystemType[] values = DisclosureSystemType.class.getEnumConstants();
            if (values != null) {
                // toUpperCase uses the default locale.
                s = s.toUpperCase();
                for (DisclosureSystemType ct : values) {
                    if (ct.name().toUpperCase().equals(s))
                        return ct;
                }
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return NONE;
    }

    /**
     * CAS and CBRC share CasProcessor. NONE and CSRC fall through to BaseFilingProcessor.
     */
    public IFilingProcessor createProcessor() {
        if (this == CAS)
            return new CasProcessor(this);
        else if (this == US_SEC_EFM)
            return new DefaultFilingProcessor(this);
        else if (this == IFRS)
            return new GfmValidator(this);
        else if (this == CBRC)
            return new CasProcessor(this);
        else if (this == SASAC)
            return new SasacProcessor(this);
        else if (this == CAS2015)
            return new Cas2015Processor(this);
        return new BaseFilingProcessor(this);
    }
}
