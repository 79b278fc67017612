/*
 * Sends a successful response through a decoder when the server flags it as compressed, or
 * straight to the wrapped callback otherwise; either way it is handed on through
 * CookedResponseDelegate. The decoder parses the JSON body twice. The first pass finds each
 * level-3 member keyed "base64_gzipped_data", base64-decodes its string value, and sums the exact
 * output size. The second pass copies the body into one array of that size, renaming each such key
 * to "data" and putting the gunzipped bytes where the quoted base64 string was. Any error in
 * either pass becomes a "Can't parse JSON" message to the callback.
 */
package unnamed;

import android.util.SparseArray;

import java.io.IOException;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;

public class CompressionResponseHandler implements ResponseCallback {
	private ResponseCallback delegate;

	public CompressionResponseHandler(ResponseCallback delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
		// The compression header name is matched case-insensitively, and its trimmed value must
		// equal true exactly; a null header array counts as uncompressed.
		boolean responseIsCompressed = false;
		if (headers != null) {
			for (HttpHeader header : headers) {
				if ("X-Sakasho-Compression".equalsIgnoreCase(header.name) && "true".equals(header.value.trim())) {
					responseIsCompressed = true;
					break;
				}
			}
		}

		ResponseCallback callback;
		if (responseIsCompressed) {
			callback = new GzippedJsonDecoder(delegate);
		}
		else {
			callback = delegate;
		}
		new CookedResponseDelegate(callback).onSuccess(statusCode, headers, body);
	}

	@Override
	public final void onFailure(int statusCode, String error, byte[] body) {
		new CookedResponseDelegate(delegate).onFailure(statusCode, error, body);
	}

	@Override
	public final int getUserId() {
		return delegate.getUserId();
	}

	/**
	 * Decoding runs in the worker-thread hook supplied by MainThreadCallback, and the result goes
	 * out through its mainThreadCallback field.
	 */
	public static final class GzippedJsonDecoder extends MainThreadCallback {
		// 例: {"base64_gzipped_data": "c22ea....."}
		private static final byte[] gzipMarker = StringCodec.stringToBytes("\"base64_gzipped_data\"");
		/**
		 * Both markers keep their double quotes because they are compared byte-for-byte with the
		 * raw key span, quotes included, and copied into the output in that form.
		 */
		private static final byte[] dataMarker = StringCodec.stringToBytes("\"data\"");

		public GzippedJsonDecoder(ResponseCallback callback) {
			super(callback);
		}

