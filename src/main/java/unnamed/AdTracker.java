/*
 * Records ad events for one app user: launches (with install measurement), resume events, named
 * analytics events and conversions. Each request is filled with the user ID, the payload and, for
 * launches and resumes, the shared launch URL, then handed to a TrackingState for sending. A
 * launch success may open the returned tracking URL in a browser. A conversion needs a launch
 * round-trip first and then calls a class loaded by name through reflection. Failed resume and
 * named events go into a persistent resend queue, and resendQueuedEvents drains that queue and
 * puts back the results that came back with an error.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * イベント送信を行うマネージャークラス。
 *
 */
public final class AdTracker {
    /**
     * コンテキスト
     */
    Context context = null;

    /**
     * イベント送信クラス
     */
    private TrackingState eventReporter = null;

    /**
     * ユーザーID
     */
    private String userId = null;

    /**
     * ペイロードJSONデータ
     */
    private Map<String, String> payload = null;

    /**
     * Shared by every AdTracker in the process and read under the class lock through getLaunchUrl;
     * setLaunchUrl turns null into the empty string, so requests always get a non-null value.
     */
    private static String launchUrl = "";

    public AdTracker(Context context, String userId) {
        this.context = context;

        eventReporter = new TrackingState(this.context);

        // A null user ID is stored as the empty string, so applyPayload sets a user ID on every
        // request.
        if (userId != null) {
            this.userId = userId;
        } else {
            this.userId = "";
        }
    }

    /**
     * Set the payload.
     * @param payloadMap -- HashMap<String, String> payloadMap.
     *                   contains AnalyticsEvent payload items as key-value pairs.
     * @throws NullPointerException -- thrown when a key or its corresponding value given by the payloadMap is null
     */
    public final synchronized void setPayload(HashMap<String, String> payloadMap)
            throws NullPointerException {
        // The whole map is checked before anything is stored, so a map with a null key or value
        // throws and leaves the previous payload in place.
        boolean hasNullPayload = false;

        if (payloadMap != null) {
            for (String item : payloadMap.keySet()) {
                if (item == null || payloadMap.get(item) == null) {
                    hasNullPayload = true;
                    break;
                }
            }

            if (hasNullPayload) {
                throw new NullPointerException("Payload cannot contain null!");
            }

            this.payload = payloadMap;
            // The payload becomes a new HashMap holding the same entries, so later changes to the
            // caller's map do not reach requests built afterwards.
            this.payload = new HashMap<>();
            this.payload.putAll(payloadMap);
        } else {
            // Passing null clears the payload; applyPayload then adds no payload entries.
            this.payload = null;
        }
    }

    /**
     * 広告アプリをランチした場合、合わせてインストールの計測も行います
     */
    public final void launch() {
        // Same send as launchSilently, but allows the browser step in sendLaunch's success
        // handler.
        sendLaunch(true);
    }

    /**
     * 広告アプリをランチさせずに、インストールだけ計測したい場合に利用します
     */
    public final void launchSilently() {
        // Passes false, so the success handler never opens the tracking URL and only the launch is
        // reported.
        sendLaunch(false);
    }

    /**
     * 自己アプリへの広告経由での流入状況を捉えることが出来ます
     */
    public final void reportConversion() {
        // throws if the AdManager class cannot be instantiated
        createAdManager();

        // The AdManager built just above only checks early that reflection works, throwing on the
        // caller's thread; that instance is discarded and sendConversion builds its own.
        AdvertisingIdHelper.fetchAdvertisingId(context, new AdvertisingIdHelper.IdCallback() {
            @Override
            public void onComplete() {
                // Read after the fetch completes; a null ID reaches sendConversion as the empty
                // string.
                final String gaid = AdvertisingIdHelper.getAdvertisingId();
                final LaunchRequest launchRequest = new LaunchRequest();
                applyPayload(launchRequest);

                // The launch is sent first because the conversion needs the tracking URL from its
                // response; launch requests are never queued, so a failed launch ends with no
                // conversion.
                eventReporter.sendLaunchEvent(launchRequest, new TrackingState.LaunchCallback() {
                    @Override
                    public void onSuccess(boolean isShowTrackingUrl, String trackingUrl) {
                        sendConversion(trackingUrl, ((gaid != null) ? gaid : ""));
                    }

                    @Override
                    public void onError(AdError adError) {
                    }
                });
            }
        });
    }

