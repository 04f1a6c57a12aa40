/*
 * Restarts the emulator with the SiemensDevice profile. It checks that Main lists the phone's
 * drives and unpacks ZIP and RAR archives on drive 0:, whose files sit in folder 0 under the new
 * home.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;

import org.junit.Test;

// Main on the Siemens phone stand-in: drives 0:, 3:, 4:, files through com.siemens.mp.io.File
public class SiemensTest {
    @Test
    public void listAndUnpackOnDrive0() throws Exception {
        File d = new File(MainTest.start("--device", "SiemensDevice"), "0");
        byte[] big = MainTest.data(70000);
        MainTest.zip(new File(d, "a.zip"), new ZipEntry("sub/big.bin"), big);
        MainTest.copy("/rar4-solid.rar", new File(d, "rar4-solid.rar"));
        MainTest.pick("..");
        // The drive list keeps its order, so it is compared as is, with .. first.
        assertArrayEquals(new String[] {"..", "0:", "3:", "4:"}, MainTest.m.filelist);
        MainTest.pick("0:");
        assertEquals("0:/", MainTest.m.path);
        String[] files = MainTest.m.filelist.clone();
        // Files within a drive come back in no fixed order, hence the sort.
        Arrays.sort(files);
        assertArrayEquals(new String[] {"..", "a.zip", "rar4-solid.rar"}, files);
        MainTest.unpack("0:/", "a.zip");
        assertArrayEquals(big, java.nio.file.Files.readAllBytes(new File(d, "a/sub/big.bin").toPath()));
        MainTest.unpack("0:/", "rar4-solid.rar");
        for (int i = 1; i <= 9; i++) assertEquals("file" + i + "\n", MainTest.text(new File(d, "rar4-solid/file" + i + ".txt")));
    }
}
