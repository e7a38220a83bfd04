/*
 * Decodes a byte stream as text and chooses the charset on the first read. init reads up to four
 * bytes and matches them against byte order marks. It pushes back every byte that is not part of a
 * mark and wraps the pushback stream in an InputStreamReader, which all later reads go through.
 */
package system.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text whose encoding is given by a byte order mark (UTF-8, UTF-16 or UTF-32; the mark is
 * skipped), or, without a mark, by the default encoding (UTF-8 when that is null).
 */
public class UnicodeReader extends Reader {
	private final PushbackInputStream in;
	private final String defaultEncoding;
	private InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) {
		// The pushback room of four bytes equals the most init can read and then unread.
		this.in = new PushbackInputStream(in, 4);
		this.defaultEncoding = defaultEncoding;
	}

	private void init() throws IOException {
		if (reader != null)
			return;
		byte[] bom = new byte[4];
		int n = 0;
		while (n < 4) {
			int r = in.read(bom, n, 4 - n);
			if (r < 0)
				break;
			n += r;
		}
		String encoding;
		int skip;
		int b0 = bom[0] & 0xFF, b1 = bom[1] & 0xFF, b2 = bom[2] & 0xFF, b3 = bom[3] & 0xFF;
		// The UTF-32LE test comes before the UTF-16LE test because both marks begin FF FE.
		if (n >= 4 && b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
			encoding = "UTF-32BE";
			skip = 4;
		} else if (n >= 4 && b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
			encoding = "UTF-32LE";
			skip = 4;
		} else if (n >= 3 && b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			encoding = "UTF-8";
			skip = 3;
		} else if (n >= 2 && b0 == 0xFE && b1 == 0xFF) {
			encoding = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && b0 == 0xFF && b1 == 0xFE) {
			encoding = "UTF-16LE";
			skip = 2;
		} else {
			encoding = defaultEncoding == null ? "UTF-8" : defaultEncoding;
			skip = 0;
		}
		// Bytes EF BB BF 41 give n=4 and skip=3, so only 41 is pushed back for the reader to
		// decode.
		if (n > skip)
			in.unread(bom, skip, n - skip);
		reader = new InputStreamReader(in, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		init();
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (reader != null)
			reader.close();
		else
			in.close();
	}
}
