package net.obsavex.xbrl.filing.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import net.obsavex.xbrl.core.XbrlEnviroment;

/**
 * The word set is loaded once, at class initialization, from classpath resources. An IOException
 * keeps whatever had been read before it.
 */
public class EnglishDict {
    private static HashSet<String> words;

    static {
        HashSet<String> cnts = new HashSet<String>();
        try {
            // A missing resource yields a null stream. That is not an IOException, so class
            // initialization fails.
            InputStream is = EnglishDict.class.getResourceAsStream("/dedict/cntlist");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader r = new BufferedReader(isr);
            String item = null;
            while ((item = r.readLine()) != null) {
                // The word is the text between the last space before the first '%' and that '%'.
                // For example, "1 2 apple%3" gives "apple". Lines without '%' are skipped.
                int p1 = -1;
                int p2 = -1;
                int len = item.length();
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
            // Keeps the text before the first space, so "geese goose" adds "geese". Lines without
            // a space, or starting with one, are skipped.
            for (int j = 0; j < len; j++) {
                if (item.charAt(j) == ' ') {
                    p1 = j;
                    break;
                }
            }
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
     * Tries the exact word, then lowercase, then suffix stems ("ing" with or without "e", else
     * "s", then "ies" to "y"), then a "re" prefix. For example, "relating" matches "relate". A
     * null word throws.
     */
    public static boolean isWord(String word) {
        if (words.contains(word))
            return true;
        String item2 = word.toLowerCase();
        // The identity test only skips a repeat lookup; an equal string would give the same
        // answer.
        if (item2 != word && words.contains(item2))
            return true;

        if (item2.endsWith("ing")) {
            String item3 = item2.substring(0, item2.length() - 3);
            if (words.contains(item3))
                return true;
            String item4 = item3 + "e";
            if (words.contains(item4))
                return true;
        } else if (item2.endsWith("s")) {
            String item3 = item2.substring(0, item2.length() - 1);
            if (words.contains(item3))
                return true;
        }
        if (item2.endsWith("ies")) {
            String item3 = item2.substring(0, item2.length() - 3);
            String item4 = item3 + "y";
            if (words.contains(item4))
                return true;
        }

        if (item2.startsWith("re")) {
            String item3 = item2.substring(2, item2.length());
            if (words.contains(item3))
                return true;
        }
        return false;
    }

    /**
     * Prints dictionary size and sample lookups for manual checking.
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
