package com.teltatec.adapter.idp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CDRArrangementIdHelperTest {
    private static final String USER_KEY = "fe09e290-635d-310c-a94c-f13231592bca";

    @Test
    void theUserKeyComesBackOnlyWithThePassPhrase() {
        // Reading the id back needs the same pass phrase that generated it.
        String arrangementId = CDRArrangementIdHelper.generateCDRArrangementId("pass phrase", USER_KEY);
        assertEquals(USER_KEY, CDRArrangementIdHelper.getUserKeyFromCDRArrangementId("pass phrase", arrangementId));
        // Usually null; a wrong key can, rarely, still meet the padding and give other bytes.
        assertNotEquals(USER_KEY, CDRArrangementIdHelper.getUserKeyFromCDRArrangementId("other phrase", arrangementId));
    }
}
