/*
 * Base callback that carries HTTP results from a worker thread to the thread that created it. If
 * that thread has a Looper, events go through a Handler bound to it; otherwise they are dispatched
 * at once on the sending thread. Message codes are 0 for success with a body, 1 for failure with a
 * throwable, body and request, 2 for start and 3 for finish. handleResponse reads the body and
 * chooses success or failure from the status.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class ResponseHandler {

	private Handler handler;

	public ResponseHandler() {
		if (Looper.myLooper() != null) {
			// The no-argument Handler binds to the current thread's Looper and throws when there
			// is none, which is why it is created only when one exists.
			handler = new Handler() {
				@Override
				public final void handleMessage(final Message msg) {
					ResponseHandler.this.dispatchMessage(msg);
				}
			};
		}
	}

	// the callback sent with request to indicate success or failure
	public void onSuccess(final String responseBody) {
	}

	// the callback sent with request to indicate success or failure
	public void onFailure(final Throwable error, final String content) {
	}

	public void onFinish() {}

	// methods to send event from background thread async request task
	protected final void sendFailure(
			final Throwable e, final String responseBody,
			final HttpRequestData reqData) {
		postMessage(obtainMessage(1, new Object[] {e, responseBody, reqData } ));
	}

	protected final void sendStart() {
		postMessage(obtainMessage(2, null));
	}

	protected final void sendFinish() {
		postMessage(obtainMessage(3, null));
	}

	protected final void dispatchMessage(final Message msg) {
		Object response;
		switch (msg.what) {
		case 0:
			response = msg.obj;
			onSuccess((String) response);
			break;
		case 1:
			response = msg.obj;
			Object[] payload = (Object[]) response;
			onFailure(
					(Throwable) payload[0],
					(String) payload[1]);
			break;
		case 2:
			// Start has no callback.
			break;
		case 3:
			onFinish();
			break;
		default:
			break;
		}
	}

	
	private void postMessage(final Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);	
		} else {
			// With no Handler, the callback runs synchronously on the thread that sent the event.
			dispatchMessage(msg);
		}
	}

	private Message obtainMessage(final int responseMessage, final Object response) {
		Message msg;
		if (null != handler) {
			msg = this.handler.obtainMessage(responseMessage, response);
		} else {
			msg = new Message();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	
	/**
	 * Reads the response body and reports success or failure.
	 * @param response response
	 */
	final void handleResponse(final HttpResponse response) {
		HttpEntity entity = null;
		BufferedHttpEntity bufEntity = null;
		String responseBody;
		StatusLine status = response.getStatusLine();
		try {
			entity = response.getEntity();
			// BufferedHttpEntity reads the whole body into memory. A missing entity gives a null
			// body.
			bufEntity = entity != null ? new BufferedHttpEntity(entity) : null;
			responseBody = bufEntity != null ? EntityUtils.toString(bufEntity) : null;
		} catch (Exception e) {
			// A read error reports failure with a null body, which JsonResponseHandler treats as
			// the network being unavailable.
			sendFailure(e, null, null);
			return;
		}
		// Any status of 300 or above, redirects included, is a failure that keeps the body. A 404
		// with a JSON body, for example, reaches onFailure with an HttpResponseException(404) and
		// that body.
		if (status.getStatusCode() >= 300) {
			sendFailure(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), 
					responseBody, 
					null);
		} else {
			postMessage(obtainMessage(0, responseBody));
		}
	}
}
