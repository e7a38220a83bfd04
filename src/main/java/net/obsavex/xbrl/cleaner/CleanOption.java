package net.obsavex.xbrl.cleaner;

public class CleanOption {

	/**
	 * This is the same set of flags as isClean but without commonClear, so basic cleanup alone
	 * does not count as fixing the instance.
	 */
	public boolean isFixInstance() {
		if (this.removeUnbindedFacts || this.removeUnbindedContexts
				|| this.removeUnusedContexts || this.fixMissingConceptForThe
				|| this.removeInvalidXdtFacts) {
			return true;
		}

		return false;
	}

	public boolean isClean() {
		if (this.commonClear || this.removeUnbindedContexts
				|| this.removeUnbindedFacts || this.removeUnusedContexts
				|| this.fixMissingConceptForThe || this.removeInvalidXdtFacts) {
			return true;
		}
		return false;
	}

	/**
	 * 删除未绑定的事实数据.
	 * 
	 * @return the removeUnbindedFacts
	 */
	public boolean isRemoveUnbindedFacts() {
		return removeUnbindedFacts;
	}

	/**
	 * 删除未绑定的事实数据.
	 * 
	 * @param removeUnbindedFacts
	 *            the removeUnbindedFacts to set
	 */
	public void setRemoveUnbindedFacts(boolean removeUnbindedFacts) {
		this.removeUnbindedFacts = removeUnbindedFacts;
	}

	/**
	 * 删除未绑定的场景.
	 * 
	 * @return the removeUnbindedContexts
	 */
	public boolean isRemoveUnbindedContexts() {
		return removeUnbindedContexts;
	}

	/**
	 * 删除未绑定的场景.
	 * 
	 * @param removeUnbindedContexts
	 *            the removeUnbindedContexts to set
	 */
	public void setRemoveUnbindedContexts(boolean removeUnbindedContexts) {
		this.removeUnbindedContexts = removeUnbindedContexts;
	}

	/**
	 * 删除不存在的场景引用
	 * 
	 * @return the removeUnusedContexts
	 */
	public boolean isRemoveUnusedContexts() {
		return removeUnusedContexts;
	}

	/**
	 * 删除不存在的场景引用
	 * 
	 * @param removeUnusedContexts
	 *            the removeUnusedContexts to set
	 */
	public void setRemoveUnusedContexts(boolean removeUnusedContexts) {
		this.removeUnusedContexts = removeUnusedContexts;
	}

	/**
	 * 对于缺失concept:the的事实，自动匹配后添加“the”属性，使其能通过XBRL 2.1正规性验证
	 * 
	 * @return the fixMissingConceptForThe
	 */
	public boolean isFixMissingConceptForThe() {
		return fixMissingConceptForThe;
	}

	/**
	 * 对于缺失concept:the的事实，自动匹配后添加“the”属性，使其能通过XBRL 2.1正规性验证
	 * 
	 * @param fixMissingConceptForThe
	 *            the fixMissingConceptForThe to set
	 */
	public void setFixMissingConceptForThe(boolean fixMissingConceptForThe) {
		this.fixMissingConceptForThe = fixMissingConceptForThe;
	}

	/**
	 * 基础清理工作
	 * 
	 * @return the commonClear
	 */
	public boolean isCommonClear() {
		return commonClear;
	}

	/**
	 * 基础清理工作
	 * 
	 * @param commonClear
	 *            the commonClear to set
	 */
	public void setCommonClear(boolean commonClear) {
		this.commonClear = commonClear;
	}

	public boolean isRemoveInvalidXdtFacts() {
		return this.removeInvalidXdtFacts;
	}

	public void setRemoveInvalidXdtFacts(boolean removeInvalidFacts) {
		this.removeInvalidXdtFacts = removeInvalidFacts;
	}

	private boolean removeUnbindedFacts;
	private boolean removeUnbindedContexts;
	/**
	 * removeUnusedContexts and commonClear default to true, so a fresh option makes both isClean
	 * and isFixInstance true.
	 */
	private boolean removeUnusedContexts = true;
	private boolean fixMissingConceptForThe;
	private boolean removeInvalidXdtFacts;

	private boolean commonClear = true;
}
