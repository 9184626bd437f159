package events;

import com.gallalio.android.OpenCV.MotionDetection;

/**
 * The third interface of the service: the motion detector reaches the service through it
 * (motionDetection.callbackRef holds the service).
 */
public interface StatusListener extends MotionDetection.Callback {
}
