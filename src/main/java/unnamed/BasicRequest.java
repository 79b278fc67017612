/*
 * An AnalyticsEvent subclass adding no fields or behavior.
 */
package unnamed;

public final class BasicRequest extends AnalyticsEvent {
    private static final long serialVersionUID = -3071244248277832504L;
}
