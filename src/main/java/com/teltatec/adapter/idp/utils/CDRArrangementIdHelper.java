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
	private static String algorithm = "AES";

	public static String getUserKeyFromCDRArrangementId(String passPhrase, String cdrArrangementId) {

		try {
			String encryptedValue = cdrArrangementId.substring(0, cdrArrangementId.lastIndexOf('/'));
			String arrangementIdSeed = cdrArrangementId.substring(cdrArrangementId.lastIndexOf('/') + 1,
					cdrArrangementId.length());
			String decryptedValue = decrypt(encryptedValue, passPhrase, arrangementIdSeed);
			return decryptedValue;
		} catch (Exception e) {
			return null;
		}
	}

	public static String generateCDRArrangementId(String passPhrase, String plainTextToEncrypt) {
		String cdrArrangementID;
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
		final Cipher chiper = Cipher.getInstance(algorithm);
		chiper.init(Cipher.ENCRYPT_MODE, key);
		final byte[] encVal = chiper.doFinal(plainText.getBytes());
		final String encryptedValue = new String(Base64.getEncoder().encode(encVal));
		return encryptedValue;
	}

	private static String decrypt(String encryptedText, String keyValue, String salt) throws Exception {
		final Key key = generateKey(keyValue, salt);
		final Cipher chiper = Cipher.getInstance(algorithm);
		chiper.init(Cipher.DECRYPT_MODE, key);
		final byte[] decordedValue = Base64.getDecoder().decode(encryptedText);
		final byte[] decValue = chiper.doFinal(decordedValue);
		final String decryptedValue = new String(decValue);
		return decryptedValue;
	}

	private static Key generateKey(String incomingKey, String salt) throws Exception {
		KeySpec spec = new PBEKeySpec(incomingKey.toCharArray(), salt.getBytes(), 65536, 256); // AES-256
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = f.generateSecret(spec).getEncoded();
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		return keySpec;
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
