package unnamed;

public final class AdClient extends BaseHttpClient {

    public AdClient() {
        // Every request from this client is identified by this fixed user agent.
        setUserAgent("sakasho-ad-android/1.15.0");
    }

    public interface Callback {
        void onSuccess();

        void onFailure(Throwable e);

        void onError(ServiceError error);
    }
}
