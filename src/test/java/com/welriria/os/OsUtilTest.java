/*
 * Checks that getResultFromResponse skips the text before the tag, keeps the line breaks after it
 * and trims the final newline, and that it throws IOException when the tag is absent.
 */
package com.welriria.os;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OsUtilTest {

    @Test
    void resultRunsFromTheTagToTheEndOfTheOutputAndAMissingTagFails() throws IOException {
        String output = "Card config : \nslot = 1\n######SIGN_XML######<doc>\n<a/>\n</doc>\n";
        assertEquals("<doc>\n<a/>\n</doc>", OsUtil.getResultFromResponse(output, "######SIGN_XML######"));
        assertThrows(IOException.class, () -> OsUtil.getResultFromResponse(output, "######CERT_LIST######"));
    }
}
