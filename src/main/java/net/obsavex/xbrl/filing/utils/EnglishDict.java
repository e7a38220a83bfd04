/*
 * Keeps a set of English word forms and answers whether a word, or a simple inflection of it, is
 * in the set. The set is loaded once from three bundled resources when the class is first used.
 * The static initializer takes one word per line from the first resource, between a space and a
 * '%'. It then adds the first space-separated token of each line of the two exception lists.
 */
package net.obsavex.xbrl.filing.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import net.obsavex.xbrl.core.XbrlEnviroment;

public class EnglishDict {
    private static HashSet<String> words;

    static {
        HashSet<String> cnts = new HashSet<String>();
        try {
            // An IOException is printed and ends loading, leaving words with whatever was read so
            // far.
            InputStream is = EnglishDict.class.getResourceAsStream("/dedict/cntlist");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader r = new BufferedReader(isr);
            String item = null;
            while ((item = r.readLine()) != null) {
                int p1 = -1;
                int p2 = -1;
                int len = item.length();
                // p1 ends just after the last space before the first '%', and p2 sits at that '%'.
                // A line "x foo%y" yields "foo", and a line without '%' yields nothing.
                for (int j = 0; j < len; j++) {
                    if (item.charAt(j) == ' ') {
                        p1 = j + 1;
                    } else if (item.charAt(j) == '%') {
                        p2 = j;
                        break;
                    }
                }
                if (p2 > p1) {
                    char[] chs = new char[p2 - p1];
                    item.getChars(p1, p2, chs, 0);
                    cnts.add(new String(chs).trim());
                }
            }
            isr.close();
            is.close();

            loadWordFile(cnts, "/dedict/noun.exc");
            loadWordFile(cnts, "/dedict/verb.exc");

        } catch (IOException e) {
            e.printStackTrace();
        }

        words = cnts;
    }

    private static void loadWordFile(HashSet<String> dict, String filename) throws IOException {
        InputStream is = EnglishDict.class.getResourceAsStream(filename);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader r = new BufferedReader(isr);
        String item = null;
        while ((item = r.readLine()) != null) {
            int p1 = -1;
            int len = item.length();
            for (int j = 0; j < len; j++) {
                if (item.charAt(j) == ' ') {
                    p1 = j;
                    break;
                }
            }
            // Lines without a space, or starting with one, add nothing.
            if (p1 > 0) {
                char[] chs = new char[p1];
                item.getChars(0, p1, chs, 0);
                dict.add(new String(chs));
            }
        }
        isr.close();
        is.close();
    }

    /**
     * Tries an exact match first, then the lower-case form, then lower-case stems; a null word
     * throws.
     */
    public static boolean isWord(String word) {
        if (words.contains(word))
            return true;
        String lowerWord = word.toLowerCase();
        if (lowerWord != word && words.contains(lowerWord))
            return true;

        // "relating" is checked as "relat" and then "relate". A word ending in "s" but not "ing"
        // is checked without the "s".
        if (lowerWord.endsWith("ing")) {
            String stem = lowerWord.substring(0, lowerWord.length() - 3);
            if (words.contains(stem))
                return true;
            String restored = stem + "e";
            if (words.contains(restored))
                return true;
        } else if (lowerWord.endsWith("s")) {
            String stem = lowerWord.substring(0, lowerWord.length() - 1);
            if (words.contains(stem))
                return true;
        }
        // Also reached after the "s" test fails for words ending in "ies": "liabilities" becomes
        // "liabilit" plus "y", which is "liability".
        if (lowerWord.endsWith("ies")) {
            String stem = lowerWord.substring(0, lowerWord.length() - 3);
            String restored = stem + "y";
            if (words.contains(restored))
                return true;
        }

        // A leading "re" is dropped, so "resale" is checked as "sale".
        if (lowerWord.startsWith("re")) {
            String stem = lowerWord.substring(2, lowerWord.length());
            if (words.contains(stem))
                return true;
        }
        return false;
    }

    /**
     * Prints the set size and sample lookups for manual checking.
     */
    public static void main(String[] args) {
        XbrlEnviroment.gc("111:");
        System.out.println(words.size());
        System.out.println(words.contains("aciculae"));
        System.out.println(words.contains("are"));

        System.out.println(isWord("relating"));
        System.out.println("resale " + isWord("resale"));
        System.out.println("Negate " + isWord("Negate"));
        System.out.println("liabilities " + isWord("liabilities"));

        XbrlEnviroment.gc("222:");
        XbrlEnviroment.gc("222:");
        XbrlEnviroment.gc("222:");
    }

}
