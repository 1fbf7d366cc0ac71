package animparams;

/**
 * Thrown by AnimParamReader when an animation parameter can't be read.
 */
public class AnimParamException extends Exception {
    public AnimParamException(String message) {
        super(message);
    }
}
