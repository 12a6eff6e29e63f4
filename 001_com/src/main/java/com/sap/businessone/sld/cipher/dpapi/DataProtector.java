/*
 * Turns strings into protected bytes and back through one of two back ends picked from os.name. On
 * Windows it calls the native DPAPI methods with the stored entropy and machine-store flag.
 * Elsewhere it uses a LinuxCipher AES key, which ignores both settings. The native bindings are
 * shared by all instances and loaded once when the class initialises.
 */
package com.sap.businessone.sld.cipher.dpapi;

/**
 * Encrypt data using DPAPI CryptProtectData. <br>
 */
public class DataProtector {

	private final byte[] entropy;
	private final boolean localMachine;
	private final boolean isWindows;

	/**
	 * Built only on Windows, so the library is looked for nowhere else; a load failure here fails
	 * class initialisation.
	 */
	private static DPAPI dpapi = isWindows() ? new DPAPI() : null;
	
	private LinuxCipher linuxCipher = null;

	public DataProtector(byte[] entropy, boolean localMachine) {
		this.entropy = entropy;
		this.localMachine = localMachine;
		this.isWindows = isWindows();

		if (!this.isWindows) {
			// A failed LinuxCipher, for example an unreadable machine-id file, leaves linuxCipher
			// null, and protect and unprotect then throw IllegalStateException.
			try {
				linuxCipher = new LinuxCipher();
			} catch (Exception e) {
			}
		}
	}

	public DataProtector(byte[] entropy) {
		this(entropy, false);
	}

	public DataProtector(boolean localMachine) {
		this(null, localMachine);
	}

	public DataProtector() {
		this(false);
	}

	public byte[] protect(String input) {
		if (this.isWindows) {
			return dpapi.CryptProtectData(input, entropy, localMachine);
		}
		
		if (linuxCipher == null) {
			throw new IllegalStateException("Linux cipher is not available");
		}
		try {
			return linuxCipher.encrypt(input);
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}
	
	public String unprotect(byte[] input) {
		if (this.isWindows) {
			return dpapi.CryptUnprotectData(input, entropy);
		}
		
		if (linuxCipher == null) {
			throw new IllegalStateException("Linux cipher is not available");
		}
		try {
			return linuxCipher.decrypt(input);
		} catch (Exception e) {
			throw new IllegalStateException("Decryption failed", e);
		}
	}
	
	public String GenerateKey() {
		if (this.isWindows) {
			return dpapi.GenerateKey();
		}
		
		// Off Windows no key is generated and callers get an empty string.
		return "";
	}

	private static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase()
				.indexOf("windows") > -1;
	}
}
