/*
 * Builds a readable label for a camera choice that can pair two camera2 ids, and gives the entry
 * value equality based on its ids. The constructor describes the primary id, or both ids joined by
 * " + " when they differ. describeCamera reads lens facing, focal lengths and sensor size to build
 * a facing name plus a diagonal field of view. toString gives "cameraId_primaryId_secondaryId",
 * and equals also accepts that string as a match, so an entry can be compared with the stored
 * form.
 */
package app.ui.handlers;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.util.SizeF;

import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

import java.util.Locale;
import java.util.Objects;

public final class CameraEntry {
    public final String label;
    public final String primaryId;
    public final String secondaryId;
    public final String cameraId;
    public final USBCameraService service;

    public CameraEntry(USBCameraService service, String cameraId, String primaryId, String secondaryId) throws CameraAccessException {
        this.service = service;
        this.cameraId = cameraId;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        String label;
        // Equal ids give one description. Different ids, such as "0" and "2", give the description
        // of "0", then " + ", then the description of "2".
        if (primaryId.equals(secondaryId)) {
            label = this.describeCamera(primaryId);
        } else {
            label = this.describeCamera(primaryId);
            label = label + " + " + this.describeCamera(secondaryId);
        }

        this.label = label;
    }

    public final String describeCamera(String id) throws CameraAccessException {
        USBCameraService service = this.service;
        // A CameraAccessException here propagates out of describeCamera and, from the constructor,
        // out of construction itself.
        CameraCharacteristics characteristics = service.cameraManager.getCameraCharacteristics(id);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        double fieldOfView;
        // The angle needs both the focal lengths and the sensor size. If either is missing, the
        // angle stays 0, and the label then uses the id fallback below.
        if (focalLengths != null && sensorSize != null) {
            float width = sensorSize.getWidth();
            float height = sensorSize.getHeight();
            // Only the first listed focal length is used. Example: a 6.4 × 4.8 mm sensor has a
            // half-diagonal of sqrt(3.2² + 2.4²) = 4.0 mm; with a 4.0 mm focal length, atan(1) =
            // 45°, doubled to 90°.
            double halfWidthSquared = Math.pow(width / 2.0F, 2.0);
            // diagonal field of view in degrees
            fieldOfView = Math.atan((float) Math.sqrt(Math.pow(height / 2.0F, 2.0) + halfWidthSquared) / focalLengths[0]) * 180.0 / Math.PI * 2.0;
        } else {
            fieldOfView = 0.0D;
        }

        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        StringBuilder builder = new StringBuilder(128);
        if (facing != null) {
            // 0, 1 and 2 are the camera2 LENS_FACING_FRONT, BACK and EXTERNAL values. Any other
            // value appends no name.
            switch (facing) {
            case 0:
                builder.append(service.getString(R.string.front_camera));
                break;
            case 1:
                builder.append(service.getString(R.string.back_camera));
                break;
            case 2:
                builder.append(service.getString(R.string.external_camera));
                break;
            }
        } else {
            // With no facing reported, the label starts with the id, for example "#3".
            builder.append("#");
            builder.append(id);
        }

        // A nonzero angle is formatted with one decimal in the US locale, so the separator is a
        // dot, for example " 90.0°". With no angle, a known facing gets " #id" appended instead.
        // With neither, the label is only "#id".
        if (fieldOfView != 0.0D) {
            builder.append(String.format(Locale.US, " %.1f\u00b0", Double.valueOf(fieldOfView)));
        } else if (facing != null) {
            builder.append(" #");
            builder.append(id);
        }

        return builder.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else {
            Class otherClass = other.getClass();
            boolean result;
            // This is an exact class check, not instanceof. Two entries are equal only when all
            // three ids and the label match.
            if (CameraEntry.class == otherClass) {
                CameraEntry entry = (CameraEntry)other;
                if (this.cameraId.equals(entry.cameraId) && this.primaryId.equals(entry.primaryId) && this.secondaryId.equals(entry.secondaryId) && this.label.equals(entry.label)) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            } else {
                // an entry also matches its own string form
                if (other.getClass() == String.class && other.equals(this.toString())) {
                    result = true;
                } else {
                    result = false;
                }

                return result;
            }
        }
    }

    @Override
    public final int hashCode() {
        // The hash uses the three ids but not the label. Entries that are equal as CameraEntry
        // objects therefore share a hash code.
        return Objects.hash(new Object[]{this.cameraId, this.primaryId, this.secondaryId});
    }

    @Override
    public final String toString() {
        // CameraSelectListener stores this underscore-joined form as the service's cameraId.
        StringBuilder builder = new StringBuilder();
        builder.append(this.cameraId);
        builder.append("_");
        builder.append(this.primaryId);
        builder.append("_");
        builder.append(this.secondaryId);
        return builder.toString();
    }
}
