package app.crypto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import serialization.BinaryReader;

import app.util.AppLog;

public class CryptoUtils {

	public static byte[] decryptAes(byte[] enc, byte[] aesIv, byte[] aesKey) throws Exception {
		final SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
		// With NoPadding, enc must be a whole number of 16-byte blocks or doFinal throws, and any
		// padding bytes stay in the result.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");// NOT PKCS5Padding
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(aesIv));
		return cipher.doFinal(enc);
	}

	private static final char[] hexDigits="0123456789ABCDEF".toCharArray();

	/**
	 * Null gives an empty string. Each byte becomes two uppercase digits, e.g. (byte)0xA5 gives
	 * "A5".
	 */
	public static String toHex(byte[] data){
		if(data==null){
			return "";
		}

		char[] result=new char[data.length*2];

		for(int i=0; i<data.length; i++){
			// The mask keeps negative bytes in 0..255 so both table lookups stay in range.
			int dataIndex=data[i]&0xFF;
			int stringIndex=i*2;
			result[stringIndex]=hexDigits[dataIndex >>> 4];
			result[stringIndex+1]=hexDigits[dataIndex & 0x0F];
		}

		return new String(result);
	}

	/**
	 * Little-endian: byteArray[0] is the lowest byte. Needs at least 8 bytes. Byte 7 is unmasked
	 * because its sign fills the top bits anyway.
	 */
	public static long bytesToLong(byte[] byteArray) {
		return   ((long)byteArray[7]<<56) +
				((long)(byteArray[6] & 0xff) << 48) +
				((long)(byteArray[5] & 0xff) << 40) +
				((long)(byteArray[4] & 0xff) << 32) +
				((long)(byteArray[3] & 0xff) << 24) +
				((long)(byteArray[2] & 0xff) << 16) +
				((long)(byteArray[1] & 0xff) <<  8) +
				((long)(byteArray[0] & 0xff));
	}

	public static byte[] sha1Buffer(ByteBuffer buffer, int start, int end) {
		// The digest consumes the buffer, so position and limit are saved here and restored in
		// finally, even when hashing fails.
		int preInitPos = buffer.position();
		int preInitLimit = buffer.limit();
		try {
			MessageDigest dig = MessageDigest.getInstance("SHA-1");
			((Buffer) buffer).position(start);
			((Buffer) buffer).limit(end);
			dig.update(buffer);
			return dig.digest();
		} catch (NoSuchAlgorithmException e) {
			AppLog.logException(e);
			return null;
		} finally {
			((Buffer) buffer).limit(preInitLimit);
			((Buffer) buffer).position(preInitPos);
		}
	}

	public static byte[] sha1(byte[] data){
		// A null data throws NullPointerException.
		return sha1Range(data, 0, data.length);
	}

	public static byte[] sha1Range(byte[] data, int startInter, int length) {
		try {
			MessageDigest dig = MessageDigest.getInstance("SHA-1");
			dig.update(data, startInter, length);
			return dig.digest();
		} catch (NoSuchAlgorithmException e) {
			AppLog.logException(e);
			return null;
		}
	}

	public static byte[] sha256Range(byte[] data, int startInter, int length) {
		try {
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			dig.update(data, startInter, length);
			return dig.digest();
		} catch (NoSuchAlgorithmException e) {
			AppLog.logException(e);
			return null;
		}
	}

	public static byte[] fromHex(String hex){
		if(hex == null){
			return null;
		}
		int len = hex.length();
		// Two characters per byte, so hex must have even length, e.g. "0aFF" gives {0x0A,
		// (byte)0xFF}.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}
		return data;

	}

	// Hashes four slices of the key stream, each mixed with the key material,
	// and picks parts of the hashes to build the AES key and IV.
	public static MessageAesKey deriveKeys(byte[] derivedKeyStream, byte[] keyMiniV, boolean isLegacy) {
		MessageAesKey keys = new MessageAesKey();
		// An empty stream yields a key object with both fields null, not an exception.
		if (derivedKeyStream == null || derivedKeyStream.length == 0) {
			keys.aesIv = null;
			keys.aesKey = null;
			return keys;
		}
		// Legacy streams skip 8 leading bytes. The stream must hold at least 128 + shiftHkdf
		// bytes.
		int shiftHkdf = isLegacy ? 8 : 0;
		BinaryReader firstBuffer = new BinaryReader();

		firstBuffer.append(keyMiniV);
		firstBuffer.appendRange(derivedKeyStream, shiftHkdf, 32);
		byte[] firstHash = firstBuffer.toByteArray();
		firstHash = CryptoUtils.sha1(firstHash);
		firstBuffer.release();

		BinaryReader secondBuffer = new BinaryReader();
		secondBuffer.appendRange(derivedKeyStream, 32  + shiftHkdf, 16);
		secondBuffer.append(keyMiniV);
		secondBuffer.appendRange(derivedKeyStream, 48  + shiftHkdf, 16);
		byte[] secondHash = secondBuffer.toByteArray();
		secondHash = CryptoUtils.sha1(secondHash);
		secondBuffer.release();

		BinaryReader thirdBuffer = new BinaryReader();
		thirdBuffer.appendRange(derivedKeyStream, 64  + shiftHkdf, 32);
		thirdBuffer.append(keyMiniV);
		byte[] thirdHash = thirdBuffer.toByteArray();
		thirdHash = CryptoUtils.sha1(thirdHash);
		thirdBuffer.release();

		BinaryReader fourthBuffer = new BinaryReader();
		fourthBuffer.append(keyMiniV);
		fourthBuffer.appendRange(derivedKeyStream, 96 + shiftHkdf, 32);
		byte[] fourthHash = fourthBuffer.toByteArray();
		fourthHash = CryptoUtils.sha1(fourthHash);
		fourthBuffer.release();

		// 32-byte key: hash1[0..8), hash2[8..20), hash3[4..16). Each SHA-1 hash is 20 bytes, so
		// every range fits.
		BinaryReader aesKey = new BinaryReader();
		aesKey.appendRange(firstHash, 0, 8);
		aesKey.appendRange(secondHash, 8, 12);
		aesKey.appendRange(thirdHash, 4, 12);
		keys.aesKey = aesKey.toByteArray();

		// 16-byte IV: hash1[8..14), hash2[0..4), hash3[16..18), hash4[0..4).
		BinaryReader aesIv = new BinaryReader();
		aesIv.appendRange(firstHash, 8, 6);
		aesIv.appendRange(secondHash, 0, 4);
		aesIv.appendRange(thirdHash, 16, 2);
		aesIv.appendRange(fourthHash, 0, 4);
		keys.aesIv = aesIv.toByteArray();

		aesKey.release();
		aesIv.release();
		return keys;
	}

}
