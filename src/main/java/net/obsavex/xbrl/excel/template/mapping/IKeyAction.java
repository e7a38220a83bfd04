package net.obsavex.xbrl.excel.template.mapping;

/**
 * 关键词活动接口。
 */
public interface IKeyAction {
	/**
	 * 获取关键词（即关键词的主动词）。
	 * @return 关键词
	 */
	String getKeyCode();

	/**
	 * 设置关键词（即关键词的主动词）。
	 * @param value 关键词的主动词
	 */
	void setKeyCode(String value);

	/**
	 * 获取关键词的主活动词。
	 * @return 关键词的主活动词
	 */
	KeyActionType getKeyAction();

	/**
	 * 设置关键词的主活动词。
	 * @param keyAction 关键词的主活动词
	 */
	void setKeyAction(KeyActionType keyAction);

	/**
	 * 获取关键词的主活动词对应的标题。
	 * @return 关键词的主活动词对应的标题
	 */
	String getKeyActionTitle();

	/**
	 * 设置关键词的主活动词对应的标题。
	 * @param value 关键词的主活动词对应的标题
	 */
	void setKeyActionTitle(String value);

	/**
	 * 获取除主动词外的其他动词
	 * @return 其他动词
	 */
	DefaultKeyAction[] getOtherActions();
	
	void setOtherActions(DefaultKeyAction[] otherActions);

	IKeyAction getLevelValue(int level);

	boolean hasKeyAction(KeyActionType keyAction);
}
