// Stand-in for the ITOM framework's ITOMSecurityUtil (module keys, encryption), written from its callers.
package com.adventnet.me.itom.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and encryption. Module keys and external keys live in the home's
 * conf/itom_keys.properties (module.&lt;name&gt;, external.&lt;product&gt;.&lt;name&gt;); a module key
 * missing there is generated and stored. Values are AES-GCM encrypted with the SHA-256 of the
 * key text and written as Base64 of IV followed by cipher text.
 */
public class ITOMSecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(ITOMSecurityUtil.class.getName());
    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();

    private ITOMSecurityUtil() {
    }

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The key of a module, generated and stored on first use. */
    public synchronized String getModuleSpecificEARKey(String module) throws IOException {
        Properties store = loadStore();
        String key = store.getProperty("module." + module);
        if (key == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            key = Base64.getEncoder().encodeToString(bytes);
            store.setProperty("module." + module, key);
            saveStore(store);
        }
        return key;
    }

    public String encryptWithKey(String key, String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret(key), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /** The plain text, or null when the text does not decrypt with the key. */
    public String decryptWithKey(String key, String cipherText) {
        try {
            byte[] all = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secret(key), new GCMParameterSpec(128, all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "ITOMSecurityUtil.decryptWithKey() :: cannot decrypt", e);
            return null;
        }
    }

    /** Decrypts with the module's key. */
    public String decrypt(String module, String cipherText) throws Exception {
        return decryptWithKey(getModuleSpecificEARKey(module), cipherText);
    }

    /** Removes an external key of a product from the store, if present. */
    public synchronized void deleteExternalKeyInPPM(String product, String keyName) {
        try {
            Properties store = loadStore();
            if (store.remove("external." + product + "." + keyName) != null) {
                saveStore(store);
                LOGGER.log(Level.INFO, "ITOMSecurityUtil.deleteExternalKeyInPPM() :: removed {0}.{1}", new Object[]{product, keyName});
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "ITOMSecurityUtil.deleteExternalKeyInPPM() :: cannot update the key store", e);
        }
    }

    private static SecretKeySpec secret(String key) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static File storeFile() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return new File(home, "conf" + File.separator + "itom_keys.properties");
    }

    private static Properties loadStore() throws IOException {
        Properties props = new Properties();
        File file = storeFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void saveStore(Properties props) throws IOException {
        File file = storeFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "module and external keys");
        }
    }
}
