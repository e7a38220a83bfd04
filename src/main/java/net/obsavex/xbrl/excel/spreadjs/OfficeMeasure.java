package net.obsavex.xbrl.excel.spreadjs;

public class OfficeMeasure {

	/**
	 * Integer division at 20 twips per point drops the remainder, so 3780 gives 189.
	 */
	public static int twipsToPoint(int twips) {
		return twips / 20;
	}

	public static void main(String[] args) {
		System.out.println(twipsToPoint(3780));
	}

	public static double pointToInch(int pt) {
		return pt / 72d;
	}

	public static int twipsToInch(int twips) {
		return twips / 1440;
	}

	/**
	 * em表示相对长度, 1em = 16px
	 */
	public static int emToPx(int val) {
		return val * 16;
	}

	/**
	 * 120 px per inch (1440 twips), keeping the fraction: 720 twips give 60 px.
	 */
	public static float twipsToPx(int twips) {
		return twips / 1440f * 120;
	}

	/**
	 * pt to px 4:3, px 1024 = pt 768
	 */
	public static double pointToPx(int pt) {
		// For 10 pt, round(133.3) is 133, then 133/10d is 13.3, so the result keeps
		// one decimal place.
		return Math.round(pt / 9.0 * 12.0 * 10) / 10d;
	}

	/**
	 * pt to px 4:3, px 1024 = pt 768
	 */
	public static float pointToPx(float pt) {
		return Math.round(pt / 9.0 * 12.0 * 10) / 10f;
	}

	/**
	 * px to pt 4:3, px 1024 = pt 768
	 */
	public static double pxToPoint(int px) {
		// The same division by ten applies: 100 px gives round(750.0) = 750, then 75.0.
		return Math.round(px / 12.0 * 9.0 * 10) / 10d;
	}

	/**
	 * px to pt 4:3, px 1024 = pt 768
	 */
	public static float pxToPoint(float px) {
		return Math.round(px / 12.0 * 9.0 * 10) / 10f;
	}

}
