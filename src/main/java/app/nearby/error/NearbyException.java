package app.nearby.error;

/**
 * SDK 内部异常类
 *
 */
public final class NearbyException extends Exception {
    /**
     * NearbyException 构造函数，调用父类 Exception 的构造方法
     */
    public NearbyException() {
        super();
    }

    /**
     * Keeps the message for getMessage().
     */
    public NearbyException(String message) {
        super(message);
    }
}
