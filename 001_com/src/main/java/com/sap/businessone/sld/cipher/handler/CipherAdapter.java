package com.sap.businessone.sld.cipher.handler;

/**
 * 
 *
 * Cipher Key-value handler model. <br>
 */
public abstract class CipherAdapter<Plaintext, Ciphertext> {

    /**
     * Constructor for subclasses.
     * 
     */
    protected CipherAdapter() {
        // Don't do anything.
    }

    /**
     * The value of the corresponding key for encryption.
     * 
     * @param plainText
     * @return
     */
    public abstract Ciphertext encrypt(Plaintext plainText) throws Exception;

    /**
     * The value of the corresponding key for decryption.
     * 
     * @param cipherText
     * @return
     */
    public abstract Plaintext decrypt(Ciphertext cipherText) throws Exception;

}
