package events;

/**
 * The third interface of the service; no method of it is known.
 */
public interface StatusListener {
}
