/*
 * Converts spreadsheet colors from POI's HSSF and XSSF models into ARGB ExcelColor values, which
 * can then be rendered as HTML hex strings or AWT colors. getColor, getBackgroudColor and
 * excel97Color2UOF all end in excelColor2UOF. That method resolves XSSF colors through the theme
 * and their tint, and reads HSSF colors from their RGB triplet. An XSSF color that has an index
 * but no RGB goes through lookupColor, and the hex text it returns is parsed back into components.
 * Tinting converts the color to HSL, changes its lightness and converts it back.
 */
package net.obsavex.xbrl.excel.html;

import java.awt.Color;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;

/**
 * Excel中颜色
 * 
 */
public class ExcelColor {

	/**
	 * Alpha component; the three-argument fromARGB sets it to 255, and among these methods only
	 * toAWTColor reads it.
	 */
	public int A;

	public int R;

	public int G;

	public int B;

	/**
	 * 64 strings in "#AARRGGBB" form that lookupColor indexes by legacy color index 0 to 63.
	 */
	private static String[] palette = new String[] { "#FF000000", "#FFFFFFFF",
			"#FFFF0000", "#FF00FF00", "#FF0000FF", "#FFFFFF00", "#FFFF00FF",
			"#FF00FFFF", "#FF000000", "#FFFFFFFF", "#FFFF0000", "#FF00FF00",
			"#FF0000FF", "#FFFFFF00", "#FFFF00FF", "#FF00FFFF", "#FF800000",
			"#FF008000", "#FF000080", "#FF808000", "#FF800080", "#FF008080",
			"#FFC0C0C0", "#FF808080", "#FF9999FF", "#FF993366", "#FFFFFFCC",
			"#FFCCFFFF", "#FF660066", "#FFFF8080", "#FF0066CC", "#FFCCCCFF",
			"#FF000080", "#FFFF00FF", "#FFFFFF00", "#FF00FFFF", "#FF800080",
			"#FF800000", "#FF008080", "#FF0000FF", "#FF00CCFF", "#FFCCFFFF",
			"#FFCCFFCC", "#FFFFFF99", "#FF99CCFF", "#FFFF99CC", "#FFCC99FF",
			"#FFFFCC99", "#FF3366FF", "#FF33CCCC", "#FF99CC00", "#FFFFCC00",
			"#FFFF9900", "#FFFF6600", "#FF666699", "#FF969696", "#FF003366",
			"#FF339966", "#FF003300", "#FF333300", "#FF993300", "#FF993366",
			"#FF333399", "#FF333333" };

	public int toRGB() {
		// Alpha is left out, e.g. R=0x12, G=0x34, B=0x56 packs to 0x123456.
		return R << 16 | G << 8 | B;
	}

	private static String toTwoDigitHex(int tt) {
		// The mask keeps the low byte, so -1 becomes "ff", and leftPad turns 10's "a" into "0a".
		return StringUtils.leftPad(Integer.toHexString(tt & 0xff), 2, '0');
	}

	public String toHtmlColor() {
		// Lowercase "#rrggbb" without alpha, e.g. (255, 0, 10) gives "#ff000a".
		return new StringBuilder("#").append(toTwoDigitHex(this.R))
				.append(toTwoDigitHex(this.G)).append(toTwoDigitHex(this.B))
				.toString();
	}

	public Color toAWTColor() {
		// java.awt.Color throws IllegalArgumentException for components outside 0..255.
		return new Color(this.R, this.G, this.B, this.A);
	}

	public static ExcelColor fromARGB(int R, int g, int b) {
		return new ExcelColor(255, R, g, b);
	}

	public static ExcelColor fromARGB(int alpha, int R, int g, int b) {
		return new ExcelColor(alpha, R, g, b);
	}

	/**
	 * 构造
	 * 
	 * @param alpha
	 * @param R
	 * @param G
	 * @param B
	 */
	public ExcelColor(int alpha, int R, int G, int B) {
		this.A = alpha;
		this.B = B;
		this.R = R;
		this.G = G;
	}

