package app.nearby;

/**
 * No-op监听器类
 */
class NoOpForegroundListener implements SessionManager.SessionFilter {
}
