/*
 * Analytics instance that passes null to the PasswordCodec constructor and adds nothing else.
 */
package app.analytics;

public class DefaultAnalyticsInstance extends PasswordCodec implements AnalyticsInstance {
    protected DefaultAnalyticsInstance() {
        super(null);
    }
}