	/**
	 * 转换为Color对象
	 * 
	 * @param wk
	 * @param color
	 * @return
	 */
	public static ExcelColor excel97Color2UOF(Workbook wk, short color) {
		// HSSF reads the workbook's custom palette, while XSSF uses POI's static HSSFColor index
		// table; other workbook types, or an index that table lacks, give null.
		if (wk instanceof HSSFWorkbook) {
			HSSFWorkbook book2003 = (HSSFWorkbook) wk;
			HSSFPalette hp = book2003.getCustomPalette();
			return excelColor2UOF(wk, hp.getColor(color));
		} else if (wk instanceof XSSFWorkbook) {
			HSSFColor c2003 = HSSFColor.getIndexHash().get(color);
			return excelColor2UOF(wk, c2003);
		}
		return null;
	}

	public static ExcelColor getColor(Workbook wk, Font eFont) {
		ExcelColor color = null;
		// Non-XSSF fonts expose only a palette index.
		if (eFont instanceof XSSFFont) {
			XSSFFont font2007 = (XSSFFont) eFont;
			color = excelColor2UOF(wk, font2007.getXSSFColor());
		} else {
			color = excel97Color2UOF(wk, eFont.getColor());
		}
		return color;
	}

	public static ExcelColor getColor(Workbook wk, org.apache.poi.ss.usermodel.Color color, short colorIndex) {
		ExcelColor result = null;
		// The color object wins, and index 0 counts as no color, so the index fallback runs only
		// when the object gave nothing.
		if (color != null)
			result = excelColor2UOF(wk,color);
		if (result == null && colorIndex != 0) {
			result = excel97Color2UOF(wk, colorIndex);
		}
		return result;
	}

	public static ExcelColor getBackgroudColor(Workbook wk, CellStyle cellStyle) {
		ExcelColor color = null;
		// Only a solid foreground fill yields a color; NO_FILL and every other pattern give null.
		switch (cellStyle.getFillPatternEnum()) {
		case NO_FILL:
			color = null;
			break;
		case SOLID_FOREGROUND:
			color = excelColor2UOF(wk, cellStyle.getFillForegroundColorColor());
			break;
		}
		return color;
	}

	public static String lookupColor(org.apache.poi.ss.usermodel.Color fgColor, short index) {
		String color = "";
		// Negative or out-of-range indexes fall back to the color object itself.
		if (index >= 0 && palette.length > index) {
			color = palette[index];
		} else {
			if (fgColor instanceof XSSFColor) {
				XSSFColor xc = (XSSFColor) fgColor;
				// With no RGB, the tint builds a grey, e.g. -0.25 times -512 is 128, hex "80",
				// giving "#808080"; otherwise "#" plus the 8-digit ARGB hex is used.
				if (xc.getRGB() == null || xc.getRGB().length <= 0) {
					int grey = (int) (xc.getTint() * 160) + 128;
					String greyString = Integer.toHexString((int) BigDecimal.valueOf(
							(xc.getTint() * -512)).doubleValue());
					color = new StringBuilder("#").append(greyString)
							.append(greyString).append(greyString).toString();
				} else
					color = new StringBuilder("#").append(xc.getARGBHex())
							.toString();

			} else if (fgColor instanceof HSSFColor) {
				HSSFColor hc = (HSSFColor) fgColor;
				return hc.getHexString();
			}
		}

		return color;
	}
	private static byte[] getThemedRgb(XSSFWorkbook wk, XSSFColor xc) {
		CTColor ctColor = xc.getCTColor();
		// POI fills in the RGB from the theme when the color names a theme entry, and ctColor is
		// read only after that.
		if (wk.getTheme() != null) {
			wk.getTheme().inheritFromThemeAsRequired(xc);
		}

		byte[] rgb = ctColor.getRgb();

		if (rgb != null) {
			// The leading alpha byte is dropped, so four bytes leave as three.
			if (rgb.length == 4) {
				byte[] copy = new byte[3];
				System.arraycopy(rgb, 1, copy, 0, 3);
				rgb = copy;
			}

			tintRgb(rgb, ctColor.getTint());
		}

		// null sends excelColor2UOF to its indexed fallback.
		return rgb;
	}
	/**
	 * Positive t gives L*(1-t)+t and negative t gives L*(1+t); L=0.4 gives 0.7 for t=0.5 and 0.3
	 * for t=-0.25.
	 */
	private static double tintLightness(double lightness, double tint) {
		if (tint > 0)
			return lightness * (1.0 - tint) + (1.0 - 1.0 * (1.0 - tint));
		else if (tint < 0)
			return lightness * (1.0 + tint);
		else
			return lightness;
	}

