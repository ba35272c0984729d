package app.crypto;

import java.util.Arrays;

/**
 * Key and IV from CryptoUtils.deriveKeys; both null for an empty stream.
 */
public class MessageAesKey {

	public byte[] aesKey;
	public byte[] aesIv;

	@Override
	public String toString() {
		return "MessageAESKey{" +
				"aesKey=" + Arrays.toString(aesKey) +
				", aesIv=" + Arrays.toString(aesIv) +
				'}';
	}
}
