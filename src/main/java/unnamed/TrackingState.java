/*
 * Sends launch, resume and analytics events, and keeps a persistent resend queue for the ones that
 * failed. Launch and resume events go through an app.fireInstall session call carrying app and
 * device IDs, while plain analytics events are posted as JSON to the configured analytics URL.
 * Every send waits for the advertising ID fetch and needs the SDK manager. The queue is one JSON
 * array string in SharedPreferences of objects holding the event and a type tag, appended and
 * trimmed under the class lock. resendQueuedEvents empties it, resends the entries in a background
 * task, waits on a latch, then reports results on the main thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdError.ErrorType;

/**
 * イベント送信に関するクラス群
 *
 */
public final class TrackingState {
    /**
     * Upper bound on stored entries; trimResendQueue cuts the queue back to exactly this many
     * newest entries once it grows past it.
     */
    private static int maxQueueSize = 100;

    /**
     * Only a weak reference is kept, so each send reads the context again through
     * contextRef.get().
     */
    private WeakReference<Context> contextRef;

    /**
     * コンストラクタ
     * @param context Context
     */
    public TrackingState(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * SharedPreferenceに保存された未送信イベントキューのサイズを取得します。
     * @param context Context
     * @return キューのサイズ
     */
    private static synchronized int getQueueSize(Context context) {
        int size = 0;
        SharedPreferences prefs = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", Context.MODE_PRIVATE);

        // A missing queue reads as an empty array and counts 0; unparsable JSON is logged and also
        // counts 0.
        final String savedEvents = prefs.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

        try {
            JSONArray array = new JSONArray(savedEvents);
            size = array.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Enqueues the event for another send attempt to happen later.
     *
     * @param context the current context
     * @param adEvent the event to add to the queue.
     */
    private static synchronized void enqueueEvent(Context context, AnalyticsEvent adEvent) {
        // Appends without trimming; recordFailure calls it directly for network failures during a
        // resend, while enqueueUnsentEvent adds the trim step.
        if (context == null || adEvent == null) {
            // do nothing.
            return;
        }

        JSONObject eventJsonObject = null;
        try {
            JSONObject resendJson = new JSONObject();

            JSONObject jsonObject = new JSONObject();
            adEvent.writeToJson(jsonObject);
            resendJson.put("event", jsonObject);

            // The type tag tells resendQueuedEvents how to rebuild the event; the checks run in
            // this order, so a class matching an earlier test gets that tag, while launch requests
            // and unknown classes return without saving.
            if (adEvent instanceof BasicRequest) {
                resendJson.put("type", "CUSTOM");
            } else if (adEvent instanceof ResumeRequest) {
                resendJson.put("type", "RESUME");
            } else if (adEvent instanceof LaunchRequest) {
                return;
            } else if (adEvent instanceof AppRequest) {
                resendJson.put("type", "ANALYTICS");
            } else {
                return;
            }

            eventJsonObject = resendJson;
        } catch (JSONException e) {
        }

        // Stays null if writing the event to JSON failed, and then nothing is stored.
        if (eventJsonObject != null) {
            SharedPreferences prefs = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", Context.MODE_PRIVATE);

            final String savedEvents = prefs.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");
            try {
                // Read, append and write back happen under the class lock, so two concurrent
                // enqueues cannot drop each other's entry.
                JSONArray eventsQueue = new JSONArray(savedEvents);
                eventsQueue.put(eventJsonObject);

                // Save the updated queue.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", eventsQueue.toString());
                // commit writes to disk before returning.
                editor.commit();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 既存の送り損ねたイベントをキューに追加します
     * @param context コンテキスト
     * @param adEvent イベント
     */
    public static void enqueueUnsentEvent(Context context, AnalyticsEvent adEvent) {
        if (context == null || adEvent == null) {
            // do nothing.
            return;
        }

        // Launch events are never queued; their failures reach only the caller's callback.
        if (adEvent instanceof LaunchRequest) {
            return;
        }

        enqueueEvent(context, adEvent);
        // Each append is followed by a trim check.
        trimResendQueue(context);
    }

    /**
     * キュー数が一定値を超えたら、新しいイベントから一定数までにトリムします。
     * @param context コンテキスト
     */
    private static synchronized void trimResendQueue(Context context) {
        if (context == null) {
            return;
        }

        int queueSize = getQueueSize(context);
        // Nothing is rewritten until the stored count passes maxQueueSize; a queue of exactly 100
        // entries is left as is.
        if (queueSize > maxQueueSize) {
            SharedPreferences prefs = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", Context.MODE_PRIVATE);
            final String savedEvents = prefs.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

            JSONArray eventsQueue = null;
            try {
                eventsQueue = new JSONArray(savedEvents);
            } catch (JSONException e) {
            }

            List<JSONObject> queue = new ArrayList<>();

            if (eventsQueue != null) {
                for (int i = 0; i < eventsQueue.length(); i++) {
                    try {
                        JSONObject eventObj = eventsQueue.getJSONObject(i);
                        queue.add(eventObj);
                    } catch (JSONException e) {
                    }
                }

                // Sorts oldest first by each event's original client timestamp; pairs whose event
                // JSON cannot be read compare as equal.
                Collections.sort(queue, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        return compareByTimestamp(lhs, rhs);
                    }

                    private int compareByTimestamp(JSONObject lhs, JSONObject rhs) {
                        int compared = 0;
                        try {
                            JSONObject jsonLhs = lhs.getJSONObject("event");
                            JSONObject jsonRhs = rhs.getJSONObject("event");
                            AnalyticsEvent launchEventLhs = new AnalyticsEvent(jsonLhs);
                            AnalyticsEvent launchEventRhs = new AnalyticsEvent(jsonRhs);
                            compared = launchEventLhs.getOriginalClientTs().compareTo(launchEventRhs.getOriginalClientTs());
                        } catch (JSONException exception) {
                        }
                        return compared;
                    }
                });
            }

            SharedPreferences.Editor editor = prefs.edit();
            // Takes from the end of the sorted list, so the newest entries survive and are stored
            // newest first; with 101 entries, i starts at 100 and the loop copies indices 100 down
            // to 1, dropping index 0, the oldest.
            if (queue.size() > 0) {
                int i = queue.size() - 1;
                JSONArray trimmedEvents = new JSONArray();
                int j;
                for (j = 0; j < maxQueueSize; j++) {
                    trimmedEvents.put(queue.get(i));
                    i--;
                }

                editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", trimmedEvents.toString());
                editor.commit();
            } else {
                // If no entry could be read, the queue is reset to an empty array.
                editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");
                editor.commit();
            }
        }
    }

    /**
     * Receives the per-event results of one resend run; the list is empty when nothing was resent.
     */
    public interface ResendCallback {
        void onComplete(List<ResendResult> results);
    }

    /**
     * 送り損ねたイベントを再送信します
     * @param context コンテクスト
     * @param callback 呼び出しコールバック
     */
    public static void resendQueuedEvents(Context context, ResendCallback callback) {
        // Resending needs a context, a non-empty stored queue and a network connection; otherwise
        // the callback gets an empty list at once on the calling thread.
        if (context != null && getQueueSize(context) > 0 && SessionFactory.isNetworkConnected(context)) {
            SharedPreferences stateQueue = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue", Context.MODE_PRIVATE);
            SharedPreferences.Editor eventsDeleteEditor = stateQueue.edit();
            // Clears a key in a preferences file separate from the one holding the queue, before
            // the queue is read.
            eventsDeleteEditor.remove("RESEND_EVENTS_KEY");
            eventsDeleteEditor.commit();

            SharedPreferences prefs = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.v6ResendEventQueue", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            final String savedEvents = prefs.getString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");

            JSONArray eventsQueue = null;
            final List<ResendResult> finalResults = Collections.synchronizedList(new ArrayList<ResendResult>());

            try {
                eventsQueue = new JSONArray(savedEvents);
            } catch (JSONException e) {
            }

            // The stored queue is emptied before any send starts, so an event is kept only if a
            // failure path puts it back; if this commit fails, the method returns without
            // resending or calling back.
            editor.putString("jp.obtarel.sakasho.core.ad.AdEventReporter.resendEventQueue.events", "[]");
            if (!editor.commit()) {
                return;
            }

            if (eventsQueue != null && eventsQueue.length() > 0) {
                final JSONArray resendArray = eventsQueue;
                // Sending runs on an AsyncTask, so latch.await below blocks a background thread
                // rather than the caller.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return resendAll();
                    }

                    private Void resendAll() {
                        TrackingState tracking = new TrackingState(context);
                        // One count per array entry; each skipped entry counts down in a branch
                        // below, and each sent entry counts down in EventSendCallback, so await
                        // returns once every entry is accounted for.
                        final CountDownLatch latch = new CountDownLatch(resendArray.length());
                        for (int i = 0; i < resendArray.length(); i++) {
                            JSONObject eventObj;
                            String eventType = null;
                            JSONObject analyticsJson = null;

                            try {
                                eventObj = resendArray.getJSONObject(i);
                                eventType = eventObj.optString("type", null);
                                analyticsJson = eventObj.optJSONObject("event");

                                if (eventType != null && analyticsJson != null) {
                                    try {
                                        // Only RESUME and ANALYTICS entries are rebuilt and sent;
                                        // CUSTOM and any other type are counted down without being
                                        // sent.
                                        if (eventType.equals("RESUME")) {
                                            ResumeRequest resumeRequestEvent = new ResumeRequest(analyticsJson);
                                            tracking.sendResumeEvent(resumeRequestEvent, new EventSendCallback(resumeRequestEvent, context, latch, finalResults));
                                        } else if (eventType.equals("ANALYTICS")) {
                                            AppRequest customEvent = new AppRequest(analyticsJson);
                                            tracking.sendAnalyticsEvent(customEvent, new EventSendCallback(customEvent, context, latch, finalResults));
                                        } else {
                                            latch.countDown();
                                        }
                                    } catch (JSONException e) {
                                        latch.countDown();
                                    }
                                } else {
                                    latch.countDown();
                                }
                            } catch (JSONException e) {
                                latch.countDown();
                            }
                        }
                        try {
                            // An interrupt ends the wait early, and the callback then runs with
                            // whatever results were recorded so far.
                            latch.await();
                        } catch (InterruptedException e) {
                        }
                        if (callback != null) {
                            // Results are delivered on the main thread, as in the empty-queue case
                            // below.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onComplete(finalResults);
                                }
                            });
                        }
                        return null;
                    }
                }.execute();
            } else {
                if (callback != null) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(finalResults);
                        }
                    });
                }
            }
        } else {
            if (callback != null) {
                // Called directly rather than posted, so in this case onComplete runs before
                // resendQueuedEvents returns.
                callback.onComplete(new ArrayList<ResendResult>());
            }
        }
    }

    /**
     * True until a launch response has been parsed successfully, when LaunchResponseHandler stores
     * false.
     */
    static boolean isFirstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE);
        return prefs.getBoolean("isFirstLaunch", true);
    }

    public interface LaunchCallback {
        /**
         * launch に成功した場合に呼び出されます
         * @param launchBrowser ブラウザーを起動するか否か
         * @param trackingUrl 起動するURL
         */
        void onSuccess(boolean launchBrowser, String trackingUrl);

        /**
         * エラーの場合に呼び出されます
         * @param adError エラー
         */
        void onError(AdError adError);
    }

    /**
     * Turns the fireInstall reply to a launch into a LaunchCallback call and records that the
     * first launch has been reported.
     */
    static final class LaunchResponseHandler extends JsonResponseHandler {
        protected LaunchCallback callback;
        protected Context context;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param callback コールバック
         */
        public LaunchResponseHandler(Context context, LaunchCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onJsonObject(JSONObject jsonObject) {
            try {
                // Both fields must be present; if either is missing or of the wrong type, onError
                // gets INTERNAL_ERROR and the flag stays true, so the next launch still reports a
                // first launch.
                String trackingUrl = jsonObject.getString("trackingUrl");
                boolean isLaunchBrowser = jsonObject.getBoolean("isLaunchBrowser");

                SharedPreferences prefs = context.getSharedPreferences("jp.obtarel.sakasho.core.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // Cleared before the callback runs, so a callback that starts another launch
                // already sends isFirstLaunch false.
                edit.putBoolean("isFirstLaunch", false);
                edit.commit();
                callback.onSuccess(isLaunchBrowser, trackingUrl);
            } catch (JSONException e) {
                callback.onError(new AdError(ErrorType.INTERNAL_ERROR, e));
            }
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            // HTTP status errors become SERVER_ERROR with the status code, and any other throwable
            // becomes NETWORK_ERROR; the resend path treats these two differently.
            if (e instanceof HttpResponseException) {
                callback.onError(new AdError(ErrorType.SERVER_ERROR, ((HttpResponseException) e).getStatusCode(), e.getMessage()));
            } else {
                callback.onError(new AdError(ErrorType.NETWORK_ERROR, e));
            }
        }

        @Override
        public void onError(ServiceError serviceError, JSONObject jsonObject) {
            callback.onError(new AdError(serviceError));
        }
    }

    /**
     * launch イベントを送信します
     * @param launchRequest リクエスト
     * @param callback コールバック
     */
    public final void sendLaunchEvent(final LaunchRequest launchRequest, final LaunchCallback callback) {
        // Checked before the advertising ID fetch and again inside its later callback, so a
        // missing SDK manager at either point ends with INTERNAL_ERROR and no request.
        if (AdSdkManager.getInstance(contextRef.get()) == null) {
            callback.onError(new AdError(ErrorType.INTERNAL_ERROR));
            return;
        }

        AdvertisingIdHelper.fetchAdvertisingId(contextRef.get(), new AdvertisingIdHelper.IdCallback() {
            @Override
            public void onComplete() {
                if (AdSdkManager.getInstance(contextRef.get()) == null) {
                    callback.onError(new AdError(ErrorType.INTERNAL_ERROR));
                    return;
                }

                try {
                    // The first-launch flag is read at send time, after the ID fetch.
                    sendFireInstall(isFirstLaunch(contextRef.get()), launchRequest.toJson(contextRef.get()), new LaunchResponseHandler(contextRef.get(), callback));
                } catch (JSONException e) {
                    callback.onError(new AdError(ErrorType.INVALID_REQUEST, e));
                } catch (SdkException e) {
                    callback.onError(new AdError(ErrorType.INTERNAL_ERROR, e));
                }
            }
        });
    }

    /**
     * resume イベント送信のレスポンスハンドラ
     */
    static final class ResumeResponseHandler extends JsonResponseHandler {
        protected EventCallback callback;

        public ResumeResponseHandler(EventCallback callback) {
            this.callback = callback;
        }

        /**
         * Any JSON object reply counts as success; its contents are not read.
         */
        @Override
        public void onJsonObject(JSONObject jsonObject) {
            callback.onSuccess();
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            // During a resend, only NETWORK_ERROR makes recordFailure put the event straight back
            // into the queue.
            if (e instanceof HttpResponseException) {
                callback.onFailure(new AdError(ErrorType.SERVER_ERROR, ((HttpResponseException) e).getStatusCode(), e.getMessage()));
            } else {
                callback.onFailure(new AdError(ErrorType.NETWORK_ERROR, e));
            }
        }

        @Override
        public void onError(ServiceError serviceError, JSONObject jsonObject) {
            callback.onFailure(new AdError(serviceError));
        }
    }

    /**
     * Resume イベントを送信します
     * @param resumeRequestEvent リクエスト
     * @param callback コールバック
     */
    public final void sendResumeEvent(final ResumeRequest resumeRequestEvent, final TrackingState.EventCallback callback) {
        // Same checks and fireInstall call as launches, but isFirstLaunch is always sent as false.
        if (AdSdkManager.getInstance(contextRef.get()) == null) {
            callback.onFailure(new AdError(ErrorType.INTERNAL_ERROR));
            return;
        }

        AdvertisingIdHelper.fetchAdvertisingId(contextRef.get(), new AdvertisingIdHelper.IdCallback() {
            @Override
            public void onComplete() {
                if (AdSdkManager.getInstance(contextRef.get()) == null) {
                    callback.onFailure(new AdError(ErrorType.INTERNAL_ERROR));
                    return;
                }

                try {
                    // A timestamp already on the request is kept, and only a missing one is set to
                    // now, so a request retried from the same object keeps the time of its first
                    // attempt.
                    if (resumeRequestEvent.getOriginalClientTs() == null) {
                        resumeRequestEvent.setOriginalClientTs(System.currentTimeMillis());
                    }
                    sendFireInstall(false, resumeRequestEvent.toJson(contextRef.get(), resumeRequestEvent.getOriginalClientTs()), new ResumeResponseHandler(callback));
                } catch (JSONException e) {
                    callback.onFailure(new AdError(ErrorType.INVALID_REQUEST, e));
                } catch (SdkException e) {
                    callback.onFailure(new AdError(ErrorType.INTERNAL_ERROR, e));
                }
            }
        });
    }

    /**
     * Shared by launch and resume sends: app ID and device ID from the SDK manager plus the event
     * JSON under analytics, sent as one app.fireInstall call whose reply goes to the given
     * handler.
     */
    private void sendFireInstall(boolean isFirstLaunch, JSONObject jsonObject, JsonResponseHandler responseHandlerInterface)
            throws SdkException, JSONException {
        String appId = AdSdkManager.getInstance(contextRef.get()).getAppId();
        String duid = AdSdkManager.getInstance(contextRef.get()).getDeviceId();

        OAuthHttpClient session = SessionFactory.createSession(contextRef.get(), true);

        JSONObject params = new JSONObject();
        params.put("appId", appId);
        params.put("duid", duid);
        params.put("deviceType", "androidNative");
        params.put("isFirstLaunch", isFirstLaunch);
        params.put("analytics", jsonObject);

        session.callMethod("app.fireInstall", params, responseHandlerInterface);
    }

    /**
     * Analytics イベントを送信します
     * @param customEvent リクエスト
     * @param callback コールバック
     */
    public final void sendAnalyticsEvent(final AppRequest customEvent, final TrackingState.EventCallback callback) {
        // Resume requests go to the fireInstall path, exact AppRequest instances go to the
        // analytics URL, and any other subclass, such as LaunchRequest, throws
        // IllegalArgumentException.
        if (customEvent instanceof ResumeRequest) {
            ResumeRequest resumeEvent = (ResumeRequest) customEvent;
            sendResumeEvent(resumeEvent, callback);
        } else if(customEvent == null || customEvent.getClass().isAssignableFrom(AppRequest.class)) {
            if (AdSdkManager.getInstance(contextRef.get()) == null) {
                callback.onFailure(new AdError(ErrorType.INTERNAL_ERROR));
                return;
            }

            AdvertisingIdHelper.fetchAdvertisingId(contextRef.get(), new AdvertisingIdHelper.IdCallback() {
                @Override
                public void onComplete() {
                    if (AdSdkManager.getInstance(contextRef.get()) == null) {
                        callback.onFailure(new AdError(ErrorType.INTERNAL_ERROR));
                        return;
                    }

                    if (customEvent.getOriginalClientTs() == null) {
                        customEvent.setOriginalClientTs(System.currentTimeMillis());
                    }

                    Context context = contextRef.get();
                    AdClient client = new AdClient();
                    // Events are posted to the analytics URL from the server config, with a
                    // trailing slash added.
                    client.baseUrl = AdSdkManager.getInstance(context).getServerConfig().getAnalyticsUrl() + "/";
                    AdClient.Callback adCallback = new AdClient.Callback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(ServiceError adError) {
                            callback.onFailure(new AdError(adError));
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (error instanceof HttpResponseException) {
                                int statusCode = ((HttpResponseException) error).getStatusCode();
                                callback.onFailure(new AdError(ErrorType.SERVER_ERROR, statusCode, error.getMessage()));
                            } else {
                                callback.onFailure(new AdError(ErrorType.NETWORK_ERROR, error));
                            }
                        }
                    };
                    try {
                        // The timestamp set above is passed in explicitly, so the body is built
                        // with the event's original time.
                        JSONObject jsonObject = customEvent.toJson(contextRef.get(), customEvent.getOriginalClientTs());
                        client.sendJson(jsonObject.toString(), adCallback);
                    } catch (JSONException e) {
                        callback.onFailure(new AdError(ErrorType.INVALID_REQUEST, e));
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("please call proper method: " + customEvent.getClass().getCanonicalName());
        }
    }

    /**
     * 送信結果の保持
     */
    public static final class ResendResult {
        /**
         * エラー
         */
        AdError error;

        /**
         * イベント ID
         */
        private String eventId;

        /**
         * イベント
         */
        AnalyticsEvent event;

        /**
         * A null error marks a success; AdTracker.resendQueuedEvents re-queues results that have
         * both an error and an event.
         */
        protected ResendResult(AdError error, String eventId, AnalyticsEvent event) {
            this.error = error;
            this.eventId = eventId;
            this.event = event;
        }
    }

    /**
     * イベント送信の基底クラス
     */
    static class EventSender {
        /**
         * イベント
         */
        protected AnalyticsEvent event = null;

        /**
         * コンテキスト
         */
        protected Context context = null;

        /**
         * カウンタ
         */
        protected CountDownLatch latch = null;

        /**
         * 結果
         */
        protected List<ResendResult> results = null;

        /**
         * コンストラクタ
         * @param event イベント
         * @param context コンテキスト
         * @param latch カウンタ
         * @param results 結果
         */
        public EventSender(AnalyticsEvent event, Context context, CountDownLatch latch, List<ResendResult> results) {
            // All senders of one resend run share the same latch and result list.
            this.event = event;
            this.context = context;
            this.latch = latch;
            this.results = results;
        }

        /**
         * The results list is shared by every callback of one resend run, and these calls can come
         * from several threads, so it is a synchronized list.
         */
        public final void recordSuccess() {
            ResendResult result = new ResendResult(null, this.event.getEventId(), event);
            results.add(result);
            latch.countDown();
        }

        public final void recordFailure(AdError error) {
            // Network failures go straight back into the queue without a trim and are left out of
            // the results; other errors are returned in the results for the caller to handle.
            if (error.errorCode == ErrorType.NETWORK_ERROR) {
                TrackingState.enqueueEvent(context, event);
            } else {
                ResendResult result = new ResendResult(error, this.event.getEventId(), event);
                results.add(result);
            }
            // Counted down on both paths, so the waiting resend task is released for failed events
            // too.
            latch.countDown();
        }
    }

    /**
     * 再送イベントの送信結果を記録するコールバック
     */
    static final class EventSendCallback extends EventSender implements EventCallback {

        /**
         * コンストラクタ
         * @param request リクエスト
         * @param context コンテキスト
         * @param latch カウンタ
         * @param results 結果
         */
        public EventSendCallback(AnalyticsEvent request, Context context, CountDownLatch latch, List<ResendResult> results) {
            super(request, context, latch, results);
        }

        /**
         * Each outcome of a resent event ends in recordSuccess or recordFailure, and both count
         * down the shared latch.
         */
        @Override
        public void onSuccess() {
            recordSuccess();
        }

        @Override
        public void onFailure(AdError error) {
            recordFailure(error);
        }
    }

    /**
     * イベントのコールバック
     */
    public interface EventCallback {
        /**
         * 送信に成功した場合に呼び出されます
         */
        void onSuccess();

        /**
         * エラーの場合に呼び出されます
         * @param error エラー
         */
        void onFailure(AdError error);
    }
}
