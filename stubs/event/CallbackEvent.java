package event;

/**
 * Stand-in for the account SDK's callback event: what a CallbackListener is told of before the final
 * result. No caller reads a member of it.
 */
public class CallbackEvent {
}
