package org.apache.coyote.http11;

import com.sap.businessone.sld.cipher.dpapi.JdpaCipherImpl;
import com.sap.businessone.sld.cipher.exception.CipherException;

public class SLDHttp11Protocol extends Http11NioProtocol {

	@Override
	public String getKeystorePass() {
		
		return super.getKeystorePass();
	}
	
	/**
	 * The configured keystore password arrives encrypted and is decrypted before it reaches the
	 * connector. If decryption throws, an IllegalArgumentException carrying the cause is thrown and
	 * super.setKeystorePass is not called.
	 */
	@Override
	public void setKeystorePass(String keystorePass) {
		String passwordStr;
		
		try {
			passwordStr =  JdpaCipherImpl.getInstance().decrypt(keystorePass);
			super.setKeystorePass(passwordStr);
		} catch (CipherException e) {
			throw new IllegalArgumentException("Keystore password could not be decrypted", e);
		}
		
		
	}


}
