/*
 * String entity that encodes JSON text as UTF-8 and replaces the content-type header with
 * application/json; charset=utf-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public final class JsonBodyEntity extends StringEntity {
	public JsonBodyEntity(final String json) throws UnsupportedEncodingException {
		super(json, "UTF-8");
		contentType = new BasicHeader("Content-type", "application/json; charset=utf-8");
	}
}
