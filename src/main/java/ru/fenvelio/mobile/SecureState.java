/*
 * Stores one file made of a version byte, a 12-byte IV, and the ciphertext with its 16-byte tag.
 * load() returns "{}" when the file is absent. save() replaces the file through AtomicFile.
 * saveAppState and changeNotificationSetting read the stored JSON, merge through
 * NotificationSettings and write it back inside one lock.
 */
package ru.fenvelio.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Keeps the profile state encrypted with AES-GCM under an Android Keystore key. */
final class SecureState {
    /**
     * Static, so every instance shares it; the methods also lock the instance, and reentrant
     * monitors let saveAppState call load and save while holding both.
     */
    private static final Object LOCK = new Object();
    private static final byte[] MAGIC = {1};
    /**
     * The plaintext cap is 12 MiB (12,582,912 bytes); the 16 MiB file cap leaves room for the
     * header and tag.
     */
    private static final int MAX_STATE = 12 * 1024 * 1024;
    private static final int MAX_STATE_FILE = 16 * 1024 * 1024;

    private final AtomicFile file;

    SecureState(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "profile-state.enc"));
    }

    /**
     * Reuses the alias when it exists; otherwise it generates an AES key limited to GCM without
     * padding, so the first save or load creates it.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("fenvelio.mobile.state.v1")) {
            return (SecretKey) store.getKey("fenvelio.mobile.state.v1", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                "fenvelio.mobile.state.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized String load() throws Exception {
        synchronized (LOCK) {
            // A missing file means a first run, so callers get an empty JSON object.
            if (!file.getBaseFile().exists()) return "{}";
            byte[] bytes = file.readFully();
            // 1 + 12 + 16 = 29 bytes is the smallest valid file; a shorter, oversized or wrongly
            // tagged file is rejected without being deleted.
            if (bytes.length < 1 + 12 + 16 || bytes.length > MAX_STATE_FILE || bytes[0] != MAGIC[0])
            throw new IOException("Не удалось прочитать сохранённый профиль. Данные сохранены для восстановления.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV sits at bytes 1 to 12 and the ciphertext starts at offset 13; doFinal throws
            // if the GCM tag does not verify.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 1, 12));
            return new String(cipher.doFinal(bytes, 13, bytes.length - 13), StandardCharsets.UTF_8);
        }
    }

    synchronized void save(String json) throws Exception {
        synchronized (LOCK) {
            byte[] clear = json.getBytes(StandardCharsets.UTF_8);
            if (clear.length > MAX_STATE) throw new IOException("Хранилище переписки заполнено.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks a fresh one for each save, and it is written
            // right after the version byte.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            FileOutputStream output = file.startWrite();
            try {
                output.write(MAGIC[0]);
                output.write(cipher.getIV());
                output.write(cipher.doFinal(clear));
                // The old file is replaced only here; on any failure failWrite discards the
                // partial write and the previous state stays readable.
                file.finishWrite(output);
            } catch (Exception e) {
                file.failWrite(output);
                throw e;
            }
        }
    }

    synchronized void saveAppState(JSONObject state) throws Exception {
        synchronized (LOCK) {
            // The read and the write happen under the same lock, so no other save can land between
            // them.
            JSONObject old = new JSONObject(load());
            NotificationSettings.preserve(old, state);
            save(state.toString());
        }
    }

    synchronized void changeNotificationSetting(String key, Object value) throws Exception {
        synchronized (LOCK) {
            JSONObject old = new JSONObject(load());
            NotificationSettings.change(old, key, value);
            save(old.toString());
        }
    }
}