		@Override
		protected final void onSuccessWorkerThread(final int statusCode, final HttpHeader[] headers, final byte[] body) {
			// gzip を gunzip 後のデータで一時置換した新たなペイロード全体を作成し、統合されたペイロードをコールバックへ渡す。
			final JsonParser parser = new JsonParser(body);
			try {
				// 解凍後のサイズを見積もり、1度で byte 配列を割り当てる。
				final int[] gunzippedTotalSize = { body.length };
				// Entries are keyed by each value's start offset, so the second pass finds the
				// already-decoded gzip bytes for the same member without decoding again.
				final SparseArray<byte[]> gunzippedChunks = new SparseArray<byte[]>();
				parser.parse(new JsonParser.MemberListener() {
					@Override
					public final void onMember(final byte[] data, int keyStart, int keyEnd, int valueStart, int valueEnd, int level) {
						boolean matchedMarker = false;
						// Only members at nesting level 3 qualify. The second pass repeats this
						// exact test, so the two must stay identical or the offsets and the size
						// estimate will disagree.
						if (level == 3) {
							if (gzipMarker.length == keyEnd - keyStart) {
								matchedMarker = true;
								for (int i = 0; i < gzipMarker.length; i++) {
									if (gzipMarker[i] != data[keyStart + i]) {
										matchedMarker = false;
										break;
									}
								}
							}
						}
						if (matchedMarker) {
							byte[] gzippedData = null;
							// The value must be a quoted string; the quotes are stripped before
							// base64 decoding, and an empty decode is treated the same as a
							// non-string value.
							if (data[valueStart] == '"' && data[valueEnd - 1] == '"') {
								gzippedData = UrlUtil.base64Decode(data, valueStart + 1, valueEnd - valueStart - 2);
								if (gzippedData.length == 0) {
									gzippedData = null;
								}
							}
							int gunzippedSize = GzipUtil.readGzipSize(gzippedData);
							// Either failure aborts the whole decode through the outer catch, so a
							// partially rewritten body is never delivered.
							if (gzippedData == null || gunzippedSize == -1) {
								throw new IllegalArgumentException("Cannot get gunzipped data length");
							}
							gunzippedTotalSize[0] -= keyEnd - keyStart; // キー 'base64_gzipped_data' を 'data' に置き換える分を反映する。
							gunzippedTotalSize[0] += dataMarker.length;
							gunzippedTotalSize[0] -= valueEnd - valueStart; // 圧縮前データの合計見積もりサイズを減らす。
							gunzippedTotalSize[0] += gunzippedSize; // 解凍後のサイズを足す。
							gunzippedChunks.put(valueStart, gzippedData);
						}
					}
				});
				// Example: a 1000-byte body with one marker whose quoted value spans 402 bytes and
				// gunzips to 1500 bytes gives 1000 - 21 + 6 - 402 + 1500 = 2083 bytes.
				final byte[] totalGunzipped = new byte[gunzippedTotalSize[0]];
				// outPos is the next write position in the output. lastPos is the end of the body
				// span already copied, so the text between markers is copied exactly once.
				final int[] outPos = { 0 };
				final int[] lastPos = { 0 };
				parser.parse(new JsonParser.MemberListener() {
					@Override
					public final void onMember(byte[] data, int keyStart, int keyEnd, int valueStart, int valueEnd, int level) {
						boolean matchedMarker = false;
						if (level == 3) {
							if (gzipMarker.length == keyEnd - keyStart) {
								matchedMarker = true;
								for (int i = 0; i < gzipMarker.length; i++) {
									if (gzipMarker[i] != data[keyStart + i]) {
										matchedMarker = false;
										break;
									}
								}
							}
						}
						if (matchedMarker) {
							try {
								// Copies the untouched text up to the key, writes the renamed key,
								// then the separator between key and value; the gunzipped bytes
								// follow in place of the quoted base64 string.
								appendBytes(totalGunzipped, outPos, data, lastPos[0], keyStart);
								appendBytes(totalGunzipped, outPos, dataMarker, 0, dataMarker.length);
								appendBytes(totalGunzipped, outPos, data, keyEnd, valueStart);
								byte[] gzippedData = gunzippedChunks.get(valueStart);
								if (gzippedData == null) {
									throw new IOException("May logic error: gzipped data not found");
								}
								GzipUtil.gunzipInto(totalGunzipped, outPos, gzippedData);
							}
							catch (IOException e) {
								// The exception is wrapped as unchecked because the listener
								// cannot throw IOException; the outer catch turns it into the
								// parse-error reply.
								throw new RuntimeException(e);
							}
							// The copy resumes after the consumed value, so the original base64
							// text never reaches the output.
							lastPos[0] = valueEnd;
						}
					}
				});
				// Copies the tail after the last marker value; when there are no markers, this
				// copies the whole body.
				appendBytes(totalGunzipped, outPos, body, lastPos[0], body.length);

				mainThreadCallback.onSuccess(statusCode, headers, totalGunzipped);
			} catch (Exception e) {
				ErrorResponder.respondWithMessage(mainThreadCallback, "Can't parse JSON");
			}
		}

		@Override
		protected final void onFailureWorkerThread(int statusCode, String error, byte[] body) {
			mainThreadCallback.onFailure(statusCode, error, body);
		}

		/**
		 * Copies src[srcStart, srcEnd) to dest at lengthRef[0] and advances that position. It
		 * throws instead of writing past the end when the size estimate was too small.
		 */
		private static void appendBytes(byte[] dest, int[] lengthRef, byte[] src, int srcStart, int srcEnd) throws IOException {
			int length = srcEnd - srcStart;
			if (lengthRef[0] + length > dest.length) {
				throw new IOException("Buffer overflow: " + dest.length + " < " + (length + lengthRef[0]));
			}
			System.arraycopy(src, srcStart, dest, lengthRef[0], length);
			lengthRef[0] += length;
		}
	}
}
