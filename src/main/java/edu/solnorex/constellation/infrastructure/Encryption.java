/*
 * Serialises authorization credentials to JSON with Jackson, encrypts the bytes with RSA using
 * PKCS#1 v1.5 padding and the public key from Config, and returns the ciphertext Base64-encoded.
 * Every failure is printed and becomes an empty string or a null result instead of an exception.
 */
package edu.solnorex.constellation.infrastructure;

import android.util.Base64;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.AuthorizationCredentials;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.codehaus.jackson.map.ObjectMapper;

public class Encryption {
	
	protected Config config;
	
	@Inject
	public Encryption(Config config){
		this.config = config;
	}
	
	public String encryptAuthorizationCredentials(AuthorizationCredentials authorizationCredential){
		ObjectMapper mapper = new ObjectMapper();
		String authorizationCredentialsString;
		try {
			authorizationCredentialsString = mapper.writeValueAsString(authorizationCredential);
			// The JSON is encrypted as a single RSA block, so it must be no longer than the key
			// size in bytes minus the 11 bytes PKCS#1 padding takes. The bytes come from the
			// platform default charset.
			return Base64.encodeToString(encrypt(authorizationCredentialsString.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public byte[] encrypt(byte[] bytes) {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private RSAPublicKey getPublicKey() {
		// The configured key must be Base64 text of an X.509 SubjectPublicKeyInfo encoding.
		byte[] keyBytes = Base64.decode(config.getPublicKey(), Base64.DEFAULT);
		X509EncodedKeySpec specs = new X509EncodedKeySpec(keyBytes);

		RSAPublicKey publicKey = null;
		try {
			// If parsing fails, null is returned; cipher.init then throws inside encrypt, so
			// encrypt returns null.
			publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(specs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return publicKey;
	}
}
