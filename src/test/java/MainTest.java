/*
 * Runs Main inside MicroEmulator's windowless host against a temporary home folder and checks
 * browsing and unpacking by reading the extracted files on disk. One emulator is started for the
 * class, and its MIDlet is kept in m, shared by every test; each test first returns the list to
 * the roots. Tests build archives under c with ZipOutputStream or copy RAR resources, then drive
 * Main by selecting list items and firing its OK and Cancel commands as a user would.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet in MicroEmulator's windowless host with the JSR-75 file system on <user.home>/.microemulator/filesystem
public class MainTest {
    static Main m;
    static File c;

    // starts Main in a fresh user.home with the extra MicroEmulator arguments; returns the filesystem folder
    static File start(String... args) throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // user.home must point to the fresh folder before Headless.main runs, since the file
        // system lives under it; each start thus begins with empty drives.
        System.setProperty("user.home", home.getPath());
        // The caller's options come first, then the two fixed ones; e.g. ("--impl", X) becomes
        // ["--impl", X, "--usesystemclassloader", "Main"].
        String[] a = Arrays.copyOf(args, args.length + 2);
        a[args.length] = "--usesystemclassloader";
        a[args.length + 1] = "Main";
        Headless.main(a);
        // m is replaced on each start, so later pick and unpack calls act on the newest MIDlet.
        m = (Main) MIDletBridge.getCurrentMIDlet();
        return new File(home, ".microemulator/filesystem");
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        c = new File(start("--impl", "org.microemu.cldc.file.FileSystem"), "c");
    }

    @Before
    public void toRoots() {
        // Resetting to the roots view makes each test start from the same path whatever order
        // tests run in.
        m.getlist("");
    }

    static void pick(String name) {
        // Selects the item whose text equals name and sends OK, as a user's press does; folder
        // names carry a trailing slash.
        m.list.setSelectedIndex(Arrays.asList(m.filelist).indexOf(name), true);
        m.commandAction(m.comOK, m.list);
    }

    static void waitShown(Displayable d) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 seconds, because the screen may switch from
        // another thread; the assert fails if it never did.
        for (int i = 0; i < 100 && m.display.getCurrent() != d; i++) Thread.sleep(20);
        assertSame(d, m.display.getCurrent());
    }

    // opens the folder and unpacks the archive in it, as OK on the list and then on the confirm form do
    static void unpack(String folder, String archive) throws Exception {
        m.getlist(folder);
        pick(archive);
        // OK on the confirm form starts the unpacking thread; join waits at most 20 s, and process
        // still being true means it did not finish.
        m.commandAction(m.comOK, m.form);
        m.thread.join(20000);
        assertFalse(m.process);
    }

    static void copy(String resource, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(MainTest.class.getResourceAsStream(resource), to.toPath());
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static void zip(File f, Object... entries) throws Exception {
        f.getParentFile().mkdirs();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        // entries alternates ZipEntry and byte[]; an odd count fails on entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry((ZipEntry) entries[i]);
            z.write((byte[]) entries[i + 1]);
        }
        z.close();
    }

    static byte[] data(int n) {
        byte[] d = new byte[n];
        // A repeatable, uneven byte pattern: i = 10 gives 100 / 7 = 14; only the low 8 bits of the
        // int result are kept.
        for (int i = 0; i < n; i++) d[i] = (byte) (i * i / 7);
        return d;
    }

    @Test
    public void startListsRoots() {
        assertEquals("..", m.filelist[0]);
        // Roots after the leading .. may come in any order, so they are sorted before comparing.
        String[] roots = Arrays.copyOfRange(m.filelist, 1, m.filelist.length);
        Arrays.sort(roots);
        assertArrayEquals(new String[] {"c/", "e/"}, roots);
    }

    @Test
    public void browseIntoFolderAndBack() throws Exception {
        new File(c, "docs").mkdirs();
        pick("c/");
        assertEquals("c/", m.path);
        assertTrue(Arrays.asList(m.filelist).contains("docs/"));
        pick("docs/");
        assertEquals("c/docs/", m.path);
        // Each .. climbs one folder, and from c/ it returns to the empty root path.
        pick("..");
        assertEquals("c/", m.path);
        pick("..");
        assertEquals("", m.path);
    }

    @Test
    public void confirmOnlyForArchives() throws Exception {
        zip(new File(c, "q/one.zip"), new ZipEntry("a"), data(10));
        Files.write(new File(c, "q/note.txt").toPath(), data(10));
        m.getlist("c/q/");
        Displayable before = m.form;
        pick("note.txt");
        // m.form still being the same object shows no new confirm form was built for a plain file.
        assertSame(before, m.form);
        pick("one.zip");
        waitShown(m.form);
        m.commandAction(m.comcancel, m.form);
        waitShown(m.list);
        // Cancel returns to the list without extracting, so no folder named after the archive
        // appears.
        assertFalse(new File(c, "q/one").exists());
    }

    @Test
    public void unzipIntoArchiveFolder() throws Exception {
        byte[] big = data(100000), small = "hello zip".getBytes();
        ZipEntry stored = new ZipEntry("stored.txt"), extra = new ZipEntry("sub/extra.bin");
        CRC32 crc = new CRC32();
        crc.update(small);
        // A STORED entry needs its size and CRC set before writing, or ZipOutputStream throws.
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(small.length);
        stored.setCrc(crc.getValue());
        // An extra field with 4 data bytes plus an entry comment; the extracted bytes must still
        // equal big.
        extra.setExtra(new byte[] {0x34, 0x12, 4, 0, 1, 2, 3, 4});
        extra.setComment("with extra field and comment");
        zip(new File(c, "z/arc.zip"), stored, small, new ZipEntry("big.bin"), big, new ZipEntry("sub/small.txt"), small,
            extra, big, new ZipEntry("../x.txt"), small);
        // Files go into a folder named after the archive without its extension: arc.zip unpacks to
        // z/arc/.
        unpack("c/z/", "arc.zip");
        assertArrayEquals(small, Files.readAllBytes(new File(c, "z/arc/stored.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(c, "z/arc/big.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(c, "z/arc/sub/small.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(c, "z/arc/sub/extra.bin").toPath()));
        assertFalse(new File(c, "z/x.txt").exists());
        Object[] many = new Object[1000]; // a central directory over 32 KB
        for (int i = 0; i < 500; i++) {
            many[2 * i] = new ZipEntry("entry-with-a-rather-long-name-" + i + ".txt");
            many[2 * i + 1] = small;
        }
        zip(new File(c, "z/many.zip"), many);
        unpack("c/z/", "many.zip");
        // Checking the last entry shows the whole central directory was read.
        assertArrayEquals(small, Files.readAllBytes(new File(c, "z/many/entry-with-a-rather-long-name-499.txt").toPath()));
    }

    @Test
    public void unrarSolidAndNestedFolders() throws Exception {
        copy("/rar4-solid.rar", new File(c, "r/rar4-solid.rar"));
        copy("/rar4-ext_time.rar", new File(c, "r/rar4-ext_time.rar"));
        unpack("c/r/", "rar4-solid.rar");
        // Nine files, file1.txt to file9.txt, each holding its own name and a newline.
        for (int i = 1; i <= 9; i++) assertEquals("file" + i + "\n", text(new File(c, "r/rar4-solid/file" + i + ".txt")));
        unpack("c/r/", "rar4-ext_time.rar");
        // The archive's nested folders, files/test, are created under the extract folder.
        assertEquals("Short text for example", text(new File(c, "r/rar4-ext_time/files/test/short-text.txt")));
        for (File fd : new File("/proc/self/fd").listFiles()) // no unpacked file is left open
            assertFalse(fd.getCanonicalPath().startsWith(new File(c, "r").getCanonicalPath()));
    }
}
