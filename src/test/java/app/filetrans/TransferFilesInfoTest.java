/*
 * Builds TransferFilesInfo from lists of paths and checks the count, total size and summary type
 * it yields. These are checked both directly and as the filesInfo object inside a
 * FileTransferMessage's JSON text.
 */
package app.filetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransferFilesInfoTest {
    /**
     * Writes a zero-filled file of the given size into the cache directory and returns its path.
     */
    private static String file(String name, int size) throws Exception {
        File file = new File(Host.app().getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file.getPath();
    }

    @Test
    public void summaryOfTheSentFilesGoesIntoTheMessage() throws Exception {
        Host.system();
        // Of four paths only the two real files count. The missing c.jpg and the cache directory
        // itself are dropped, giving fileNum 2 and totalSize 10 + 5 = 15.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(file("a.jpg", 10), file("b.png", 5),
                "/no/such/c.jpg", Host.app().getCacheDir().getPath()));

        TransferFilesInfo info = TransferFilesInfo.fromFilePaths(paths).get();
        FileTransferMessage message = new FileTransferMessage();
        message.setMsgType("1");
        message.setDeviceName("Phone");
        message.setFilesInfo(info);
        JSONObject json = new JSONObject(message.toString());

        assertEquals("Phone", json.getString("deviceName"));
        JSONObject files = json.getJSONObject("filesInfo");
        assertEquals(2, files.getInt("fileNum"));
        assertEquals(15, files.getLong("totalSize"));
        // A jpg and a png give summary type 1, and the first list entry keeps the order of the
        // input paths.
        assertEquals(1, files.getInt("filesSummaryType"));
        assertEquals("a.jpg", files.getJSONArray("filesInfoList").getJSONObject(0).getString("fileName"));
    }

    @Test
    public void filesOfDifferentKindsAreMixedAndNoFileIsNothing() throws Exception {
        Host.system();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(file("a.jpg", 1), file("b.pdf", 1), file("c.jpg", 1)));
        // A jpg and pdf mix gives type 8, not the type 1 of two images. A list whose only path is
        // missing, and an empty list, both give an empty Optional rather than a zero count.
        assertEquals(8, TransferFilesInfo.fromFilePaths(paths).get().getSummaryType());
        assertFalse(TransferFilesInfo.fromFilePaths(new ArrayList<>(Arrays.asList("/no/such/file"))).isPresent());
        assertFalse(TransferFilesInfo.fromFilePaths(new ArrayList<>()).isPresent());
    }
}
