package system.security;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM3 (GB/T 32905) hashing through Bouncy Castle.
 */
public final class Sm3Utils {
	private Sm3Utils() {
	}

	/** The SM3 digest of the UTF-8 bytes of {@code text}, as 64 lowercase hex digits. */
	public static String encrypt(String text) {
		// A null text throws NullPointerException here.
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		// For SM3 the digest size is 32 bytes, so the hex result is always 64 characters.
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return Hex.toHexString(out);
	}
}
