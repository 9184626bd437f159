package app.ui.handlers;

/**
 * Implemented by USBCameraService. The stream hub keeps a weak reference of this type to reach it.
 */
public interface ServiceHolder {
}
