package com.teltatec.cdr.data.in.utils.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

/**
 * Builds the KeyStore for mutual TLS: the key entry of a PKCS12 file, and each CA certificate of
 * the PEM files as a trusted entry.
 */
public class KeyStoreCreator {

    public static KeyStore getKeyStore(String password, String keystoreFile, String[] caPemFiles, String type)
            throws GeneralSecurityException, IOException {
        char[] passwordChars = password.toCharArray();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            pkcs12.load(in, passwordChars);
        }

        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(null, passwordChars);
        for (String alias : Collections.list(pkcs12.aliases())) {
            if (pkcs12.isKeyEntry(alias)) {
                keyStore.setKeyEntry(alias, pkcs12.getKey(alias, passwordChars), passwordChars, pkcs12.getCertificateChain(alias));
            }
        }

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        for (String caPemFile : caPemFiles) {
            try (InputStream in = new FileInputStream(caPemFile)) {
                int count = 0;
                for (Certificate certificate : certificateFactory.generateCertificates(in)) {
                    keyStore.setCertificateEntry(caPemFile + "-" + count++, certificate);
                }
            }
        }
        return keyStore;
    }
}
