/*
 * Scores how alike two texts are by cosine similarity over counts of Han characters, each keyed by
 * its GB2312 position. Other characters, and Han characters outside GB2312, are ignored. Both
 * getSimilarity overloads build a map from that position to a pair of counts, one per text, then
 * sum the dot product and the two squared lengths. isSimilarRemovePrefix cuts off the shared
 * leading characters before scoring the rest against a threshold.
 */
package net.obsavex.xbrl.filing.utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 计算两个文本相似度
 */
public class CosineSimilarAlgorithm {

    /**
     * 如果前缀相同，去除前缀，对剩余进行相似度计算。
     * 
     * 如果前缀相同，相似度更有意义，看下面的例子： 选项A：金融...投资...项目 选项B：金融...投资...项目
     * 选项C：压电...换能...器 如果直接计算未去除前缀的AB两个选项相似度，则相似度很高。而AC两个选项相似度较低。
     * 实际上，这里的相似度是AB两个选项更高一些。
     * 
     * @param text1
     * @param text2
     * @param similar
     *            相似度的阈值（0~1）
     */
    public static boolean isSimilarRemovePrefix(String text1, String text2, double similar) {
        // 去除前缀的情况下重新判断
        int maxIndex = Math.min(text1.length(), text2.length());
        // firstNotEqual stays at the shorter length when one text is a prefix of the other. The
        // shorter remainder is then empty and scores 0. A null text throws here.
        int firstNotEqual = maxIndex;
        for (int i = 0; i < maxIndex; i++) {
            if (text1.charAt(i) == text2.charAt(i))
                continue;
            firstNotEqual = i;
            break;
        }
        if (text1.equals(text2))
            return true;
        // For "金融投资" and "金融证券", the shared prefix of 2 is cut and "投资" is scored against "证券".
        // They share no character, so the score is 0 and the result is false for any positive
        // threshold. When the first characters already differ, no score is computed and the result
        // is true.
        if (firstNotEqual != 0) {
            double s = getSimilarity(text1.substring(firstNotEqual), text2.substring(firstNotEqual));
            if (s >= similar) // 两个句子的相似度
                return true;
            return false;
        }
        return true; // 两个前缀均不相同
    }

    /**
     * @param doc1
     * @param doc2
     * @return similarity
     */
    public static double getSimilarity(String doc1, String doc2) {

        // Blank or null input on either side gives 0. Since all counts are non-negative, the
        // result lies between 0 and 1.
        if (doc1 != null && doc1.trim().length() > 0 && doc2 != null && doc2.trim().length() > 0) {

            // Each value is {count in doc1, count in doc2}, so one map lookup per character builds
            // both vectors over the union of characters.
            Map<Integer, int[]> frequencies = new HashMap<Integer, int[]>();

            // 将两个字符串中的中文字符以及出现的总数封装到，AlgorithmMap中
            for (int i = 0; i < doc1.length(); i++) {
                char d1 = doc1.charAt(i);
                if (isHanZi(d1)) {
                    short character = getGB2312Id(d1);
                    if (character == -1)
                        continue;
                    int[] fq = frequencies.get(Integer.valueOf(character));
                    if (fq != null && fq.length == 2) {
                        fq[0]++;
                    } else {
                        fq = new int[2];
                        fq[0] = 1;
                        fq[1] = 0;
                        frequencies.put(Integer.valueOf(character), fq);
                    }
                }
            }

            for (int i = 0; i < doc2.length(); i++) {
                char d2 = doc2.charAt(i);
                if (isHanZi(d2)) {
                    short character = getGB2312Id(d2);
                    if (character == -1)
                        continue;
                    int[] fq = frequencies.get(Integer.valueOf(character));
                    if (fq != null && fq.length == 2) {
                        fq[1]++;
                    } else {
                        fq = new int[2];
                        fq[0] = 0;
                        fq[1] = 1;
                        frequencies.put(Integer.valueOf(character), fq);
                    }
                }
            }

            double sqdoc1 = 0; // 余弦相似度中A的对应向量的分母
            double sqdoc2 = 0; // 余弦相似度中B的对应向量的分母
            double numerator = 0; // 余弦相似度的分子
            for (Integer key : frequencies.keySet()) {
                int[] c = frequencies.get(key);
                // numerator holds the dot product, and sqdoc1/sqdoc2
                // hold sums of squares. For example, "中中国" against "中国" gives vectors (2,1) and
                // (1,1): 3 / sqrt(5 * 2) = 0.949.
                numerator += c[0] * c[1];
                sqdoc1 += c[0] * c[0];
                sqdoc2 += c[1] * c[1];
            }
            // A text with no counted Han character has a zero sum of squares, and this guard
            // returns 0 instead of dividing by zero.
            return sqdoc1 * sqdoc2 == 0 ? 0 : numerator / Math.sqrt(sqdoc1 * sqdoc2);
        } else {
            return 0;
        }
    }

