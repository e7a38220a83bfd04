/*
 * Default processor that adds nothing to the base-class behaviour.
 */
package net.obsavex.xbrl.filing;

/**
 * 缺省处理器。
 */
class DefaultFilingProcessor extends BaseFilingProcessor implements
		IFilingProcessor {

	public DefaultFilingProcessor(DisclosureSystemType type) {
		super(type);
	}

}
