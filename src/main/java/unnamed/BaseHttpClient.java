/*
 * Builds each request from HttpRequestData against baseUrl on the calling thread, then queues it
 * with a RetryingRequestTask on one background thread. The client, the context and the user agent
 * belong to the instance and are shared by all of its requests.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends HttpRequestData to baseUrl on a thread of its own, one request at a time, and hands the
 * answer to a ResponseHandler.
 */
public class BaseHttpClient {
    /**
     * Static, so requests from every instance share this one thread and run in the order they were
     * submitted.
     */
    private static final ExecutorService requestThread = Executors.newSingleThreadExecutor();

    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    private final HttpContext httpContext = new BasicHttpContext();
    /**
     * Must be set before execute, because buildRequest receives it.
     */
    public String baseUrl;
    Context context;

    public void initialize(Context context) {
        this.context = context;
    }

    /**
     * Changes the client's parameters, so the new agent applies to every later request from this
     * instance.
     */
    public final void setUserAgent(String userAgent) {
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
    }

    /**
     * Adds nothing here; it is package-private and non-final, so a subclass in this package can
     * override it.
     */
    void addAuthHeaders(HttpUriRequest request) {
    }

    /**
     * Returns as soon as the task is queued; the handler hears the result from the request thread.
     */
    public void execute(HttpRequestData req, ResponseHandler handler) {
        HttpUriRequest request = req.buildRequest(baseUrl);
        addAuthHeaders(request);
        requestThread.submit(new RetryingRequestTask(httpClient, httpContext, request, handler, req));
    }
}
