/*
 * Routes native USB audio, error and raw frame callbacks into USBCameraService, with kind choosing
 * the source. For audio, kind 0 serves the primary USB input and other kinds the second input.
 * Each path can play the buffer through a lazily created AudioTrack and then feed recording. The
 * second input either goes to the secondary writer and is queued into the shared audioBuffer under
 * its lock, or is mixed and written directly, and it also updates the VU meter. Errors are wrapped
 * in CameraErrorTask, and raw frames are copied for the MJPEG server's encode task.
 */
package app.ui.handlers;

import android.view.View;

import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.IAudioCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.IErrorCallback;
import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import app.codec.AVWriter;

import java.nio.ByteBuffer;

public final class ServiceCallbacks implements IAudioCallback, IErrorCallback, IRawCallback {
    public final int kind;
    public final USBCameraService service;

    public ServiceCallbacks(USBCameraService usbCameraService, int i) {
        this.kind = i;
        this.service = usbCameraService;
    }

    @Override
    public final void onAudio(ByteBuffer byteBuffer) {
        int i = this.kind;
        USBCameraService usbCameraService = this.service;
        switch (i) {
            case 0:
                USBAudio usbAudio = usbCameraService.usbAudio;
                if (usbAudio != null) {
                    // The byte count is read before AudioTrack.write, which advances the buffer
                    // position, and the same count is passed on to onAudioData.
                    int remaining = byteBuffer.remaining();
                    // Live playback runs only while audioPlayback is set. Otherwise the track is
                    // stopped. The track is created lazily, sized from the first buffer's byte
                    // count.
                    if (usbCameraService.audioPlayback) {
                        if (usbCameraService.audioTrack == null) {
                            usbCameraService.audioTrack = USBCameraService.createAudioTrack(usbCameraService, usbAudio, remaining);
                            USBCameraService usbCameraService2 = this.service;
                            // Playback is routed to the service's chosen output device.
                            usbCameraService2.audioTrack.setPreferredDevice(usbCameraService2.audioDevice);
                        }
                        usbCameraService.audioTrack.write(byteBuffer, remaining, 0);
                    } else {
                        usbCameraService.stopAudioTrack();
                    }
                    USBCameraService.onAudioData(usbCameraService, byteBuffer, remaining);
                    return;
                }
                return;
            default:
                USBAudio usbAudio2 = usbCameraService.secondAudioInput;
                if (usbAudio2 != null) {
                    int remaining2 = byteBuffer.remaining();
                    if (usbCameraService.audioPlayback) {
                        if (usbCameraService.audioTrackMix == null) {
                            usbCameraService.audioTrackMix = USBCameraService.createAudioTrack(usbCameraService, usbAudio2, remaining2);
                            USBCameraService usbCameraService3 = this.service;
                            usbCameraService3.audioTrackMix.setPreferredDevice(usbCameraService3.audioDeviceInfo);
                        }
                        usbCameraService.audioTrackMix.write(byteBuffer, remaining2, 0);
                    } else {
                        usbCameraService.stopAudioTrackMix();
                    }
                    // AudioTrack.write consumed the buffer, so the position is reset to let the
                    // writers read it from the start.
                    byteBuffer.position(0);
                    // When the primary USB input or audioRecord exists, this input is written to
                    // the secondary writer and may be queued. Otherwise it is mixed in place and
                    // sent straight to the primary writer and the server.
                    if (usbCameraService.usbAudio != null || usbCameraService.audioRecord != null) {
                        AVWriter writer = usbCameraService.secondaryWriter;
                        if (writer != null && writer.isAudioActive()) {
                            usbCameraService.secondaryWriter.writeAudio(byteBuffer, remaining2);
                        }
                        // && binds tighter than ||, so the buffer is queued when the server wants
                        // audio, or when there is no secondary output and the primary writer
                        // records audio.
                        if (!usbCameraService.hasSecondaryOutput() && usbCameraService.primaryWriter.isAudioActive() || usbCameraService.recorder.wantsAudio()) {
                            // The position is reset so the append reads the full remaining2 bytes
                            // from the start.
                            byteBuffer.position(0);
                            // The append holds the audioBuffer lock, so it cannot interleave with
                            // other code that locks the same object.
                            synchronized (usbCameraService.audioBuffer) {
                                usbCameraService.audioBuffer.append(byteBuffer, remaining2);
                            }
                        }
                    } else {
                        usbCameraService.mixAudio(byteBuffer, remaining2);
                        if (usbCameraService.primaryWriter.isAudioActive()) {
                            usbCameraService.primaryWriter.writeAudio(byteBuffer, remaining2);
                        }
                        if (usbCameraService.recorder.wantsAudio()) {
                            usbCameraService.recorder.writeAudio(byteBuffer, remaining2);
                        }
                    }
                    // The meter is fetched through a reference that may be cleared; a missing or
                    // hidden meter skips the level update.
                    VUMeterView meter = (VUMeterView) AppUtils.deref(usbCameraService.contextRef);
                    if (meter != null && meter.getVisibility() == View.VISIBLE) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Refresh the level meter at most every 30 ms
                        if (currentTimeMillis - meter.lastUpdateTime >= 30) {
                            meter.lastUpdateTime = currentTimeMillis;
                            long nativePcmCalculateDB = USBAudio.nativePcmCalculateDB(byteBuffer, remaining2, usbCameraService.audioChannels);
                            // The packed result holds one level in the high 32 bits and the other
                            // in the low 16 bits; (5 << 32) | 7 gives 5 and 7.
                            meter.setLevels((int) (nativePcmCalculateDB >> 32), (int) (nativePcmCalculateDB & 65535));
                        }
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public final void onError(int code, String message) {
        // Kind 2 posts error task kind 4, and every other kind posts kind 5.
        switch (this.kind) {
            case 2:
                this.service.executeTask(new CameraErrorTask(this, code, message, 4));
                return;
            default:
                this.service.executeTask(new CameraErrorTask(this, code, message, 5));
                return;
        }
    }

    @Override
    public final void onRaw(ByteBuffer byteBuffer, long timestamp) {
        // Raw frames are handled only while isDualPending is true and the server wants raw frames.
        if (this.service.isDualPending() && this.service.recorder.wantsRawFrames()) {
            MjpegServer server = this.service.recorder;
            byteBuffer.position(0);
            // Copy the frame only when no copy is in progress and someone is listening
            if (!server.frameBusy && (!server.snapshotClients.isEmpty() || !server.mjpegClients.isEmpty())) {
                server.frameBusy = true;
                ByteBuffer frame = server.rawFrame;
                // The direct buffer is reallocated only when it is missing or smaller than the
                // incoming capacity, so frames of the same size reuse it.
                if (frame == null || frame.capacity() < byteBuffer.capacity()) {
                    server.rawFrame = ByteBuffer.allocateDirect(byteBuffer.capacity());
                }
                int size = server.rawFrameSize = byteBuffer.remaining();
                UVCCamera.nativeDirectByteBufferCopy(byteBuffer, server.rawFrame, size);
                // Encoding runs on the server's executor rather than on the callback thread.
                server.executor.execute(server.encodeFrameTask);
            }
        }
    }
}
