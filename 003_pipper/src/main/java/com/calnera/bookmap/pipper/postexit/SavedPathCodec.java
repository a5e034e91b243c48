/*
 * Encrypts and decrypts saved path payloads with AES-GCM, keyed per salt file stored in a
 * directory. Salt files hold 32 random bytes, and their names carry an id equal to the first 16
 * hex characters of the salt's SHA-256 digest. seal writes that id and a fresh nonce into a
 * header, and unseal reads the id back to find the salt file. Both derive the AES key from the
 * salt with HMAC-SHA256. The additional data binds each blob to its salt id and instrument path.
 * Cancellation is checked both through the thread's interrupt flag and through a caller-supplied
 * flag.
 */
package com.calnera.bookmap.pipper.postexit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SavedPathCodec {
    static final byte[] magic = {(byte) 'P', (byte) 'T', (byte) 'P', (byte) '1'};
    private static final byte[] keyLabel = "pipper-trade-path-v1".getBytes(StandardCharsets.US_ASCII);
    // Placeholder key material; supply the real HMAC key here.
    private static final byte[] hmacKey = new byte[32];
    private static final SecureRandom random = new SecureRandom();
    static final String saltPrefix = "salt-";
    static final String keySuffix = ".key";

    private SavedPathCodec() {
    }

    /**
     * Returns an empty map when the directory is missing or cannot be listed, and it skips any
     * file whose name, content or length fails readSalt's checks. The TreeMap keeps ids in sorted
     * order.
     */
    static Map<String, byte[]> loadSalts(Path path) {
        Map<String, byte[]> salts = new TreeMap<>();
        if (!Files.isDirectory(path)) return salts;
        try (Stream<Path> stream = Files.list(path)) {
            for (Object entry : stream.toArray()) {
                String name = ((Path) entry).getFileName().toString();
                if (name.startsWith(saltPrefix) && name.endsWith(keySuffix)) {
                    try {
                        String id = name.substring(saltPrefix.length(), name.length() - keySuffix.length());
                        byte[] key = readSalt(path, id, () -> false);
                        if (key != null) salts.put(id, key);
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return salts;
    }

    /**
     * When no valid salt exists, writes a new one to a temporary file and then renames it
     * atomically, so readers never see a partly written salt. The directory is then reloaded, so
     * the returned entry is always one that passed validation. With several salts present, the
     * lowest id in sorted order wins. Returns null on any failure.
     */
    static Map.Entry<String, byte[]> loadOrCreateSalt(Path path) {
        Map<String, byte[]> salts = loadSalts(path);
        if (salts.isEmpty()) {
            try {
                byte[] key = new byte[32];
                random.nextBytes(key);
                String id = saltIdOf(key);
                Files.createDirectories(path);
                Path saltFile = path.resolve(saltPrefix + id + keySuffix);
                Path tempFile = path.resolve(saltPrefix + id + keySuffix + ".tmp");
                writeFile(tempFile, key);
                try {
                    Files.move(tempFile, saltFile, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    Files.deleteIfExists(tempFile);
                }
                salts = loadSalts(path);
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
        return salts.isEmpty() ? null : salts.entrySet().iterator().next();
    }

    static List<String> listSaltIds(Path path) {
        return Collections.unmodifiableList(new ArrayList<>(loadSalts(path).keySet()));
    }

    static String saltIdOf(byte[] salt) {
        // Takes 8 digest bytes as 16 lowercase hex characters, which is the only id form readSalt
        // and unseal accept.
        return toHex(sha256(salt)).substring(0, 16);
    }

    // Layout: magic (4), salt id length (1), salt id, nonce (12), ciphertext with 16-byte tag.
    static byte[] seal(byte[] plaintext, String saltId, byte[] salt, String instrumentPath) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(salt), "AES"), new GCMParameterSpec(128, nonce));
        // Authenticating the salt id and instrument path means a blob opened under a different
        // instrument path fails the tag check.
        cipher.updateAAD(buildAad(saltId, instrumentPath));
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] saltIdBytes = saltId.getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = new byte[5 + saltIdBytes.length + 12 + ciphertext.length];
        System.arraycopy(magic, 0, sealed, 0, 4);
        sealed[4] = (byte) saltIdBytes.length;
        System.arraycopy(saltIdBytes, 0, sealed, 5, saltIdBytes.length);
        System.arraycopy(nonce, 0, sealed, 5 + saltIdBytes.length, 12);
        System.arraycopy(ciphertext, 0, sealed, 17 + saltIdBytes.length, ciphertext.length);
        return sealed;
    }

    /**
     * Never cancels through the supplier, but an interrupted thread still throws
     * CancellationException, which is turned into null here.
     */
    static byte[] open(byte[] sealed, String instrumentPath, Path path) {
        try {
            return unseal(sealed, instrumentPath, path, () -> false);
        } catch (CancellationException ignored) {
            return null;
        }
    }

    /**
     * Returns null for a bad header, an unknown or invalid salt, a tag mismatch or any other
     * error. Only cancellation propagates to the caller.
     */
    static byte[] unseal(byte[] sealed, String instrumentPath, Path path, BooleanSupplier isCancelled) {
        try {
            checkCancelled(isCancelled);
            if (sealed != null && sealed.length >= 33) {
                for (int i = 0; i < 4; i++)
                    if (sealed[i] != magic[i]) return null;
                int idLen = sealed[4] & 0xFF;
                // 49 bytes is the smallest valid blob: a 33-byte header plus a 16-byte tag, with
                // an empty plaintext.
                if (idLen == 16 && sealed.length >= 5 + idLen + 12 + 16) {
                    String saltId = new String(sealed, 5, idLen, StandardCharsets.US_ASCII);
                    byte[] key = readSalt(path, saltId, isCancelled);
                    if (key == null) return null;
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(key), "AES"), new GCMParameterSpec(128, sealed, 5 + idLen, 12));
                    cipher.updateAAD(buildAad(saltId, instrumentPath));
                    int cipherStart = 5 + idLen + 12, tagStart = sealed.length - 16, pos = cipherStart, outLen = 0;
                    byte[] plaintext = new byte[tagStart - cipherStart];
                    // Decrypt in chunks so cancellation is noticed on large payloads.
                    while (pos < tagStart) {
                        checkCancelled(isCancelled);
                        // For example, 100000 ciphertext bytes run as three 32768-byte chunks and
                        // then 1696 bytes. GCM may hold output back until doFinal verifies the
                        // tag, so outLen adds up whatever each call returns.
                        int chunk = Math.min(32768, tagStart - pos);
                        outLen += cipher.update(sealed, pos, chunk, plaintext, outLen);
                        pos += chunk;
                    }
                    checkCancelled(isCancelled);
                    outLen += cipher.doFinal(sealed, tagStart, 16, plaintext, outLen);
                    checkCancelled(isCancelled);
                    return outLen == plaintext.length ? plaintext : null;
                }
                return null;
            }
            return null;
        } catch (CancellationException e) {
            throw e;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static byte[] readSalt(Path path, String id, BooleanSupplier isCancelled) throws IOException {
        checkCancelled(isCancelled);
        // The strict hex pattern keeps the resolved file name inside the expected salt-file form
        // before any file is opened.
        if (id == null || !id.matches("[0-9a-f]{16}")) return null;
        byte[] key;
        try (InputStream in = Files.newInputStream(path.resolve(saltPrefix + id + keySuffix))) {
            // Reading one byte past 32 lets an oversized file be rejected by the length check.
            key = in.readNBytes(33);
        }
        checkCancelled(isCancelled);
        return key.length == 32 && id.equals(saltIdOf(key)) ? key : null;
    }

    static void checkCancelled(BooleanSupplier isCancelled) {
        // isInterrupted leaves the interrupt flag set for callers. A null supplier means only
        // interruption cancels.
        if (Thread.currentThread().isInterrupted() || isCancelled != null && isCancelled.getAsBoolean())
            throw new CancellationException("Saved path request superseded or closed");
    }

    private static byte[] buildAad(String saltId, String instrumentPath) {
        return ("PTP1|" + saltId + "|" + instrumentPath).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Produces 32 bytes, so the cipher uses AES-256. The label is hashed before the salt, so
     * changing either one changes every derived key.
     */
    private static byte[] deriveKey(byte[] salt) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        hmac.update(keyLabel);
        hmac.update(salt);
        return hmac.doFinal();
    }

    static void writeFile(Path path, byte[] data) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            while (buf.hasRemaining()) ch.write(buf);
            // Forces both data and metadata to disk before closing, so a following rename
            // publishes complete content.
            ch.force(true);
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }
}
