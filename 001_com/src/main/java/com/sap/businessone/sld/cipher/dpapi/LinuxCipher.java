/*
 * Encrypts and decrypts strings with an AES key derived from the host's machine id. The
 * constructor reads the first line of the dbus machine-id file, stretches it through SLDDeriveKey,
 * then cuts a 128-bit key with SBODeriveKey. The same machine id therefore yields the same key on
 * every run, and data encrypted here needs that id to decrypt. One Cipher object is re-initialised
 * on each call.
 */
package com.sap.businessone.sld.cipher.dpapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LinuxCipher {
	public class LinuxCipherException extends Exception {

		private static final long serialVersionUID = -2464079070563998719L;
		public LinuxCipherException (String message, Throwable cause) {
			super (message, cause);
		}
	}
	private byte[] hwKey = null;
	private static final String AES = "AES";
	private static final String MD5 = "MD5";
	private static final String SHA1 = "SHA-1";
	private Key cipherKey;
	private Cipher cipher;

	public LinuxCipher() throws LinuxCipherException {
		try {
			String seed = readSeed();
			hwKey = SBODeriveKey(SLDDeriveKey(seed.getBytes()),
					getKeyLength());
			
			cipherKey = new SecretKeySpec(hwKey, AES);
			// Giving only the algorithm name leaves mode and padding to the provider's default,
			// which encrypt and decrypt both rely on.
			cipher = Cipher.getInstance(AES);
		} catch (Exception e) {
			throw new LinuxCipherException (e.getMessage(), e);
		}
	}

	public byte[] encrypt(String input) throws LinuxCipherException {
		byte[] data = null;
		try {
			// Re-initialising on each call switches the one Cipher between encrypt and decrypt
			// mode.
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
			data = cipher.doFinal(input.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new LinuxCipherException (e.getMessage(), e);
		}
		return data;
	}

	public String decrypt(byte[] input) throws LinuxCipherException {
		try {
			cipher.init(Cipher.DECRYPT_MODE, cipherKey);
			byte[] data = cipher.doFinal(input);
			
			return new String(data, "UTF-8");
		} catch (Exception e) {
			throw new LinuxCipherException (e.getMessage(), e);
		}
	}

	// use for SLD
	private static byte[] SLDDeriveKey(byte[] plainData)
			throws NoSuchAlgorithmException {
		// The MD5 of the seed (16 bytes) is XORed into the first 16 bytes of two 64-byte blocks of
		// fixed pad bytes. SHA-1 of each block gives 20 bytes, and the two digests are interleaved
		// byte by byte (step1[0], step2[0], step1[1], ...) into a 40-byte result.
		ByteBuffer buffer = ByteBuffer.allocate(2 * 64);
		MessageDigest digest = MessageDigest.getInstance(MD5);

		byte[] hashedVal = digest.digest(plainData);

		byte[] step1 = new byte[64];
		byte[] step2 = new byte[64];

		for (int i = 0; i < 64; i++) {
			step1[i] = (byte) 0x5C;
			step2[i] = (byte) 0x36;

			if (i < hashedVal.length) {
				step1[i] = (byte) (step1[i] ^ hashedVal[i]);
				step2[i] = (byte) (step2[i] ^ hashedVal[i]);
			}
		}

		digest = MessageDigest.getInstance(SHA1);

		step1 = digest.digest(step1);
		step2 = digest.digest(step2);

		for (int i = 0; i < step1.length; i++) {
			buffer.put(step1[i]);
			buffer.put(step2[i]);
		}
		// Rewinding is needed because after 40 puts the position is 40, and get would otherwise
		// copy unwritten zero bytes.
		buffer.position(0);
		byte[] key = new byte[step1.length * 2];
		buffer.get(key);

		return key;

	}

	private static byte[] SBODeriveKey(byte[] plainData, int keyBitLength)
			throws NoSuchAlgorithmException {
		ByteBuffer buffer = ByteBuffer.allocate(2 * 64);
		MessageDigest digest = MessageDigest.getInstance(MD5);

		byte[] hashedVal = digest.digest(plainData);

		// Rounds bits up to whole bytes: 128 gives (128 + 7) / 8 = 16.
		int byteLen = (keyBitLength + 7) / 8;

		byte[] step1 = new byte[64];
		byte[] step2 = new byte[64];

		for (int i = 0; i < 64; i++) {
			step1[i] = (byte) 0x36;
			step2[i] = (byte) 0x5C;

			if (i < hashedVal.length) {
				step1[i] = (byte) (step1[i] ^ hashedVal[i]);
				step2[i] = (byte) (step2[i] ^ hashedVal[i]);
			}
		}

		// digest is still MD5 here, so each call yields 16 bytes; with a 16-byte key only the
		// first digest, of step1, reaches the key.
		buffer.put(digest.digest(step1));
		buffer.put(digest.digest(step2));
		byte[] key = new byte[byteLen];
		buffer.position(0);
		buffer.get(key);

		return key;
	}

	private String readSeed() throws IOException {
		String content = "";
		File file = new File("/var/lib/dbus/machine-id");
		BufferedReader input = new BufferedReader(new FileReader(file));
		// readLine returns null on an empty file, and the constructor's seed.getBytes then throws,
		// which surfaces as LinuxCipherException.
		content = input.readLine();
		input.close();
		return content;
	}

	private static int getKeyLength() {
		return 128;
	}

	static void main(String[] args) {
		
	}
}
