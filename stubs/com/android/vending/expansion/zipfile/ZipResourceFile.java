/*
 * Stand-in for ZipResourceFile of the APK expansion zip library, which no registry serves: it
 * opens one zip and hands out descriptors over its stored (uncompressed) entries, as expansion
 * zips keep their media.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class ZipResourceFile {
    final File file;
    /**
     * Each stored entry's name to its data's offset in the file and its length.
     */
    final HashMap<String, long[]> entries = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
            // The end of central directory record is 22 bytes, after which a comment of up to
            // 65535 bytes may follow.
            long end = -1;
            for (long p = zip.length() - 22; p >= 0 && p >= zip.length() - 22 - 65535; p--) {
                if (read(zip, p, 4) == 0x06054b50L) {
                    end = p;
                    break;
                }
            }
            if (end < 0)
                throw new IOException("not a zip file: " + zipFileName);
            long count = read(zip, end + 10, 2);
            long central = read(zip, end + 16, 4);
            for (int i = 0; i < count; i++) {
                if (read(zip, central, 4) != 0x02014b50L)
                    throw new IOException("bad central directory: " + zipFileName);
                long method = read(zip, central + 10, 2);
                long size = read(zip, central + 20, 4);
                int nameLength = (int) read(zip, central + 28, 2);
                long local = read(zip, central + 42, 4);
                byte[] name = new byte[nameLength];
                zip.seek(central + 46);
                zip.readFully(name);
                central += 46 + nameLength + read(zip, central + 30, 2) + read(zip, central + 32, 2);
                // The data follows the local header, whose name and extra field have their own
                // lengths.
                long data = local + 30 + read(zip, local + 26, 2) + read(zip, local + 28, 2);
                if (method == 0)
                    entries.put(new String(name, "UTF-8"), new long[]{data, size});
            }
        }
    }

    /**
     * A little-endian number of the given bytes at the position.
     */
    static long read(RandomAccessFile zip, long position, int bytes) throws IOException {
        zip.seek(position);
        long value = 0;
        for (int i = 0; i < bytes; i++)
            value |= (long) zip.read() << (8 * i);
        return value;
    }

    /**
     * Covers exactly the entry's bytes inside the zip; null when there is no such stored entry.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = entries.get(assetPath);
        if (entry == null)
            return null;
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
