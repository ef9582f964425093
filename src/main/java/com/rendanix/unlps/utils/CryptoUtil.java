/*
 * Encrypts and decrypts strings with a password-based DES cipher, producing and reading Base64
 * text. Each call derives a fresh key from the passphrase with the fixed salt and iteration count,
 * then builds a cipher for that key's algorithm. The cipher is stored in a field that the next
 * call replaces. Text passes through UTF-8 both ways, so decrypt(p, encrypt(p, s)) returns s for
 * the same passphrase.
 */
package com.rendanix.unlps.utils;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoUtil {
	
	Cipher ecipher;

	Cipher dcipher;

	byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };


	/**
	 * The same salt and count go into both the key spec and the cipher parameters; encrypt and
	 * decrypt must use the same pair or decryption fails.
	 */
	int iterationCount = 19;

	public String encrypt(String passPhrase, String plainText) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

		KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

		AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

		// key.getAlgorithm() names the same PBE transformation used to derive the key, so the
		// cipher matches it.
		ecipher = Cipher.getInstance(key.getAlgorithm());

		ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

		byte[] in = plainText.getBytes("UTF-8");

		// doFinal pads the input to DES's eight-byte block, so the output length is a multiple of
		// eight before Base64 encoding.
		byte[] out = ecipher.doFinal(in);

		return new BASE64Encoder().encode(out);
	}

	public String decrypt(String passPhrase, String encodedCipherText) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, IOException {

		KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

		AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

		dcipher = Cipher.getInstance(key.getAlgorithm());

		dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

		byte[] enc = new BASE64Decoder().decodeBuffer(encodedCipherText);

		// A wrong passphrase or altered input usually fails the padding check with
		// BadPaddingException rather than returning garbled text.
		byte[] utf8 = dcipher.doFinal(enc);

		return new String(utf8, "UTF-8");
	}
}