	/**
	 * Holds hue, saturation and lightness, each in 0..1; toArray keeps that order.
	 */
	static class Hsl {
		/**
		 * The HUE of the color
		 */
		double hue;
		/**
		 * Its saturation
		 */
		double saturation;
		/**
		 * Its luminosity
		 */
		double lightness;

		double[] toArray() {
			return new double[] { hue, saturation, lightness };
		}

	}
	private static void tintRgb(byte[] rgb, double tint) {
		// A zero tint skips the HSL round trip, whose integer truncation could shift the bytes.
		if (Double.compare(tint, 0) == 0)
			return;

		// RGB are in the range 0..255, but HSL are in the range 0..1

		Hsl hsl = new Hsl();

		// & 0xFF turns signed bytes back into 0..255, e.g. -1 becomes 255 and then 1.0.
		RGBtoHSL((rgb[0] & 0xFF) / 255.0, (rgb[1] & 0xFF) / 255.0,
				(rgb[2] & 0xFF) / 255.0, hsl);

		hsl.lightness = tintLightness(hsl.lightness, tint);

		ExcelColor rgbDest = new ExcelColor(0, 0, 0, 0);

		HSLtoRGB(hsl.hue, hsl.saturation, hsl.lightness, rgbDest);

		// Update the components
		rgb[0] = (byte) rgbDest.R;
		// Each (byte) cast keeps the low eight bits, so 200 is stored as -56.
		rgb[1] = (byte) rgbDest.G;
		rgb[2] = (byte) rgbDest.B;
	}
	private static void applyThemeColor(ThemesTable theme, XSSFColor xc) {
		if (xc == null)
			return;
		if (!xc.getCTColor().isSetTheme())
			return;
		int theme1 = xc.getTheme();
		int index = 0;
		// Theme indexes 0 and 1 swap, and so do 2 and 3; other indexes pass unchanged.
		if (theme1 == 0) {
			index = 1;
		} else if (theme1 == 1) {
			index = 0;
		} else if (theme1 == 2) {
			index = 3;
		} else if (theme1 == 3) {
			index = 2;
		} else {
			index = theme1;
		}
		XSSFColor color = theme.getThemeColor(index);
		xc.getCTColor().setRgb(color.getCTColor().getRgb());
	}

	public static ExcelColor excelColor2UOF(Workbook wk, org.apache.poi.ss.usermodel.Color color) {
		if (color == null)
			return null;
		ExcelColor result = null;
		// The cast below needs wk to be an XSSFWorkbook.
		if (color instanceof XSSFColor) {
			XSSFColor xc = (XSSFColor) color;
			byte[] rgb = getThemedRgb((XSSFWorkbook) wk, xc);
			if (rgb != null) {
				if (rgb.length == 3) {
					result = fromARGB(rgb[0], rgb[1], rgb[2]);
				} else if (rgb.length == 4) {
					result = fromARGB(rgb[0], rgb[1], rgb[2], rgb[3]);
				}
			} else {
				// "#FF123456" loses "#" and then its alpha digits, leaving "123456": red 18, green
				// 52, blue 86, with alpha 255; other lengths leave null.
				if (xc.getCTColor().isSetIndexed()) {
					String str = lookupColor(xc, xc.getIndexed());
					if(!StringUtils.isEmpty(str)){
						if(str.startsWith("#"))
							str = str.substring(1);
						if(str.length()==8)
							str = str.substring(2);
						if(str.length()==6){
							String redHex = str.substring(0, 2);
							String greenHex = str.substring(2, 4);
							String blueHex = str.substring(4, 6);
							int red = Integer.parseInt(redHex, 16);
							int green = Integer.parseInt(greenHex, 16);
							int blue = Integer.parseInt(blueHex, 16);
							String alphaHex = "FF";
							int alpha = Integer.parseInt(alphaHex, 16);
							return fromARGB(alpha,red,green,blue);
						}
					}
				}
			}
		} else
			if (color instanceof HSSFColor) {
			HSSFColor xc = (HSSFColor) color;
			short[] rgb = xc.getTriplet();
			if(rgb != null){
				result = fromARGB(rgb[0], rgb[1], rgb[2]);
			}
		}
		return result;
	}

