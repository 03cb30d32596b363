/*
 * Checks the IO file helpers and HeaderEntry. Text written with a key is stored as cipher text and
 * reads back only with that key. saveFile stores a stream together with header metadata that
 * HeaderEntry can read, and refuses a truncated stream. parseHeaderValue extracts one parameter
 * from a header.
 */
package hf.lib.http.util;

import hf.lib.http.bean.HeaderInfo;
import hf.lib.http.data.HeaderEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;

import okhttp3.Headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textWithKeyIsCipherText() throws Exception {
        String path = new File(tmp.getRoot(), "a/b.txt").getPath();
        // The parent folder "a" does not exist in the fresh temp root, so write creates missing
        // directories.
        assertTrue(IO.write(path, "秘密 text", "key"));
        assertFalse(IO.read(path).contains("text"));
        assertEquals("秘密 text", IO.read(path, null, "key"));
        // A different key reads back as null rather than garbage.
        assertNull(IO.read(path, null, "other"));

        // A write without a key replaces the encrypted file with plain text.
        assertTrue(IO.write(path, "plain"));
        assertEquals("plain", IO.read(path));
    }

    @Test
    public void saveFileWritesHeaderInfo() throws Exception {
        String path = new File(tmp.getRoot(), "c/d.bin").getPath();
        // Arguments are the path, the stream, the expected length, the If-Modified-Since value and
        // the charset.
        assertTrue(IO.saveFile(path, new ByteArrayInputStream(new byte[]{1, 2, 3}), 3, "Mon, 01 Jan 2024 00:00:00 GMT", "GBK"));
        assertEquals(3, IO.readToBytes(path).length);
        HeaderInfo info = new HeaderEntry().getHeaderInfo(path);
        assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", info.sIfModifiedSince);
        assertEquals("GBK", info.sCharset);
        // The stored file-modified value is the file's own lastModified as a decimal string.
        assertEquals(String.valueOf(new File(path).lastModified()), info.sFileLastModified);
        // Scanning this process's open descriptors shows saveFile left no handle open on the
        // written file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(new File(path).getCanonicalPath(), fd.getCanonicalPath());
        }

        String cut = new File(tmp.getRoot(), "c/cut.bin").getPath();
        // The stream gives 2 of 3 expected bytes, so saveFile returns false and deletes the
        // partial file.
        assertFalse(IO.saveFile(cut, new ByteArrayInputStream(new byte[]{1, 2}), 3, null, null));
        assertFalse(new File(cut).exists());
    }

    @Test
    public void parseHeaderValueFindsCharset() {
        HeaderEntry entry = new HeaderEntry();
        assertEquals("GBK", entry.parseHeaderValue(Headers.of("Content-Type", "text/html; charset=GBK"), "charset"));
        // A missing parameter gives an empty string, not null.
        assertEquals("", entry.parseHeaderValue(Headers.of("Content-Type", "text/html"), "charset"));
    }
}
