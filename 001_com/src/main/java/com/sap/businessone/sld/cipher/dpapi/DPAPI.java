/*
 * Declares static native methods in the jdpapi-1.0 library; constructing an instance loads that
 * library through LoadLibrary.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.businessone.base.LoadLibrary;

/**
 * Native bindings for encrypting and decrypting data using Windows Data
 * Protection API. <br>
 */
public class DPAPI extends LoadLibrary {

	private static final String DPAPI_DLL = "jdpapi-1.0";

	public DPAPI() {
		super (new String[] { DPAPI_DLL });
	}

	static native byte[] CryptProtectData(String data, byte[] entropy,
			boolean bMachineStore);

	static native String CryptUnprotectData(byte[] data, byte[] entropy);

	static native String GenerateKey();

	public static void main(String[] args) {
		// The instance is built first because the native methods cannot link until its constructor
		// has loaded the library.
		new DPAPI();
		String s = DPAPI.GenerateKey();
		System.out.println(s);

		int res = 0;
		String temp = "c5162321";
		System.out.println(DPAPI.CryptProtectData("test", null, false));
	}
}