	/**
	 * 将RGB值转换为HSL
	 * 
	 * @param rgb
	 *            RGB
	 * @return HSL
	 */
	public static double[] RGBtoHSL(ExcelColor rgb) {
		// Components are expected in 0..255.
		Hsl hsl = new Hsl();
		RGBtoHSL(rgb.R / 255.0, rgb.G / 255.0, rgb.B / 255.0, hsl);
		return hsl.toArray();
	}

	/**
	 * 将RGB值转换为HSL
	 * 
	 * @param R0
	 *            R
	 * @param G0
	 *            G
	 * @param B0
	 *            B
	 * @param hsl
	 *            HSL
	 */
	public static void RGBtoHSL(double R0, double G0, double B0, Hsl hsl) {
		hsl.hue = 0.0;
		hsl.saturation = 0.0;
		hsl.lightness = 0.0;

		double MIN, MAX, DEL;
		double R = R0, G = G0, B = B0;
		double H = 0, S = 0, L = 0;

		MAX = R > G ? R : G;
		MAX = MAX > B ? MAX : B;

		MIN = R < G ? R : G;
		MIN = MIN < B ? MIN : B;

		//
		// R,G and B are in [0.0,1.0]
		//

		L = ((MIN + MAX) / 2.0);
		hsl.lightness = L;

		if (L < 0)
			return;

		DEL = (MAX - MIN);
		S = DEL;
		hsl.saturation = S;

		//
		// S is <= 0 only if the three components are equal. If so, we
		// cannot determine the Hue: it stays 0
		//
		if (S > 0) {
			// (1, 0.5, 0) has L=0.5 and spread 1, so S=1/(1+0)=1.
			if (L <= 0.5)
				S /= (MAX + MIN);
			else
				S /= (2.0 - MAX - MIN);
			hsl.saturation = S;

			double dR, dG, dB;

			dR = (MAX - R) / DEL;
			dG = (MAX - G) / DEL;
			dB = (MAX - B) / DEL;
			// For (1, 0.5, 0) red is MAX and green is not MIN, so H=1-0.5=0.5, and divided by 6
			// that is about 0.083.
			if (R == MAX) {
				if (G == MIN)
					H = 5.0 + dB;
				else
					H = 1.0 - dG;
			} else if (G == MAX) {
				if (B == MIN)
					H = 1.0 + dR;
				else
					H = 3.0 - dB;
			} else {
				if (R == MIN)
					H = 3.0 + dG;
				else
					H = 5.0 - dR;
			}
			H /= 6.0;
			hsl.hue = H;
		}
	}

	/**
	 * 将HSL转换为RGB
	 * 
	 * @param H
	 * @param S
	 * @param L
	 * @param RGB
	 */
	public static void HSLtoRGB(double H, double S, double L, ExcelColor RGB) {
		// H,S,L are in the range 0..1

		double v;

		double r = L, g = L, b = L;

		if (L < 0.5)
			v = L * (1.0 + S);
		else
			v = L + S - L * S;

		if (v > 0) {
			double m = L + L - v;
			double sv = (v - m) / v;
			H *= 6.0;
			// H=0.083 gives H*6=0.5, sector 0 and vsf=0.5 with v=1 and m=0, so r=1, g=0.5, b=0.
			int sext = (int) H;
			double vsf = v * sv * (H - sext);
			double mid1 = m + vsf;
			double mid2 = v - vsf;
			switch (sext) {
			case 0:
				r = v;
				g = mid1;
				b = m;
				break;
			case 1:
				r = mid2;
				g = v;
				b = m;
				break;
			case 2:
				r = m;
				g = v;
				b = mid1;
				break;
			case 3:
				r = m;
				g = mid2;
				b = v;
				break;
			case 4:
				r = mid1;
				g = m;
				b = v;
				break;
			case 5:
				r = v;
				g = m;
				b = mid2;
				break;
			default:
				break;
			}
		}

		//
		// r, g and b are in the range 0..1, but we have to return a value in
		// the
		// range 0..255
		//
		RGB.R = (int) (r * 255.0);
		// The casts truncate, so 0.5 gives 127; alpha is untouched.
		RGB.G = (int) (g * 255.0);
		RGB.B = (int) (b * 255.0);
	}
}
