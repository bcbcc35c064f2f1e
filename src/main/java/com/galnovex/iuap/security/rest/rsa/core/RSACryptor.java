/*
 * Holds one RSA key rebuilt from encoded bytes and generates new RSA key pairs as Base64 strings.
 * The constructor obtains an RSA KeyFactory and then decodes the bytes as a private or public key,
 * wrapping JCA failures in UAPSecurityException. The factory and the decoded key are exposed
 * through protected getters.
 */
package com.galnovex.iuap.security.rest.rsa.core;

import com.galnovex.iuap.security.rest.exception.UAPSecurityException;
import com.galnovex.iuap.utils.PropertyUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA密钥计算类
 *  
 */
public class RSACryptor {
	
	private static final Logger logger = LoggerFactory
			.getLogger(RSACryptor.class);
	
	public static final int KEY_LEN = 1024;
	
    public static enum KeyType{
		PRIVATE, PUBLIC 
	}
    
    private KeyFactory keyFactory;
    
    private Key key;
    
	public RSACryptor(KeyType keyType, byte[] key) throws UAPSecurityException {
		try {
			this.keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new UAPSecurityException(e.getMessage(), e);
		}
		initializeKey(keyType, key);
	}
	
	private void initializeKey(KeyType keyType, byte[] keyBytes)
			throws UAPSecurityException {
		try {
			switch (keyType) {
			// Private key bytes must be PKCS#8 encoded and public key bytes X.509
			// SubjectPublicKeyInfo encoded, the formats getEncoded produces in generateKey.
			case PRIVATE:
				PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
						keyBytes);
				key = getKeyFactory().generatePrivate(pkcs8EncodedKeySpec);
				break;
			case PUBLIC:
				X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
						keyBytes);
				key = getKeyFactory().generatePublic(x509EncodedKeySpec);
				break;
			default:
				throw new IllegalArgumentException("Invalid RSAKeyType!");
			}
		} catch (InvalidKeySpecException e) {
			throw new UAPSecurityException(e.getMessage(), e);
		}
	}
	
	/**
	 * 生成密钥
	 */
	public static RSAKeyPair generateKey() throws UAPSecurityException{
		KeyPairGenerator keyPairGenerator = null;
		try {
			keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new UAPSecurityException(e.getMessage(), e);
		}
		// 密钥长度
		int keyLen = 0;
		try {
			// Any failure reading or parsing the configured length, such as a missing or
			// non-numeric value, falls back to KEY_LEN.
			keyLen = Integer.parseInt(PropertyUtil
					.getPropertyByKey("UAP.DigitalSignatureKeyLength"));
		} catch (Exception e) {
			keyLen = KEY_LEN;
			logger.warn("获取秘钥长度配置参数失败,使用默认参数1024");
		}
		// A length the provider rejects makes initialize throw, and that exception is not wrapped.
		keyPairGenerator.initialize(keyLen);  
		
		KeyPair keyPair = keyPairGenerator.generateKeyPair();  
		
		// Keys are returned as Base64 text of their encoded forms, public first and then private
		// in the RSAKeyPair constructor; decoding them gives bytes that this class's constructor
		// accepts.
		String pubKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
		String privKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
		return new RSAKeyPair(pubKey, privKey);
	}


	/**
	 * @return the keyFactory
	 */
	protected KeyFactory getKeyFactory() {
		return keyFactory;
	}

	/**
	 * @return the key
	 */
	protected Key getKey() {
		return key;
	}

}
