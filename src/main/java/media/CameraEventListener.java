package media;

/**
 * Implemented by MainActivity; no member of it is used.
 */
public interface CameraEventListener {
}
