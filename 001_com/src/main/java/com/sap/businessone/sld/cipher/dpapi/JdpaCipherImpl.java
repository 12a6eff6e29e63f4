/*
 * Adapts DataProtector to CipherAdapter's string-to-string contract. Encryption protects the text
 * with the machine-level store and Base64-encodes the bytes. Decryption decodes and unprotects,
 * and any failure surfaces as CipherException. The protector and codec are static, so every
 * instance shares them.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.cipher.exception.CipherException;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;

public class JdpaCipherImpl extends CipherAdapter<String, String> {

	// 单例
	private static JdpaCipherImpl cipher = null;

	private static DataProtector protector;
	private static Base64 base64;

	/**
	 * 获得一个单例的实例, 存储模式为系统级（非用户级）
	 */
	public static synchronized JdpaCipherImpl getInstance() {
		if (cipher == null) {
			cipher = new JdpaCipherImpl();
		}
		return cipher;
	}

	/**
	 * 构造函数，不使用额外熵，以系统级存储模式保护数据
	 */
	public JdpaCipherImpl() {
		// 使用 machineStore
		protector = new DataProtector(true);
		// Each construction replaces the shared static protector and codec, so the singleton from
		// getInstance uses whatever the latest constructor set.
		base64 = new Base64();
	}

	@Override
	public String encrypt(String plainText) throws CipherException {
		try {
			// 加密并使用 Base64 编码的字符
			byte[] data = protector.protect(plainText);
			// Base64 output is plain ASCII text, which decrypt turns back into bytes before
			// decoding.
			return new String(base64.encode(data)); 
		} catch (Exception e) {
			throw new CipherException("Encryption exception:", e);
		}
	}

	/**
	 * 生成一个密钥
	 */
	public String GenerateKey() {
	    return protector.GenerateKey();
	}
	
	@Override
	public String decrypt(String encryptedString) throws CipherException {
		try {
		    // 先做 Base64 解码，然后再解密字符
		    byte[] data = base64.decode(encryptedString.getBytes());
		    return protector.unprotect(data);
		} catch (Exception e) {
			throw new CipherException("Declassified exception:", e);
		}
	}

	public static void main(String[] args) throws CipherException {
		JdpaCipherImpl ep = JdpaCipherImpl.getInstance();

		String unencodeStr = "1233456";

		String encode = ep.encrypt(unencodeStr);
		System.out.println("encode:" + encode);
		String decode = ep.decrypt(encode);
		System.out.println(decode);
	}

}
