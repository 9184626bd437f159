/*
 * Runs one MjpegServer job chosen by taskId. Task 0 finishes and closes the recorder. Task 1 marks
 * the server stopped and posts a state update to the service's main thread. Task 2 toggles motion
 * detection or motion recording. Task 3 pushes the latest JPEG to MJPEG and snapshot clients. Task
 * 4 resets queue sizes and matches the microphone, camera audio, encoders and Opus codec to the
 * streams still in use. Any other id runs deferred work. The service is reached through
 * serviceRef, and service-side steps are skipped when it resolves to null.
 */
package app.ui.handlers;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import media.Recorder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StreamTask implements Runnable {
    public final int taskId;
    public final MjpegServer server;

    public StreamTask(MjpegServer server, int taskId) {
        this.taskId = taskId;
        this.server = server;
    }

    @Override
    public final void run() {
        switch(this.taskId) {
        case 0: {
            MjpegServer server = this.server;
            try {
                // recorder is read once into a local for the null check. If finish or close throws
                // IOException, close is tried again and its own error is ignored.
                Recorder recorder = server.recorder;
                if (recorder != null) {
                    recorder.finish();
                    server.recorder.close();
                }
            } catch (IOException e) {
                try { server.recorder.close(); } catch (IOException ignored) {}
            }
            return;
        }
        case 1: {
            // running is cleared first and then read back as the active flag passed to
            // ServerStateTask code 2.
            this.server.running = false;
            // deref resolves serviceRef. A null result means only the running flag changes.
            ServiceHolder listener = (ServiceHolder) AppUtils.deref(this.server.serviceRef);
            if (listener != null) {
                boolean active = this.server.running;
                USBCameraService service = (USBCameraService) listener;
                service.runOnMainThread(new ServerStateTask(2, service, active));
            }

            return;
        }
        case 2: {
            ServiceHolder listener = (ServiceHolder) AppUtils.deref(this.server.serviceRef);
            if (listener != null) {
                USBCameraService service = (USBCameraService) listener;
                // Acts only when motionActive is false and a camera exists. A running detector is
                // stopped; otherwise motion recording starts.
                if (!service.motionActive && service.hasCamera()) {
                    service.motionActive = false;
                    if (service.motionDetection.isRunning()) {
                        service.stopMotionDetection();
                    } else {
                        service.startMotionRecording();
                    }
                }
            }

            return;
        }
        case 3:
            try {
                // A jpegSize of 0 means there is no frame yet, and both client lists are left
                // alone.
                if (this.server.jpegSize > 0) {
                    // failedClients is shared across runs, so it is emptied before this frame's
                    // failed writes are collected.
                    this.server.failedClients.clear();
                    // push the current frame to every multipart MJPEG client
                    for (StreamClient client : this.server.mjpegClients) {
                        Socket socket = client.socket;
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            // Each MJPEG part is a boundary line, Content-type and Content-Length
                            // headers and a blank line, then the JPEG bytes and two CRLFs.
                            // Example: a 5120-byte frame sends "Content-Length: 5120".
                            outputStream.write(("--BoundaryString\r\nContent-type: image/jpeg\r\nContent-Length: " + this.server.jpegSize + "\r\n\r\n").getBytes());
                            // The shared buffer is rewound and limited to jpegSize for every
                            // client, because each channel write consumes it. Without this, later
                            // clients would get no image bytes.
                            WritableByteChannel channel = Channels.newChannel(outputStream);
                            ((Buffer) this.server.jpegBuffer).position(0);
                            ((Buffer) this.server.jpegBuffer).limit(this.server.jpegSize);
                            channel.write(this.server.jpegBuffer);
                            outputStream.write("\r\n\r\n".getBytes());
                        } catch (IOException e) {
                            this.server.failedClients.add(client);
                        }
                    }

                    // Failed clients are removed after the loop rather than during it, and
                    // onClientsChanged then runs once for the whole batch.
                    if (!this.server.failedClients.isEmpty()) {
                        this.server.mjpegClients.removeAll(this.server.failedClients);
                        this.server.onClientsChanged();
                    }

                    // single-frame requests get one image and are closed
                    for (Socket socket : this.server.snapshotClients) {
                        // Each snapshot socket gets one image and is closed, a failed one too. A failure is
                        // logged, and the list is cleared afterwards either way.
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            // Snapshot replies get a full HTTP header from buildHttpHeader with
                            // the frame size and the JPEG type, then the body, a flush and a
                            // close.
                            outputStream.write(MjpegServer.buildHttpHeader(this.server.jpegSize, "image/jpeg").getBytes());
                            WritableByteChannel channel = Channels.newChannel(outputStream);
                            ((Buffer) this.server.jpegBuffer).position(0);
                            ((Buffer) this.server.jpegBuffer).limit(this.server.jpegSize);
                            channel.write(this.server.jpegBuffer);
                            outputStream.flush();
                            outputStream.close();
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            try { socket.close(); } catch (IOException ignored) {}
                        }
                    }

                    this.server.snapshotClients.clear();
                }
            } catch (Exception e) {
            } finally {
                // jpegBusy is reset in finally, so it ends false whether the push succeeded,
                // threw, or found no frame.
                this.server.jpegBusy = false;
            }
            return;
        case 4: {
            MjpegServer server = this.server;
            // All four stream queue sizes are set back to 10 before anything else is checked.
            server.videoStream.queueSize = 10;
            server.mjpegStream.queueSize = 10;
            server.audioStream.queueSize = 10;
            server.secondaryStream.queueSize = 10;
            ServiceHolder listener = (ServiceHolder) AppUtils.deref(server.serviceRef);
            if (listener != null) {
                USBCameraService service = (USBCameraService) listener;
                service.sendStatusBroadcast(4, -1);
                MjpegServer recorder = service.recorder;
                // The microphone keeps running only while the service's recorder still has audio
                // streams or audio clients.
                if (!recorder.hasAudioStreams() && recorder.audioClients.isEmpty()) {
                    service.stopMicrophone();
                } else {
                    service.startMicrophone();
                }

                UVCCamera primaryCamera = service.primaryCamera;
                UVCCamera secondaryCamera = service.secondaryCamera;
                if (primaryCamera != null) {
                    // Each attached UVC camera has audio enabled only when the recorder needs
                    // camera audio and the service has audio enabled. A missing camera is skipped.
                    primaryCamera.setAudioEnabled(service.recorder.needsCameraAudio() && service.isAudioEnabled());
                }

                if (secondaryCamera != null) {
                    secondaryCamera.setAudioEnabled(service.recorder.needsCameraAudio() && service.isAudioEnabled());
                }
            }

            // Each encoder is stopped on its own once its kind of stream has no users. These
            // checks run even when serviceRef resolved to null.
            if (!server.hasAudioStreams()) {
                server.audioEncoder.stop();
            }

            if (!server.hasVideoStreams()) {
                server.stopVideoEncoder();
            }

            if (!server.hasLiveStreams()) {
                server.stopLiveEncoder();
            }

            if (server.audioClients.isEmpty()) {
                Codec codec = server.opusCodec;
                // A zero handle marks the codec as already released, so release runs only on a
                // live codec and only once no audio clients remain.
                if (codec.handle != 0L) {
                    codec.release();
                }
            }
            return;
        }
        default:
            // Any taskId other than 0 to 4 runs the server's deferred work.
            this.server.runDeferred();
        }

    }
}
