/*
 * Hashes a string with SHA-256 and returns the digest as 64 uppercase hex characters, or an empty
 * string if the algorithm is unavailable.
 */
package edu.solnorex.constellation.infrastructure;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingUtils {

	public static String sha256HashToHex(String value){
		String hashedValue = "";
		try  {
		    MessageDigest md = MessageDigest.getInstance("SHA-256");
		    // The string is encoded with the platform default charset, so the same text can hash
		    // differently under another default.
		    md.update(value.getBytes());
		    hashedValue = bytesToHex(md.digest());
		    hashedValue = hashedValue.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
		
		return hashedValue;
	}
	
	private static String bytesToHex(byte[] data){
		StringBuffer stringBuffer = new StringBuffer(data.length*2);
	    for (int i = 0; i < data.length; i++) {
	        // Masking with 0xFF stops sign extension, so byte -1 gives "ff" and not "ffffffff".
	        // Byte 10 gives "a", which is padded to "0a" so every byte takes two characters.
	        String byteString = Integer.toHexString(0xFF & data[i]);
	        if (byteString.length() < 2){
	        	stringBuffer.append(0);
	        }
	        stringBuffer.append(byteString);
	    }
	    
	    return stringBuffer.toString();
	}
}