    /**
     * Same computation with the first text given as a char array. Only its length is checked, so
     * an array of spaces is not treated as blank and scores 0 through the zero-sum guard.
     */
    public static double getSimilarity(char[] doc1, String doc2) {

        if (doc1 != null && doc1.length > 0 && doc2 != null && doc2.trim().length() > 0) {

            Map<Integer, int[]> frequencies = new HashMap<Integer, int[]>();

            // 将两个字符串中的中文字符以及出现的总数封装到，AlgorithmMap中
            for (char d1 : doc1) {
                if (isHanZi(d1)) {
                    short character = getGB2312Id(d1);
                    if (character == -1)
                        continue;
                    int[] fq = frequencies.get(Integer.valueOf(character));
                    if (fq != null && fq.length == 2) {
                        fq[0]++;
                    } else {
                        fq = new int[2];
                        fq[0] = 1;
                        fq[1] = 0;
                        frequencies.put(Integer.valueOf(character), fq);
                    }
                }
            }

            for (int i = 0; i < doc2.length(); i++) {
                char d2 = doc2.charAt(i);
                if (isHanZi(d2)) {
                    short character = getGB2312Id(d2);
                    if (character == -1)
                        continue;
                    int[] fq = frequencies.get(Integer.valueOf(character));
                    if (fq != null && fq.length == 2) {
                        fq[1]++;
                    } else {
                        fq = new int[2];
                        fq[0] = 0;
                        fq[1] = 1;
                        frequencies.put(Integer.valueOf(character), fq);
                    }
                }
            }

            double sqdoc1 = 0; // 余弦相似度中A的对应向量的分母
            double sqdoc2 = 0; // 余弦相似度中B的对应向量的分母
            double numerator = 0; // 余弦相似度的分子
            for (int[] c : frequencies.values()) {
                numerator += c[0] * c[1];
                sqdoc1 += c[0] * c[0];
                sqdoc2 += c[1] * c[1];
            }
            return sqdoc1 * sqdoc2 == 0 ? 0 : numerator / Math.sqrt(sqdoc1 * sqdoc2);
        } else {
            return 0;
        }
    }

    /**
     * 判断字符是否是中文
     * 
     * @param ch
     */
    public static final boolean isHanZi(char ch) {
        // Accepts the range U+4E00 to U+9FA5 within the CJK Unified Ideographs block; letters,
        // digits and punctuation fail.
        if (ch >= 0x4e00 && ch <= 0x9fa5)
            return true;
        else
            return false;
    }

    /**
     * 返回字符在gb2312编码中的序号，不属于GB2312时返回-1
     * 
     * @param ch
     */
    public static short getGB2312Id(char ch) {
        try {
            // Characters GB2312 cannot encode come out as a single replacement byte, so the
            // two-byte test rejects them, as it does ASCII.
            byte[] buffer = Character.toString(ch).getBytes("GB2312");
            if (buffer.length != 2) {
                // 正常情况下buffer应该是两个字节，否则说明ch不属于GB2312编码
                return -1;
            }
            // Row and column each start at 0xA1 with 94 cells per row, so bytes 0xB0 0xA1 give
            // (176 - 161) * 94 + 0 = 1410. Results stay below 94 * 94 = 8836, well within short
            // range.
            int b0 = (buffer[0] & 0x0FF) - 161; // 编码从A1开始，因此减去0xA1=161
            int b1 = (buffer[1] & 0x0FF) - 161; // 第一个字符和最后一个字符没有汉字，因此每个区有94个汉字
            return (short) (b0 * 94 + b1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
