/*
 * Runs one prepared Apache request on a client. After each IOException it asks the client's retry
 * handler whether to try again. The ResponseHandler receives start, then the response or a
 * failure, then finish. retryCount lives in the instance, so running the same task again continues
 * the count.
 */
package unnamed;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public final class RetryingRequestTask implements Runnable {

	private final AbstractHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final ResponseHandler handler;
	private int retryCount;
	private final HttpRequestData requestData;
	

	public RetryingRequestTask(
			final AbstractHttpClient client, final HttpContext context,
			final HttpUriRequest request, final ResponseHandler responseHandler,
			final HttpRequestData requestData) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.handler = responseHandler;
		this.requestData = requestData;
	}

	
	/**
	 * Executes the request, retrying as the client's retry handler allows,
	 * and notifies the handler of the outcome.
	 */
	@Override
	public final void run() {
		
		IOException cause = null;
		
		try {
			if (handler != null) {
				handler.sendStart();
			}
			
			boolean retry = true;
			HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
			while (retry) {
				try {
					if ((request == null) || (context == null)) {
						// This RuntimeException escapes the inner catches and is reported through
						// the outer catch as a failure.
						throw new RuntimeException("Unhandeld state while making request in AsyncHttpRequest");
					}
					HttpResponse response = client.execute(request, context);
					if (handler != null) {
						// handleResponse reports both success and error statuses itself, so return
						// ends the task without retrying.
						handler.handleResponse(response);
					}
					return;
					
				} catch (IOException ioe) {
					cause = ioe;
					// The pre-increment passes 1 on the first failure.
					retry = retryHandler.retryRequest(cause, ++retryCount, context);
				} catch (NullPointerException npe) {
					// an NPE from the client is treated as an I/O failure
					cause = new IOException("NPE in HttpClient" + npe.getMessage());
					// Wrapping the NPE as an IOException lets the retry handler decide on it in
					// the same way.
					retry = retryHandler.retryRequest(cause, ++retryCount, context);
				}
			}
			
			// retries exhausted
			IOException ioe = new ConnectException();
			// The final failure is a ConnectException whose cause is the last I/O error.
			ioe.initCause(cause);
			throw ioe;
		} catch (IOException e) {
			if (handler != null) {
				handler.sendFailure(e, null, requestData);
			}
		} catch (Exception e) {
			if (handler != null) {
				handler.sendFailure(e, null, requestData);
			}
		} finally {
			if (handler != null) {
				// Finish is sent after every outcome, so onFinish always follows onSuccess or
				// onFailure.
				handler.sendFinish();
			}
		}

	}
}
