/*
 * Checks that FileHandler.extract unpacks zip, tar, gzipped tar, 7z, RAR and single-file gzip
 * archives into a target folder with entry paths kept. It also checks that an entry whose name
 * climbs out of the target is not written. The static helpers pack and sevenZ build the same
 * two-entry archive (dir/a.txt holding A, b.txt holding B) in different formats.
 * FileManagerActivityTest also calls them, so their contents are shared fixtures. Each test writes
 * its inputs into the temporary folder and compares the extracted bytes against A and B.
 */
package com.WelleLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandlerTest {
    /**
     * JUnit creates a fresh folder before every test and deletes it afterwards, so archives and
     * targets never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are the known payloads that extracted bytes are compared against.
     * FileManagerActivityTest reuses them, so changing them changes what both test classes expect.
     */
    static final byte[] A = "alpha".getBytes(StandardCharsets.UTF_8), B = "beta".getBytes(StandardCharsets.UTF_8);

    /** Writes dir/a.txt and b.txt into a zip or tar at f, compressed with gzip when gz is set. */
    static File pack(File f, String format, boolean gz) throws Exception {
        // Resources close in reverse order, so the archive stream closes before the gzip wrapper
        // writes its trailer and before the file closes. When gz is false, os and raw are the same
        // stream.
        try (OutputStream raw = new FileOutputStream(f);
             OutputStream os = gz ? new GZIPOutputStream(raw) : raw;
             ArchiveOutputStream<?> out = new ArchiveStreamFactory().createArchiveOutputStream(format, os)) {
            write(out, format, "dir/a.txt", A);
            write(out, format, "b.txt", B);
            // finish writes the archive's trailing records, such as the zip central directory or
            // the tar end blocks, before the try block closes the streams.
            out.finish();
        }
        return f;
    }

    /**
     * A raw ArchiveOutputStream lets one helper take either a zip or a tar stream without matching
     * the generic entry type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void write(ArchiveOutputStream out, String format, String name, byte[] data) throws Exception {
        if (format.equals("zip")) {
            out.putArchiveEntry(new ZipArchiveEntry(name));
        } else {
            // A tar header records the size before the data, so the size must be set before
            // putArchiveEntry is called.
            TarArchiveEntry e = new TarArchiveEntry(name);
            e.setSize(data.length);
            out.putArchiveEntry(e);
        }
        out.write(data);
        out.closeArchiveEntry();
    }

    /**
     * Builds the same two entries as pack, but in 7z format, which is written through
     * SevenZOutputFile rather than ArchiveStreamFactory.
     */
    static File sevenZ(File f) throws Exception {
        try (SevenZOutputFile out = new SevenZOutputFile(f)) {
            for (String name : new String[]{"dir/a.txt", "b.txt"}) {
                // The entry name is the second argument, so dir/a.txt keeps its folder inside the
                // archive.
                SevenZArchiveEntry e = out.createArchiveEntry(new File(name), name);
                out.putArchiveEntry(e);
                // The content is picked by name so the archive matches what pack writes: B for
                // b.txt and A for dir/a.txt.
                out.write(name.equals("b.txt") ? B : A);
                out.closeArchiveEntry();
            }
        }
        return f;
    }

    /**
     * Extracts into a new empty folder and checks both entries. The archive's file name is the
     * assertion message, so a failure shows which format broke.
     */
    private void assertExtracted(File archive) throws Exception {
        File target = tmp.newFolder();
        FileHandler.extract(archive, target);
        assertArrayEquals(archive.getName(), A, Files.readAllBytes(new File(target, "dir/a.txt").toPath()));
        assertArrayEquals(archive.getName(), B, Files.readAllBytes(new File(target, "b.txt").toPath()));
    }

    @Test
    public void extractsEachFormatKeepingPaths() throws Exception {
        assertExtracted(pack(tmp.newFile("p.zip"), "zip", false));
        assertExtracted(pack(tmp.newFile("p.tar"), "tar", false));
        assertExtracted(pack(tmp.newFile("p.tar.gz"), "tar", true));
        assertExtracted(sevenZ(tmp.newFile("p.7z")));
        // the format comes from the content: a .melsave is a zip
        assertExtracted(pack(tmp.newFile("save.melsave"), "zip", false));
    }

    @Test
    public void plainGzipYieldsOneFileNamedWithoutGz() throws Exception {
        // The file is a single gzip stream with no archive inside, so the expected output name is
        // the input name minus .gz: notes.txt.gz becomes notes.txt.
        File gz = tmp.newFile("notes.txt.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(A);
        }
        File target = tmp.newFolder();
        FileHandler.extract(gz, target);
        assertArrayEquals(A, Files.readAllBytes(new File(target, "notes.txt").toPath()));
    }

    @Test
    public void rarIsExtractedThroughJunrar() throws Exception {
        // sample.rar: a stored RAR 4 file (docs\readme.txt, Icon) written from the format's description
        File rar = tmp.newFile("sample.rar");
        // REPLACE_EXISTING is needed because tmp.newFile has already created the empty target
        // file.
        Files.copy(getClass().getResourceAsStream("/sample.rar"), rar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File target = tmp.newFolder();
        FileHandler.extract(rar, target);
        // The RAR stores the path with a backslash, so this checks that it is extracted as the
        // folder path docs/readme.txt.
        assertEquals("rar 里的说明\n", new String(Files.readAllBytes(new File(target, "docs/readme.txt").toPath()), StandardCharsets.UTF_8));
        // Only the size of Icon is checked, against the byte count stored in the sample.
        assertEquals(140, new File(target, "Icon").length());
    }

    @Test
    public void entriesOutsideTheTargetAreSkipped() throws Exception {
        // The zip is built by hand because pack always writes the same two safe names.
        File zip = tmp.newFile("evil.zip");
        try (ArchiveOutputStream<ZipArchiveEntry> out = new ArchiveStreamFactory().createArchiveOutputStream("zip", new FileOutputStream(zip))) {
            // If the entry name were joined to the target without a check, ../escaped.txt would
            // land in the temporary root beside target.
            write(out, "zip", "../escaped.txt", A);
            write(out, "zip", "ok.txt", B);
            out.finish();
        }
        // target sits one level below the temporary root, so a ../ entry would resolve to a file
        // the test can look for.
        File target = new File(tmp.getRoot(), "target");
        target.mkdirs();
        FileHandler.extract(zip, target);
        // The escaping entry must be absent while the later ok.txt is still extracted, so skipping
        // one entry does not stop the others.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertArrayEquals(B, Files.readAllBytes(new File(target, "ok.txt").toPath()));
    }
}
