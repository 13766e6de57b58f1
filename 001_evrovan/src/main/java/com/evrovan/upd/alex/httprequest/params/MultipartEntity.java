package com.evrovan.upd.alex.httprequest.params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data body of text and file parts, in the order they were added. The body is built
 * from the parts each time it is read or written, so the entity is repeatable: it can be logged and
 * then sent, or sent again on a retry. Files are read when the body is written.
 */
public class MultipartEntity implements HttpEntity {

	private static final String CHARSET = "UTF-8";
	private static final String CRLF = "\r\n";
	private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	private final String boundary;
	private final List<Part> parts = new ArrayList<Part>();

	public MultipartEntity() {
		StringBuilder sb = new StringBuilder();
		Random rand = new Random();
		for (int i = 0; i < 30; i++) {
			sb.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
		}
		boundary = sb.toString();
	}

	/**
	 * A text part, sent as UTF-8 text/plain. A null value is sent as an empty part.
	 */
	public void addPart(String key, String value) {
		parts.add(new Part(key, value, null));
	}

	/**
	 * A file part, sent as application/octet-stream under the file's own name. The closing boundary is
	 * written once after all parts whatever isLast says, so parts added later still go before it.
	 */
	public void addPart(String name, File file, boolean isLast) {
		parts.add(new Part(name, null, file));
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	/**
	 * The exact byte count, or -1 when a file can't be read.
	 */
	@Override
	public long getContentLength() {
		try {
			long len = 0;
			for (Part part : parts) {
				len += part.getHeader().length;
				if (part.file != null) {
					if (!part.file.isFile()) {
						return -1;
					}
					len += part.file.length();
				} else {
					len += part.getText().length;
				}
				len += CRLF.length();
			}
			len += getClosing().length;
			return len;
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		for (Part part : parts) {
			outstream.write(part.getHeader());
			if (part.file != null) {
				InputStream in = new FileInputStream(part.file);
				try {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						outstream.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
			} else {
				outstream.write(part.getText());
			}
			outstream.write(CRLF.getBytes(CHARSET));
		}
		outstream.write(getClosing());
		outstream.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void consumeContent() throws IOException {
		// nothing is held open between writes
	}

	private byte[] getClosing() throws UnsupportedEncodingException {
		return ("--" + boundary + "--" + CRLF).getBytes(CHARSET);
	}

	private class Part {
		private final String name;
		private final String value;
		private final File file;

		Part(String name, String value, File file) {
			this.name = name;
			this.value = value;
			this.file = file;
		}

		byte[] getHeader() throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(boundary).append(CRLF);
			sb.append("Content-Disposition: form-data; name=\"").append(escape(name)).append("\"");
			if (file != null) {
				sb.append("; filename=\"").append(escape(file.getName())).append("\"").append(CRLF);
				sb.append("Content-Type: application/octet-stream").append(CRLF);
				sb.append("Content-Transfer-Encoding: binary").append(CRLF);
			} else {
				sb.append(CRLF);
				sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(CRLF);
				sb.append("Content-Transfer-Encoding: 8bit").append(CRLF);
			}
			sb.append(CRLF);
			return sb.toString().getBytes(CHARSET);
		}

		byte[] getText() throws UnsupportedEncodingException {
			return (value == null ? "" : value).getBytes(CHARSET);
		}

		private String escape(String s) {
			return s == null ? "" : s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
		}
	}
}
