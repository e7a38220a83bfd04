package system.lang;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Hanyu pinyin of Chinese text, without tones (ü written as v), through pinyin4j. A character with
 * several readings takes its first one.
 */
public final class ChinesePinYin {
	/**
	 * This is set once in the static block and never changed afterwards.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private ChinesePinYin() {
	}

	/**
	 * The pinyin of {@code text} as one word, fit for an XML name: syllables are joined, ASCII letters
	 * and digits are kept, everything else is dropped. "营业收入" gives "YingYeShouRu" when
	 * {@code upperFirst} is true, "yingyeshouru" otherwise.
	 */
	public static String getPinyin(String text, boolean upperFirst) {
		if (text == null)
			return null;
		// The capacity allows about four pinyin characters per input character.
		StringBuilder sb = new StringBuilder(text.length() * 4);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String py = syllable(c);
			if (py != null)
				sb.append(upperFirst ? capitalize(py) : py);
			else if (isAsciiLetterOrDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The pinyin of {@code text} as words separated by single spaces: each Chinese character gives one
	 * word and each run of ASCII letters and digits is kept as one word; other characters separate
	 * words. "营业收入A类" gives "ying ye shou ru A lei" ("Ying Ye Shou Ru A Lei" when
	 * {@code upperFirst} is true).
	 */
	public static String getPinyinWord(String text, boolean upperFirst) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length() * 5);
		boolean inWord = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String py = syllable(c);
			if (py != null) {
				// Each syllable is its own word, so a space goes before it unless it opens the
				// result.
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(upperFirst ? capitalize(py) : py);
				// Clearing inWord makes ASCII that follows a syllable start a new word.
				inWord = false;
			} else if (isAsciiLetterOrDigit(c)) {
				// Only the first character of an ASCII run gets a space. Separators add nothing
				// themselves, so "A-B" gives "A B".
				if (!inWord && sb.length() > 0)
					sb.append(' ');
				sb.append(c);
				inWord = true;
			} else {
				// A separator ends the current ASCII run.
				inWord = false;
			}
		}
		return sb.toString();
	}

	private static String syllable(char c) {
		// ASCII characters have no reading, so they skip the lookup. The callers keep their
		// letters and digits as they are.
		if (c < 0x80)
			return null;
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			// This is null or empty for a character without a reading, such as punctuation. When
			// there are several readings, the first is taken.
			return all == null || all.length == 0 ? null : all[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// FORMAT is fixed, so this means a bad setup; it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static boolean isAsciiLetterOrDigit(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	private static String capitalize(String s) {
		// The empty check guards charAt(0). FORMAT gives lowercase, so only the first letter
		// changes.
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
