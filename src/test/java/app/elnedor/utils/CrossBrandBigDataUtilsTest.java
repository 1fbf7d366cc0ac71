package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrossBrandBigDataUtilsTest {
    private static String received(String name) throws Exception {
        File file = new File(Host.app().getExternalFilesDir("received"), name);
        Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    @Test
    public void kindOfReceivedFilesIsReported() throws Exception {
        Host.system();
        assertEquals(1, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("a.jpg"), received("b.png"), "/no/such/c.txt"}));
        assertEquals(8, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("tool.jar")}));
        assertEquals(5, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("memo.hdoc")}));
        assertEquals(7, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("a.jpg"), received("memo.hdoc")}));
        assertEquals(10, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(), new String[6]));
        assertEquals(-1, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(), null));
    }
}