    /**
     * Runs inside the launch success callback, so a reflection failure is rethrown as a
     * RuntimeException on the thread that delivers that callback.
     */
    private void sendConversion(String trackingUrl, String gaid) {
        try {
            Object adManager = createAdManager();
            if (adManager != null) {
                // Looks up sendConversion(String, String) on the loaded class and invokes it on a
                // new instance with the tracking URL and advertising ID.
                Class<?> adManagerClass = Class.forName("jp.appAdForce.android.AdManager");
                Method sendConversion = adManagerClass.getMethod("sendConversion",
                        String.class, String.class);
                sendConversion.invoke(adManager, trackingUrl, gaid);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * openBrowser only gates the browser step; the request is built and sent the same way for
     * launch and launchSilently.
     */
    final private void sendLaunch(final boolean openBrowser) {
        LaunchRequest launchRequest = new LaunchRequest();
        applyPayload(launchRequest);

        eventReporter.sendLaunchEvent(launchRequest, new TrackingState.LaunchCallback() {
            @Override
            public void onSuccess(boolean isShowTrackingUrl, String trackingUrl) {
                // The URL is opened only when the server flag, openBrowser and a non-null URL all
                // hold; for example, launchSilently with isShowTrackingUrl true still opens
                // nothing.
                if (isShowTrackingUrl && openBrowser && trackingUrl != null) {
                    Intent urlIntent = new Intent();
                    urlIntent.setAction(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(trackingUrl));
                    context.startActivity(urlIntent);
                }
            }

            @Override
            public void onError(AdError adError) {
            }
        });
    }

    /**
     * resume を送信します。
     */
    public final void sendResumeEvent() {
        // Final so the failure callback can queue this same request, with its payload and launch
        // URL, for a later resend.
        final ResumeRequest resumeRequest = new ResumeRequest();
        applyPayload(resumeRequest);

        eventReporter.sendResumeEvent(resumeRequest, new TrackingState.EventCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(AdError adError) {
                // enqueueUnsentEvent also trims the queue to its newest entries once it grows past
                // the size limit.
                TrackingState.enqueueUnsentEvent(context, resumeRequest);
            }
        });
    }

    /**
     * イベントを送信します。送信に失敗した場合は再送キューに追加します。
     * @param eventName イベント名
     * @throws IllegalArgumentException
     */
    public final void trackEvent(final String eventName) throws IllegalArgumentException {
        // applyPayload adds the user ID and payload but no launch URL, since this is neither a
        // launch nor a resume request.
        final AppRequest request = new AppRequest(eventName);
        applyPayload(request);

        eventReporter.sendAnalyticsEvent(request, new TrackingState.EventCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(AdError adError) {
                // The same request object is queued, after sendAnalyticsEvent has stamped its
                // original client timestamp.
                TrackingState.enqueueUnsentEvent(context, request);
            }
        });
    }

    /**
     * Send queued up events that may have failed to send earlier.
     */
    public final void resendQueuedEvents() {
        // TrackingState empties the stored queue before resending; this callback puts back every
        // event whose result carries an error, so those are kept for the next call.
        TrackingState.resendQueuedEvents(context, new TrackingState.ResendCallback() {
            @Override
            public void onComplete(List<TrackingState.ResendResult> resendResults) {
                if (resendResults != null) {
                    for (TrackingState.ResendResult result : resendResults) {
                        // Results without an error are successes and are dropped; network failures
                        // never show up here because recordFailure re-queues them itself.
                        if (result.error == null || result.event == null) {
                            continue;
                        }
                        TrackingState.enqueueUnsentEvent(context, result.event);
                    }
                }
            }
        });
    }

    /**
     * Shares the instance lock with setPayload, so a request never sees the payload map while it
     * is being swapped.
     */
    private synchronized void applyPayload(AppRequest appRequest) {
        if (appRequest == null) {
            return;
        }

        // User ID
        if (userId != null) {
            appRequest.setUserId(userId);
        }

        // payload
        if (this.payload != null) {
            try {
                for (String key : payload.keySet()) {
                    appRequest.putPayload(key, payload.get(key));
                }
            } catch (Exception e) {
                // If putPayload throws for any entry, all payload entries are removed, so the
                // request goes out with none rather than a partial set; the user ID stays.
                appRequest.clearPayload();
            }
        }

        // Only launch and resume requests carry the launch URL.
        if (appRequest instanceof LaunchRequest || appRequest instanceof ResumeRequest) {
            appRequest.setLaunchUrl(AdTracker.getLaunchUrl());
        }
    }

    /**
     * Create AdManager instance
     * @return AdManager instance
     */
    private Object createAdManager() {
        // Loads the class by name and calls its one-argument Context constructor with this
        // tracker's context; any reflection failure, including a missing class, becomes a
        // RuntimeException, so this never returns null.
        Object adManager = null;
        try {
            Class<?> adManagerClass = Class.forName("jp.appAdForce.android.AdManager");
            Constructor<?> ctor = adManagerClass.getConstructor(Context.class);
            adManager = ctor.newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return adManager;
    }

    /**
     * Launch URL を設定します
     *
     * @param launchUrl Launch URL (null の場合は空文字)
     */
    public static synchronized void setLaunchUrl(String launchUrl) {
        // Static, so the value applies to every tracker and to requests built after this call.
        if (launchUrl != null) {
            AdTracker.launchUrl = launchUrl;
        } else {
            AdTracker.launchUrl = "";
        }
    }

    private static synchronized String getLaunchUrl() {
        return launchUrl;
    }
}
