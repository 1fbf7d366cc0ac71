/*
 * Checks the file-type codes derived from a name's suffix, the masking of node ids and the
 * reversal of colon-separated parts.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommTransUtilsTest {
    /**
     * Chains the two helpers, so for a null or suffixless name getFileType receives whatever
     * getFileSuffix returns, and the result is 0.
     */
    private static int typeOf(String name) {
        return CommTransUtils.getFileType(CommTransUtils.getFileSuffix(name));
    }

    @Test
    public void kindOfFileComesFromItsSuffix() {
        // Upper-case suffixes such as JPG and MP3 match the same way as lower-case ones.
        assertEquals(1, typeOf("Photo.JPG"));
        assertEquals(2, typeOf("/sdcard/DCIM/clip.mp4"));
        assertEquals(3, typeOf("notes.hdoc"));
        assertEquals(4, typeOf("song.MP3"));
        assertEquals(5, typeOf("tool.jar"));
        assertEquals(5, typeOf("setup.pkg"));
        assertEquals(6, typeOf("backup.tar.gz"));
        assertEquals(7, typeOf("data.bin2"));
        assertEquals(0, typeOf("README"));
        assertEquals(0, typeOf(null));
    }

    @Test
    public void idsAreMaskedAndAddressesReversed() {
        assertEquals("abcd********wxyz", CommTransUtils.maskNodeId("abcdefghwxyz"));
        // An id of three characters is too short to mask and yields an empty string.
        assertEquals("", CommTransUtils.maskNodeId("abc"));
        assertEquals("FF:EE:DD:CC:BB:AA", CommTransUtils.reverseColonParts("AA:BB:CC:DD:EE:FF"));
        // A three-part address stays as it is, while the six-part one is reversed.
        assertEquals("AA:BB:CC", CommTransUtils.reverseColonParts("AA:BB:CC"));
    }
}
