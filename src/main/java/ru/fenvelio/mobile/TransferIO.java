/*
 * Copies a stream in 64 KiB chunks with a size cap, interrupt checks and optional hashing; hex()
 * turns digests into lowercase text.
 */
package ru.fenvelio.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class TransferIO {
    static final long LIMIT = 200L * 1024 * 1024;

    static long copy(InputStream input, OutputStream output, long limit, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int chunk; (chunk = input.read(buffer)) != -1; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            total += chunk;
            // The check comes before writing, so a chunk that crosses the limit is not written;
            // LIMIT is 209,715,200 bytes.
            if (total > limit) throw new IOException("Максимальный размер файла — 200 МБ.");
            output.write(buffer, 0, chunk);
            if (digest != null) digest.update(buffer, 0, chunk);
        }
        return total;
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xff makes a byte of -1 print as "ff".
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }
}
