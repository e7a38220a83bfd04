package net.obsavex.xbrl.versioning;

/*
标识item和item比较的时候采用联合主键还是concept主键；
1）比较采用concept 2）比较采用第一个非数值项目 3）比较采用指定项目+concept 4）比较采用指定项目+第一个非数值项目 */
public enum CmpKeyType {
	/** 未定义 */
	Unkown,
	/** 无 使用concept进行比较 */
	No,
	/** 使用第一个非数值项目 */
	FirstNonNumericItem,
	/** 指定项目+concept */
	SpecifiedAndNo,
	/** 指定项目+第一个非数值项目 */
	SpedifiedAndFirst,
}
