/*
 * Session filter that rejects every session, so applying it selects none.
 */
package app.nearby;

/**
 * No-op监听器类
 */
class NoOpForegroundListener implements SessionManager.SessionFilter {
    @Override
    public boolean matches(SessionImpl s) {
        return false;
    }
}
