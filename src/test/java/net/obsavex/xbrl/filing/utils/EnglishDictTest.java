package net.obsavex.xbrl.filing.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Words are looked up in the bundled lists in any case, either directly or through regular
 * inflections and exception lists.
 */
class EnglishDictTest {

    @Test
    void knowsWordsOfTheBundledListsAndTheirInflections() {
        assertTrue(EnglishDict.isWord("Assets")); // plural of a cntlist lemma, any case
        assertTrue(EnglishDict.isWord("relating")); // -ing of "relate"
        assertTrue(EnglishDict.isWord("liabilities")); // -ies of "liability"
        assertTrue(EnglishDict.isWord("aardwolves")); // noun.exc
        // A word found in no list is rejected.
        assertFalse(EnglishDict.isWord("Xyzzqt"));
    }
}
