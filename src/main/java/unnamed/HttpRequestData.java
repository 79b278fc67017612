/*
 * Describes an HTTP request in a serializable form: method, ordered query parameters, headers, a
 * path suffix and an optional entity. buildRequest turns it into an Apache request against a base
 * URL. The entity field is transient, so writeObject and readObject carry its bytes and content
 * type by hand, and the two must read and write in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;

public final class HttpRequestData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String method;
	/**
	 * Keeps insertion order and allows duplicate names; each pair becomes one query-string entry.
	 */
	private ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	/**
	 * Holds one value per name, so a later addHeader with the same name replaces the earlier
	 * value. ConcurrentHashMap rejects null names and values.
	 */
	private ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
	/**
	 * Appended straight after the base URL as part of the path, not sent as request content.
	 */
	private String body = "";
	private transient HttpEntity entity;

	public final void setEntity(final HttpEntity entity) {
		this.entity = entity;
	}

	public final HttpEntity getEntity() {
		return this.entity;
	}

	public final String getBody() {
		return body;
	}

	public final void addParam(final String name, final String value) {
		params.add(new Pair<String, String>(name, value));
	}
	
	public final ArrayList<Pair<String, String>> getParams() {
		return params;
	}

	public final void addHeader(final String name, final String value) {
		headers.put(name, value);
	}

	public final void setMethod(final String method) {
		this.method = method;
	}

	public final String getMethod() {
		// A null method is reported as GET, which matches how buildRequest falls through to
		// HttpGet.
		return method == null ? "GET" : method;
	}

	public final HttpUriRequest buildRequest(final String baseUrl) {
		HttpUriRequest request;
		StringBuffer requestUrlBuff = new StringBuffer();
		requestUrlBuff.append(baseUrl);
		requestUrlBuff.append(body);
		if (params == null || params.size() == 0) {
			//no params
		} else {
			// For params (a,"1") and (b,"x y") the URL ends in "?a=1&b=x+y", because URLEncoder
			// turns a space into "+".
			requestUrlBuff.append("?");
			try {
				String paramsString = encodeParams();
				requestUrlBuff.append(paramsString);
			} catch (UnsupportedEncodingException e) {
				// Shouldn't happen since we're using UTF-8 which is required on every Android version
				throw new RuntimeException("Unsupported encoding used while encoding");
			}
		}
		
		String requestUrl = requestUrlBuff.toString();
		
		// Any other method string builds a GET.
		if ("POST".equals(method)) {
			// Method names are compared case-sensitively, so "post" builds a GET. Only POST and
			// PUT carry the entity, and only when one is set.
			request = attachEntity(new HttpPost(requestUrl), this.entity);
		} else if ("PUT".equals(method)) {			  
			request = attachEntity(new HttpPut(requestUrl), this.entity);
		} else if ("DELETE".equals(method)) {
			request = new HttpDelete(requestUrl);
		} else {
			request = new HttpGet(requestUrl);
		}
		
		if (this.headers.size() > 0) {
			for (Map.Entry<String, String> header : this.headers.entrySet()) {
				// setHeader replaces any header of the same name already on the request.
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		
		return request;
	}
	
	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder requestParamsBuilder = new StringBuilder();
		for (Pair<String, String> param : params) {
			requestParamsBuilder.append(URLEncoder.encode(param.first, "UTF-8"));
			requestParamsBuilder.append("=");
			requestParamsBuilder.append(URLEncoder.encode(param.second, "UTF-8"));
			requestParamsBuilder.append("&");
		}
		// Drops the trailing "&". This needs at least one param, which buildRequest ensures; on an
		// empty list, deleteCharAt(-1) would throw.
		requestParamsBuilder.deleteCharAt(requestParamsBuilder.length() - 1);
		return requestParamsBuilder.toString();
	}

	private static HttpEntityEnclosingRequestBase attachEntity(final HttpEntityEnclosingRequestBase postOrPut, final HttpEntity entity) {
		if (entity != null) {
			postOrPut.setEntity(entity);
		}
		return postOrPut;
	}

	//Serialization voodoo for the entity.
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Non-transient fields go first. Then the entity bytes follow as a byte[] object, then its
		// content type as UTF, or just a null object when there is no entity.
		out.defaultWriteObject();
		if (entity != null) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			entity.writeTo(bo);
			out.writeObject(bo.toByteArray());
			bo.close();
			// The entity must have a content-type header, or getValue is called on null.
			out.writeUTF(entity.getContentType().getValue());
		} else {
			out.writeObject(null);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A null array marks a missing entity, and the content type is read only when bytes are
		// present, mirroring writeObject.
		byte[] bytes = (byte[]) in.readObject();
		if(bytes != null) {
			entity = new BasicHttpEntity();
			((BasicHttpEntity)(entity)).setContentType(in.readUTF());
			final ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			((BasicHttpEntity)(entity)).setContent(bi);
			// Closing a ByteArrayInputStream has no effect, so the entity can still read its
			// content.
			bi.close();
		}
	}
}
