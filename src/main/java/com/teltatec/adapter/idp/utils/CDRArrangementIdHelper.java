/*
 * Builds an opaque CDR arrangement ID from a user key and recovers the key from it.
 * generateCDRArrangementId picks a random UUID seed and derives an AES key from the pass-phrase
 * with PBKDF2, using that seed as salt. It then encrypts the user key, Base64-encodes the result
 * and appends '/' plus the seed. getUserKeyFromCDRArrangementId splits at the last '/', derives
 * the same key again and decrypts. Both public methods return null on any exception instead of
 * throwing.
 */
package com.teltatec.adapter.idp.utils;

import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This CDRArrangementIdHelper class helps to generate CDR Arrangement ID from a
 * user key, and to read the user key back from a CDR Arrangement ID.
 * 
 * The generated cdr_arrangement_id is as below.
 * AES_ENCRYPT(user-key, pass-phrase, random generated string)/random generated
 * string.
 * The random generated string is used as the salt when deriving the AES key
 * from the pass-phrase.
 *
 */
public class CDRArrangementIdHelper {
	/**
	 * Shared by encrypt and decrypt, so both use the same transformation; if they differed,
	 * decryption would fail.
	 */
	private static String algorithm = "AES";

	public static String getUserKeyFromCDRArrangementId(String passPhrase, String cdrArrangementId) {

		try {
			// The last '/' is used because Base64 output can itself contain '/', while the UUID
			// seed never does; with no '/' at all, substring(0, -1) throws and null is returned.
			String encryptedValue = cdrArrangementId.substring(0, cdrArrangementId.lastIndexOf('/'));
			String arrangementIdSeed = cdrArrangementId.substring(cdrArrangementId.lastIndexOf('/') + 1,
					cdrArrangementId.length());
			return decrypt(encryptedValue, passPhrase, arrangementIdSeed);
		} catch (Exception e) {
			return null;
		}
	}

	public static String generateCDRArrangementId(String passPhrase, String plainTextToEncrypt) {
		String cdrArrangementID;
		// A fresh seed per call means the same user key yields a different ID each time; the seed
		// travels in clear after the slash.
		String arrangementIdSeed = UUID.randomUUID().toString();
		try {
			cdrArrangementID = encrypt(plainTextToEncrypt, passPhrase, arrangementIdSeed);
		} catch (Exception e) {
			return null;
		}
		cdrArrangementID = cdrArrangementID + "/" + arrangementIdSeed;
		return cdrArrangementID;
	}

	private static String encrypt(String plainText, String keyValue, String salt) throws Exception {
		final Key key = generateKey(keyValue, salt);
		final Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		final byte[] encVal = cipher.doFinal(plainText.getBytes());
		return new String(Base64.getEncoder().encode(encVal));
	}

	private static String decrypt(String encryptedText, String keyValue, String salt) throws Exception {
		final Key key = generateKey(keyValue, salt);
		final Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] decodedValue = Base64.getDecoder().decode(encryptedText);
		final byte[] decValue = cipher.doFinal(decodedValue);
		return new String(decValue);
	}

	private static Key generateKey(String incomingKey, String salt) throws Exception {
		// 65536 PBKDF2 iterations, 256-bit output gives a 32-byte key, i.e. AES-256; the salt is
		// the 36-character UUID text.
		KeySpec spec = new PBEKeySpec(incomingKey.toCharArray(), salt.getBytes(), 65536, 256); // AES-256
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = f.generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	public static void main(String[] args) throws Exception {

		String key = "PASS_PHRASE_PLACEHOLDER";
		String userKey = "fe09e290-635d-310c-a94c-f13231592bca";

		String cdrArrangementId = generateCDRArrangementId(key, userKey);
		System.out.println("cdr_arrangement_id=" + cdrArrangementId);
		String userKeyFromCDRArrangementId = getUserKeyFromCDRArrangementId(key, cdrArrangementId);
		System.out.println("user_key=" + userKeyFromCDRArrangementId);
	}
}
