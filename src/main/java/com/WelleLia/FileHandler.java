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
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * 解压压缩包：格式由文件头判断（zip/.melsave/.melmod、7z、tar、gzip、rar），
 * 保留条目路径，跳过会落在目标目录之外的条目。
 */
public class FileHandler {

    public static void extract(File archive, File targetDir) throws Exception {
        byte[] head = new byte[6];
        int n;
        try (InputStream in = new FileInputStream(archive)) {
            n = in.read(head);
        }
        if (n >= 6 && head[0] == '7' && head[1] == 'z' && (head[2] & 0xFF) == 0xBC) {
            try (SevenZFile szf = new SevenZFile(archive)) {
                ArchiveEntry entry;
                while ((entry = szf.getNextEntry()) != null) {
                    File out = target(targetDir, entry.getName());
                    if (out == null) continue;
                    if (entry.isDirectory()) { out.mkdirs(); continue; }
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = szf.read(buf)) > 0) os.write(buf, 0, len);
                    }
                }
            }
        } else if (n >= 4 && head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') {
            try (Archive rar = new Archive(archive)) {
                for (FileHeader fh : rar.getFileHeaders()) {
                    File out = target(targetDir, fh.getFileName().replace('\\', '/'));
                    if (out == null) continue;
                    if (fh.isDirectory()) { out.mkdirs(); continue; }
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        rar.extractFile(fh, os);
                    }
                }
            }
        } else if (n >= 2 && (head[0] & 0xFF) == 0x1F && (head[1] & 0xFF) == 0x8B) {
            InputStream in = new BufferedInputStream(new GzipCompressorInputStream(
                    new BufferedInputStream(new FileInputStream(archive))));
            try {
                in.mark(1024);
                try {
                    ArchiveStreamFactory.detect(in);
                } catch (Exception notTar) {
                    in.reset();
                    String name = archive.getName();
                    if (name.toLowerCase().endsWith(".gz")) name = name.substring(0, name.length() - 3);
                    copy(in, new File(targetDir, name));
                    return;
                }
                in.reset();
                extractStream(new ArchiveStreamFactory().createArchiveInputStream(in), targetDir);
            } finally {
                in.close();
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
            File out = target(targetDir, entry.getName());
            if (out == null) continue;
            if (entry.isDirectory()) out.mkdirs();
            else copy(ais, out);
        }
    }

    /** 条目在目标目录之外时返回 null */
    private static File target(File targetDir, String name) throws IOException {
        File out = new File(targetDir, name);
        String root = targetDir.getCanonicalPath() + File.separator;
        return out.getCanonicalPath().startsWith(root) ? out : null;
    }

    private static void copy(InputStream in, File out) throws IOException {
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) os.write(buf, 0, len);
        }
    }
}
