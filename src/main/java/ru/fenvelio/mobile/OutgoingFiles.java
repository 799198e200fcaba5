/*
 * Tracks attachments picked for sending. select writes a JSON record under the no-backup
 * directory, keyed by a random 32-hex id, holding the content URI, contact, size and a hashed
 * owner. get reads a record back and rejects any secret whose hash differs from the stored owner.
 * cached copies the content into a sibling .bin file within quotas, and open prefers that copy
 * over the live URI. sent marks delivery, while discard and prune delete the record and its copy,
 * releasing the persisted read grant once no record uses the URI. Every entry point except open is
 * synchronized on the class.
 */
package ru.fenvelio.mobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONObject;

final class OutgoingFiles {
    /**
     * 200 MiB. It caps one attachment and one cached copy, and it is the total cached size above
     * which sent records are pruned early.
     */
    private static final long LIMIT = 200L * 1024 * 1024;

    /**
     * The directory is created on demand at each call, and the no-backup location keeps records
     * and copies out of device backups.
     */
    private static File directory(Context context) throws IOException {
        File value = new File(context.getNoBackupFilesDir(), "outgoing-files");
        if (!value.isDirectory() && !value.mkdirs()) {
            throw new IOException("Не удалось подготовить вложение.");
        }
        return value;
    }

