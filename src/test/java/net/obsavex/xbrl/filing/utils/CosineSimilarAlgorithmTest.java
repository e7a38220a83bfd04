/*
 * Checks CosineSimilarAlgorithm on Han-character count vectors. getSimilarity gets an exact value
 * and returns 0 for inputs without Han characters. isSimilarRemovePrefix drops the shared prefix
 * and compares the remainders against a threshold.
 */
package net.obsavex.xbrl.filing.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CosineSimilarAlgorithmTest {

    @Test
    void scoresHanCharacterVectors() {
        // (2,1) against (1,1): 3 / sqrt(5 * 2)
        assertEquals(3 / Math.sqrt(10), CosineSimilarAlgorithm.getSimilarity("中中国", "中国"), 1e-9);
        // A side with no Han characters, whether Latin letters or blanks, scores 0.0 here rather
        // than failing.
        assertEquals(0.0, CosineSimilarAlgorithm.getSimilarity("abc", "中国"), 1e-9);
        assertEquals(0.0, CosineSimilarAlgorithm.getSimilarity("  ", "中国"), 1e-9);
    }

    @Test
    void comparesWhatFollowsACommonPrefix() {
        // Without the shared prefix 金融, both remainders hold the same four characters, so they
        // score 1 ≥ 0.9. In the next case the remainders share none, so they score 0 < 0.5.
        assertTrue(CosineSimilarAlgorithm.isSimilarRemovePrefix("金融投资项目", "金融项目投资", 0.9));
        assertFalse(CosineSimilarAlgorithm.isSimilarRemovePrefix("金融投资项目", "金融压电换能", 0.5));
    }
}
