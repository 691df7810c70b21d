/*
 * Extracts an archive file into a directory, choosing the reader from the file's first bytes
 * rather than its name. extract reads up to six leading bytes and branches to the 7z, RAR, gzip or
 * generic commons-compress reader. Every branch sends each entry through put, which resolves the
 * entry path under the target directory, creates directories and copies file data. Stream formats,
 * including tar inside gzip, share extractStream, which hands the archive stream itself to put as
 * the current entry's data.
 */
package com.WelleLia;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * 解压压缩包：格式由文件头判断（zip/.melsave/.melmod、7z、tar、gzip、rar），
 * 保留条目路径，跳过会落在目标目录之外的条目。
 */
public class FileHandler {

    public static void extract(File archive, File targetDir) throws Exception {
        // Six bytes cover the longest signature tested. n records how many bytes were really read,
        // so a file shorter than a signature fails that branch's length check and falls through.
        // An empty file (n is -1) reaches the last branch, where the factory's format detection
        // throws.
        byte[] head = new byte[6];
        int n;
        try (InputStream in = new FileInputStream(archive)) {
            n = in.read(head);
        }
        if (n >= 6 && head[0] == '7' && head[1] == 'z' && (head[2] & 0xFF) == 0xBC) {
            try (SevenZFile szf = new SevenZFile(archive)) {
                SevenZArchiveEntry entry;
                while ((entry = szf.getNextEntry()) != null) {
                    put(targetDir, entry.getName(), entry.isDirectory(), szf.getInputStream(entry));
                }
            }
        } else if (n >= 4 && head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') {
            try (Archive rar = new Archive(archive)) {
                for (FileHeader fh : rar.getFileHeaders()) {
                    // RAR names may use backslashes; turning them into slashes lets File split
                    // them into subdirectories. Directories get a null stream, which put never
                    // reads because it returns before copying.
                    put(targetDir, fh.getFileName().replace('\\', '/'), fh.isDirectory(),
                            fh.isDirectory() ? null : rar.getInputStream(fh));
                }
            }
        } else if (n >= 2 && (head[0] & 0xFF) == 0x1F && (head[1] & 0xFF) == 0x8B) {
            // The outer BufferedInputStream is required because detect() needs mark/reset support
            // to peek and rewind. The same stream can then go either to put or to the archive
            // factory.
            try (InputStream in = new BufferedInputStream(new GzipCompressorInputStream(
                    new BufferedInputStream(new FileInputStream(archive))))) {
                try {
                    // detect() looks at the leading bytes and resets the stream
                    ArchiveStreamFactory.detect(in);
                } catch (Exception notAnArchive) {
                    // a plain .gz holds one file, named without ".gz"
                    String name = archive.getName();
                    // For example "notes.txt.gz" is written as "notes.txt"; a name without the
                    // suffix is used unchanged.
                    if (name.toLowerCase().endsWith(".gz")) name = name.substring(0, name.length() - 3);
                    put(targetDir, name, false, in);
                    return;
                }
                extractStream(new ArchiveStreamFactory().createArchiveInputStream(in), targetDir);
            }
        } else {
            try (InputStream in = new BufferedInputStream(new FileInputStream(archive))) {
                extractStream(new ArchiveStreamFactory().createArchiveInputStream(in), targetDir);
            }
        }
    }

    private static void extractStream(ArchiveInputStream<?> ais, File targetDir) throws IOException {
        ArchiveEntry entry;
        while ((entry = ais.getNextEntry()) != null) {
            // The archive stream itself serves as the entry data. It reports end of stream at the
            // end of the current entry, so put copies exactly that entry before getNextEntry moves
            // on.
            put(targetDir, entry.getName(), entry.isDirectory(), ais);
        }
    }

    /** 写出一个条目；落在目标目录之外的条目被跳过 */
    private static void put(File targetDir, String name, boolean isDir, InputStream in) throws IOException {
        File out = new File(targetDir, name);
        // Canonical paths resolve ".." and symbolic links, so an entry like "../x" ends up outside
        // and is dropped. Appending the separator stops a sibling such as "out2" from matching a
        // target "out". It also drops an entry that resolves to the target directory itself.
        if (!out.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) return;
        if (isDir) {
            out.mkdirs();
            return;
        }
        // Parent directories are created on demand because an archive may list a file before its
        // directory entry, or without one. An existing file of the same name is truncated and
        // overwritten.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) os.write(buf, 0, len);
        }
    }
}