    /**
     * Only a 64-hex secret is accepted. The stored owner is the Base64 SHA-256 of its UTF-8 bytes,
     * so ownership is checked by recomputing the hash and this class never writes the secret
     * itself.
     */
    private static String owner(String secret) throws Exception {
        if (!secret.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("Войдите в профиль.");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(secret.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * The 32-hex check means a caller-supplied id such as "../x" is refused before any File is
     * built, so the id always names an entry inside the directory.
     */
    private static File record(Context context, String localId)
            throws IOException {
        if (!localId.matches("[a-f0-9]{32}")) {
            throw new IOException("Вложение не найдено.");
        }
        return new File(directory(context), localId + ".json");
    }

    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite, so readers see either the
     * old record or the new one. failWrite drops the partial data before the error is rethrown.
     */
    private static void write(File destination, JSONObject value) throws Exception {
        AtomicFile output = new AtomicFile(destination);
        FileOutputStream stream = output.startWrite();
        try {
            stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (Exception error) {
            output.failWrite(stream);
            throw error;
        }
    }

    /**
     * Only content: URIs and 32-hex contact ids pass. prune runs first to clear expired or surplus
     * sent records, and it throws if 100 or more records still remain.
     */
    static synchronized JSONObject select(
            Context context, Uri source, String contact, String secret
    ) throws Exception {
        if (!"content".equals(source.getScheme())
                || !contact.matches("[a-f0-9]{32}")) {
            throw new IOException("Не удалось выбрать вложение.");
        }
        prune(context);
        // A dashless UUID gives exactly 32 lowercase hex characters, which matches the pattern
        // that record requires.
        String localId = UUID.randomUUID().toString().replace("-", "");
        String name = "attachment";
        long size = -1;
        // If the provider returns no row or a null size, name stays "attachment" and size stays
        // -1.
        try (Cursor value = context.getContentResolver().query(
                source, new String[]{OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE}, null, null, null
        )) {
            if (value != null && value.moveToFirst()) {
                name = value.getString(0);
                if (!value.isNull(1)) {
                    size = value.getLong(1);
                }
            }
        }
        if (name == null) {
            name = "attachment";
        }
        // Control, format, slash and reserved characters become underscores, then the name is
        // trimmed and cut to 180 characters. For example, "a/b:c.txt" becomes "a_b_c.txt".
        name = name.replaceAll("[\\p{Cntrl}\\p{Cf}/\\\\<>:\"|?*]", "_").trim();
        if (name.isEmpty()) {
            name = "attachment";
        }
        name = name.substring(0, Math.min(180, name.length()));
        // An unknown size of -1 is not rejected here; cached later bounds the actual copy by its
        // allowance.
        if (size == 0 || size > LIMIT) {
            throw new IOException(
                    "Каждый файл должен быть не больше 200 МБ и не пустым."
            );
        }
        JSONObject saved = new JSONObject()
                .put("localId", localId)
                .put("name", name)
                .put("size", size)
                .put("uri", source.toString())
                .put("contact", contact)
                .put("owner", owner(secret))
                .put("created", System.currentTimeMillis());
        // A persistable grant keeps the URI readable across restarts. Providers that refuse one
        // throw SecurityException, which is ignored so the record is still written.
        try {
            context.getContentResolver().takePersistableUriPermission(
                    source, Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        } catch (SecurityException ignored) {
        }
        write(record(context, localId), saved);
        // Only the id, name and size go back to the caller; the URI, contact and owner hash stay
        // in the record.
        return new JSONObject()
                .put("localId", localId)
                .put("name", name)
                .put("size", size);
    }

    static synchronized JSONObject get(
            Context context, String localId, String secret
    ) throws Exception {
        // A missing or unparsable record surfaces as an exception from the file read or the JSON
        // parse.
        File stored = record(context, localId);
        JSONObject saved = new JSONObject(new String(
                Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8
        ));
        if (!owner(secret).equals(saved.getString("owner"))) {
            throw new IOException("Вложение принадлежит другому профилю.");
        }
        return saved;
    }

    /**
     * Ownership is checked under the class lock inside get, but the stream is opened outside it. A
     * .bin copy made by cached takes precedence over reopening the URI.
     */
    static InputStream open(Context context, String localId, String secret)
            throws Exception {
        JSONObject saved = get(context, localId, secret);
        File cached = new File(directory(context), localId + ".bin");
        if (cached.isFile()) {
            return new FileInputStream(cached);
        }
        InputStream stream = context.getContentResolver().openInputStream(
                Uri.parse(saved.getString("uri"))
        );
        if (stream == null) {
            throw new IOException("Выберите вложение заново.");
        }
        return stream;
    }

    static synchronized File cached(Context context, String localId, String secret)
            throws Exception {
        JSONObject saved = get(context, localId, secret);
        File value = new File(directory(context), localId + ".bin");
        // A copy is built only when none exists yet; an existing .bin is returned as is.
        if (!value.isFile()) {
            prune(context);
            File[] entries = directory(context).listFiles(
                    (folder, name) -> name.endsWith(".bin")
            );
            long used = 0;
            if (entries != null) {
                for (File entry : entries) {
                    used += entry.length();
                }
            }
            // Cached copies together may take at most 512 MB.
            long allowance = Math.min(LIMIT, 512L * 1024 * 1024 - used);
            // A recorded size of -1 or 0 counts as 1, so an unknown size only needs some room left
            // rather than its real length.
            long expected = Math.max(1, saved.optLong("size"));
            if (allowance < expected) {
                throw new IOException(
                        "В очереди слишком много вложений. Дождитесь отправки."
                );
            }
            AtomicFile output = new AtomicFile(value);
            FileOutputStream stream = output.startWrite();
            try (
                    InputStream input = context.getContentResolver().openInputStream(
                            Uri.parse(saved.getString("uri"))
                    )
            ) {
                if (input == null) {
                    throw new IOException("Выберите вложение заново.");
                }
                // allowance is passed to TransferIO.copy as the bound. A returned count of 0 is
                // rejected as an empty file, and any exception discards the side file through
                // failWrite.
                if (TransferIO.copy(input, stream, allowance, null) == 0) {
                    throw new IOException("Нельзя отправить пустой файл.");
                }
                output.finishWrite(stream);
            } catch (Exception error) {
                output.failWrite(stream);
                throw error;
            }
        }
        return value;
    }

    /**
     * Marking a record sent deletes nothing; it lets prune remove the record early once the count
     * or cached bytes exceed their limits.
     */
    static synchronized void sent(Context context, String localId, String secret)
            throws Exception {
        JSONObject saved = get(context, localId, secret);
        saved.put("sent", true);
        write(record(context, localId), saved);
    }

    /**
     * The server id is stored as well, so that sentFile can later find the cached copy by
     * remoteId.
     */
    static synchronized void sent(
            Context context, String localId, String secret, String remoteId
    ) throws Exception {
        JSONObject saved = get(context, localId, secret);
        saved.put("sent", true).put("remoteId", remoteId);
        write(record(context, localId), saved);
    }

    /**
     * Scans every record and requires both remoteId and the owner hash to match. It returns the
     * first match whose .bin still exists, or null if there is none.
     */
    static synchronized File sentFile(Context context, String remoteId, String secret)
            throws Exception {
        String profile = owner(secret);
        File[] entries = directory(context).listFiles(
                (folder, name) -> name.endsWith(".json")
        );
        if (entries != null) {
            for (File entry : entries) {
                JSONObject saved = new JSONObject(new String(
                        Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8
                ));
                if (remoteId.equals(saved.optString("remoteId"))
                        && profile.equals(saved.optString("owner"))) {
                    File value = new File(
                            entry.getParentFile(),
                            saved.getString("localId") + ".bin"
                    );
                    if (value.isFile()) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * get is called only for its ownership check, which throws before anything is removed.
     */
    static synchronized void discard(Context context, String localId, String secret)
            throws Exception {
        get(context, localId, secret);
        remove(context, record(context, localId));
    }

    /**
     * Deletes the copy and then the record. The URI grant is released only when no remaining
     * record points at the same URI, because two selections of one file share it.
     */
    private static void remove(Context context, File metadata) throws Exception {
        JSONObject saved = new JSONObject(new String(
                Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8
        ));
        File cached = new File(
                metadata.getParentFile(),
                metadata.getName().replace(".json", ".bin")
        );
        Files.deleteIfExists(cached.toPath());
        Files.deleteIfExists(metadata.toPath());
        String uriText = saved.getString("uri");
        File[] remaining = directory(context).listFiles(
                (folder, entry) -> entry.endsWith(".json")
        );
        if (remaining != null) {
            for (File entry : remaining) {
                JSONObject other = new JSONObject(new String(
                        Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8
                ));
                if (other.optString("uri").equals(uriText)) {
                    return;
                }
            }
        }
        try {
            context.getContentResolver().releasePersistableUriPermission(
                    Uri.parse(uriText), Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Records are sorted oldest-modified first. A record is removed if it was created over 7 days
     * ago, or if it is sent while there are 100 or more records or cached bytes exceed LIMIT.
     * count and bytes shrink with each removal, so sent records stop being dropped once both
     * limits are met. Unsent records are never removed for quota.
     */
    private static synchronized void prune(Context context) throws Exception {
        File[] files = directory(context).listFiles(
                (folder, name) -> name.endsWith(".json")
        );
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int count = files.length;
        long bytes = 0;
        for (File entry : files) {
            bytes += new File(
                    entry.getParentFile(),
                    entry.getName().replace(".json", ".bin")
            ).length();
        }
        // 7 × 24 × 60 × 60 × 1000 = 604800000 ms before now.
        long expires = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        for (File entry : files) {
            JSONObject saved = new JSONObject(new String(
                    Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8
            ));
            if (saved.optLong("created") < expires
                    || (saved.optBoolean("sent")
                    && (count >= 100 || bytes > LIMIT))) {
                bytes -= new File(
                        entry.getParentFile(),
                        entry.getName().replace(".json", ".bin")
                ).length();
                remove(context, entry);
                count--;
            }
        }
        // Reached when the unsent or still-needed records alone number 100 or more; select and
        // cached pass this error on to their callers.
        if (count >= 100) {
            throw new IOException(
                    "В очереди слишком много файлов. Завершите их отправку."
            );
        }
    }
}
