/*
 * Routes frames from a USB camera service into its encoders, motion detector, snapshot queue and
 * composite buffers, and also serves as a chained bit set; the role is picked by mode and by what
 * target holds. In callback mode, target is the USBCameraService, mode 0 handles the primary
 * camera and other modes the secondary camera, and bits holds the time of the last overlay
 * refresh. The two camera callbacks share the service's frameBuffer under its lock: each camera
 * fills its own half or layer, and one of them passes the finished composite to onVideoFrame. The
 * no-argument constructor builds a bit-set node (mode 2) that holds 64 bits in bits and links
 * through target to the next node for higher indices.
 */
package app.ui.handlers;

import tasks.ImageSaveTask;
import com.gallalio.android.USBVideo.IFrameCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;
import storage.MediaScanEntry;

import java.nio.ByteBuffer;

public final class CameraFrameBitSet implements IFrameCallback {
    /**
     * Selects the behaviour: 0 handles the primary camera, 2 is a bit-set node, and any other
     * value in the callback methods takes the secondary-camera branch.
     */
    public final int mode;
    /**
     * Holds 64 bits in a bit-set node; in a camera callback it holds the currentTimeMillis of the
     * last overlay refresh and starts at 0.
     */
    public long bits;
    /**
     * Holds a USBCameraService for camera callbacks, or the next CameraFrameBitSet node (null at
     * the chain's end) for bit sets; every method casts it to whichever type its mode expects.
     */
    public Object target;

    /**
     * Bit-set node with no following node; ensureChild uses it to grow the chain.
     */
    public CameraFrameBitSet() {
        mode = 2;
        bits = 0L;
    }

    public CameraFrameBitSet(USBCameraService service, int mode) {
        this.mode = mode;
        this.target = service;
        bits = 0L;
    }

    /**
     * Called by onFrame in mode 0 for each primary-camera frame; it does nothing unless
     * primaryCamera or superCamera is set.
     */
    private final void handleFrame(ByteBuffer frameBuffer, int isRgb, int stride) {
        Object service = this.target;
        if (((USBCameraService) service).primaryCamera == null && ((USBCameraService) service).superCamera == null) {
            return;
        }
        // Frames are needed for encoding when the primary writer is recording video, the recorder
        // has clients, or a snapshot is queued for the first output.
        boolean isEncodingNeeded = ((USBCameraService) service).primaryWriter.isVideoActive()
                || ((USBCameraService) this.target).recorder.hasClients()
                || !((USBCameraService) this.target).firstSaveQueue.isEmpty();

        // Refreshes the overlay text at most once per lastRecordTime interval, with bits as the
        // last refresh time; for example bits=1000 and lastRecordTime=500 skip a frame at 1400
        // (elapsed 400) and submit at 1500, setting bits to 1500.
        if (((USBCameraService) this.target).hasOverlayText() && (isEncodingNeeded || ((USBCameraService) this.target).isRecordingActive())) {
            long now = System.currentTimeMillis();
            long elapsed = now - bits;
            if (elapsed >= ((USBCameraService) this.target).lastRecordTime) {
                bits = now;
                // Submits only when the previous refresh has finished, so at most one refresh from
                // this camera is pending on recordExecutor.
                if (((USBCameraService) this.target).future1 == null || ((USBCameraService) this.target).future1.isDone()) {
                    ((USBCameraService) this.target).future1 = ((USBCameraService) this.target).recordExecutor.submit(new FrameUpdateRunnable(this, elapsed, isRgb, stride));
                }
            }
        }

        // Read before any consumer sees the buffer; it sizes the shared composite buffer in the
        // dual-camera branch.
        int remaining = frameBuffer.remaining();
        // Single-camera case: this frame alone feeds the camera source, motion detection and, when
        // encoding is needed, the first output.
        if (((USBCameraService) this.target).secondaryCamera == null) {
            if (isEncodingNeeded || ((USBCameraService) this.target).motionDetection.isRunning()) {
                ((USBCameraService) this.target).cameraSource.feedFrame(frameBuffer, isRgb, stride);
                if (((USBCameraService) this.target).motionDetection.isRunning()) {
                    ((USBCameraService) this.target).motionDetection.feedFrame(frameBuffer, isRgb, stride);
                }
                if (isEncodingNeeded) {
                    ((USBCameraService) this.target).screenSource.feedFrame(frameBuffer, isRgb, stride);
                    ((USBCameraService) this.target).blendOverlay(frameBuffer, isRgb, stride, ((USBCameraService) this.target).encoder2);
                    // secondaryCamera is null in this branch, so the condition is always true and
                    // renderFrame is always passed to saveSnapshot here.
                    Object target = this.target;
                    ((USBCameraService) target).saveSnapshot(frameBuffer, (((USBCameraService) target).primaryCamera == null || ((USBCameraService) this.target).secondaryCamera == null) ? ((USBCameraService) this.target).renderFrame(frameBuffer, isRgb, stride) : null, isRgb, stride);
                }
            }
        } else {
            // Dual-camera case: this camera supplies the first half or base layer of the composite
            // built with the secondary callback.
            if (isEncodingNeeded || ((USBCameraService) this.target).isRecordingActive()) {
                // Secondary outputs get this frame directly only when encoding is needed as well.
                boolean hasSecondaryOutput = ((USBCameraService) this.target).hasSecondaryOutput() && isEncodingNeeded;

                if (USBCameraService.isEncodingNeeded((USBCameraService) this.target)) {
                    USBCameraService service2 = (USBCameraService) this.target;
                    int displayMode = service2.displayMode;
                    // Side-by-side layout: writes the left half into the shared buffer and emits
                    // the composite with the first size argument doubled, because the secondary
                    // callback has already written the right half.
                    if (displayMode == 1) {
                        synchronized (service2.lock) {
                            // The secondary callback allocates the buffer at twice the frame size;
                            // until it has done so this frame is dropped instead of overrunning
                            // the buffer.
                            if (((USBCameraService) this.target).frameBuffer != null && ((USBCameraService) this.target).frameBuffer.capacity() >= remaining * 2) {
                                UVCCamera.nativeStereoI420FrameLeftBuffer(((USBCameraService) this.target).frameBuffer, frameBuffer, false, false, isRgb, stride);
                                USBCameraService outerService = (USBCameraService) this.target;
                                USBCameraService.onVideoFrame(outerService, outerService.frameBuffer, isRgb * 2, stride);
                            }
                        }
                    } else if (displayMode == 2) {
                        // Top-and-bottom layout: writes the upper half and emits the composite
                        // with the second size argument doubled.
                        synchronized (service2.lock) {
                            if (((USBCameraService) this.target).frameBuffer != null && ((USBCameraService) this.target).frameBuffer.capacity() >= remaining * 2) {
                                UVCCamera.nativeUpDownI420FrameUpBuffer(((USBCameraService) this.target).frameBuffer, frameBuffer, false, false, isRgb, stride);
                                USBCameraService outerService2 = (USBCameraService) this.target;
                                USBCameraService.onVideoFrame(outerService2, outerService2.frameBuffer, isRgb, stride * 2);
                            }
                        }
                    }

                    USBCameraService service3 = (USBCameraService) this.target;
                    // Picture-in-picture layout: this frame is copied whole as the base layer, and
                    // the secondary callback draws its inset over it and emits the result.
                    if (service3.displayMode == 3) {
                        synchronized (service3.lock) {
                            // The buffer is reallocated to exactly the frame size when missing or
                            // sized differently, which matches the capacity check the secondary
                            // callback makes before drawing.
                            if (((USBCameraService) this.target).frameBuffer == null || ((USBCameraService) this.target).frameBuffer.capacity() != remaining) {
                                ((USBCameraService) this.target).frameBuffer = ByteBuffer.allocateDirect(remaining);
                            }
                            // Both positions are reset so put copies the whole frame from the
                            // start of each buffer.
                            frameBuffer.position(0);
                            ((USBCameraService) this.target).frameBuffer.position(0);
                            ((USBCameraService) this.target).frameBuffer.put(frameBuffer);
                        }
                    }
                }

                // Feeds the secondary output pipeline with encoder2; the snapshot gets no rendered
                // frame in the dual-camera case.
                if (hasSecondaryOutput) {
                    ((USBCameraService) this.target).cameraSource.feedFrame(frameBuffer, isRgb, stride);
                    ((USBCameraService) this.target).screenSource.feedFrame(frameBuffer, isRgb, stride);
                    ((USBCameraService) this.target).blendOverlay(frameBuffer, isRgb, stride, ((USBCameraService) this.target).encoder2);
                    ((USBCameraService) this.target).saveSnapshot(frameBuffer, null, isRgb, stride);
                }
            }
        }
    }

    private final void ignoreSize(int isRgb, int stride) {
    }

    private final void ignoreBuffer(ByteBuffer frameBuffer, int isRgb, int stride) {
    }

    private final void ignoreStillBuffer(ByteBuffer frameBuffer, int isRgb, int stride) {
    }

    /**
     * Indices of 64 or more go to the next node at index minus 64; with no next node the bit
     * already reads as clear, so nothing is allocated.
     */
    public void clearBit(int index) {
        CameraFrameBitSet next = (CameraFrameBitSet) this.target;
        if (index >= 64) {
            if (next != null) {
                next.clearBit(index - 64);
            }
        } else {
            bits &= ~(1L << index);
        }
    }

    /**
     * Counts set bits at positions below index across the chain, for example index 70 gives
     * bitCount of this node plus next.countBitsBelow(6).
     */
    public int countBitsBelow(int index) {
        CameraFrameBitSet next = (CameraFrameBitSet) this.target;
        if (next == null) {
            if (index >= 64) {
                return Long.bitCount(bits);
            }
            // With no next node every higher index counts only this node's bits; index 0 gives an
            // empty mask and a count of 0.
            return Long.bitCount(((1L << index) - 1L) & bits);
        } else if (index < 64) {
            return Long.bitCount(((1L << index) - 1L) & bits);
        } else {
            int count = next.countBitsBelow(index - 64);
            return Long.bitCount(bits) + count;
        }
    }

    /**
     * Lazily appends an empty bit-set node so that reads and writes past 64 have somewhere to go.
     */
    public void ensureChild() {
        CameraFrameBitSet next = (CameraFrameBitSet) this.target;
        if (next == null) {
            this.target = new CameraFrameBitSet();
        }
    }

    /**
     * Reading an index of 64 or more creates any missing nodes on the way, so reads can lengthen
     * the chain.
     */
    public boolean getBit(int index) {
        if (index >= 64) {
            ensureChild();
            return ((CameraFrameBitSet) this.target).getBit(index - 64);
        }
        return (bits & (1L << index)) != 0L;
    }

    /**
     * Inserts value at index and shifts bits at and above it up by one, carrying the old top bit
     * into the next node at position 0, which shifts that node in turn.
     */
    public void insertBit(int index, boolean value) {
        if (index >= 64) {
            ensureChild();
            ((CameraFrameBitSet) this.target).insertBit(index - 64, value);
            return;
        }
        long cRes = bits;
        boolean isNegativeRem = (cRes & Long.MIN_VALUE) != 0L; // Equivalent to (cRes & (-0x7fffffffffffffffL - 1)) != 0L
        // Bits below index stay put and the rest move up one; for example bits 0b1011 with
        // insertBit(1, false) becomes 0b10101.
        long mask = (1L << index) - 1L;
        long ends = (cRes & mask) | ((cRes & ~mask) << 1);
        bits = ends;

        // The shift leaves bit index holding a copy of its lower neighbour, so it is always set or
        // cleared explicitly.
        if (value) {
            setBit(index);
        } else {
            clearBit(index);
        }

        // A clear carry with no next node needs no new node; otherwise the carry is pushed even
        // when it is false, so the next node's bits also move up.
        if (!isNegativeRem && this.target == null) {
            return;
        }
        ensureChild();
        ((CameraFrameBitSet) this.target).insertBit(0, isNegativeRem);
    }

    /**
     * Removes the bit at index, returns its previous value, and shifts higher bits down by one,
     * pulling bit 0 of the next node into position 63.
     */
    public boolean removeBit(int index) {
        if (index >= 64) {
            ensureChild();
            return ((CameraFrameBitSet) this.target).removeBit(index - 64);
        }
        long mask = 1L << index;
        boolean isSet = (bits & mask) != 0L;
        bits &= ~mask;
        long lowerMask = mask - 1L;
        // Bit index was just cleared, so rotating right moves bits above it down one and wraps
        // nothing; for example 0b1101 with removeBit(2) gives 0b101.
        bits = (bits & lowerMask) | Long.rotateRight(~lowerMask & bits, 1);
        CameraFrameBitSet next = (CameraFrameBitSet) this.target;
        // Bit 63 is clear after the shift, so it only needs setting when the next node's first bit
        // is set, and that bit is then removed from the next node.
        if (next != null) {
            if (next.getBit(0)) {
                setBit(63);
            }
            ((CameraFrameBitSet) this.target).removeBit(0);
        }
        return isSet;
    }

    /**
     * Zeroes every node but keeps the chain, so later accesses reuse the existing nodes.
     */
    public void clearAll() {
        bits = 0L;
        CameraFrameBitSet next = (CameraFrameBitSet) this.target;
        if (next != null) {
            next.clearAll();
        }
    }

    /**
     * Setting an index of 64 or more creates nodes as needed, one per 64 indices.
     */
    public void setBit(int index) {
        if (index >= 64) {
            ensureChild();
            ((CameraFrameBitSet) this.target).setBit(index - 64);
            return;
        }
        bits |= 1L << index;
    }

    @Override
    public void onFrame(ByteBuffer frameBuffer, int videoType, int sourceId) {
        // Mode 0 is the primary camera; every other mode handles the secondary camera in the
        // default branch below.
        switch (mode) {
            case 0:
                handleFrame(frameBuffer, videoType, sourceId);
                return;
            default:
                // Frames are ignored unless the service has a secondary camera.
                if (((USBCameraService) this.target).secondaryCamera == null) {
                    return;
                }
                // Secondary outputs need frames when the secondary writer is recording video with
                // a secondary output present, or a snapshot is queued for the second output.
                boolean isEncodingNeeded = (((USBCameraService) this.target).hasSecondaryOutput() && ((USBCameraService) this.target).secondaryWriter.isVideoActive()) || !((USBCameraService) this.target).secondSaveQueue.isEmpty();
                // With no primary camera, this camera stands in for it and feeds the first output
                // whenever that output wants frames.
                boolean firstOutputNeeded = (((USBCameraService) this.target).primaryCamera == null && (((USBCameraService) this.target).primaryWriter.isVideoActive() || ((USBCameraService) this.target).recorder.hasClients() || !((USBCameraService) this.target).firstSaveQueue.isEmpty()));

                // Same throttled overlay refresh as the primary path, tracked with future2 on
                // encodeExecutor, so each camera has at most one refresh pending.
                if (((USBCameraService) this.target).hasOverlayText() && (firstOutputNeeded || isEncodingNeeded)) {
                    long now = System.currentTimeMillis();
                    long elapsed = now - bits;
                    if (elapsed >= ((USBCameraService) this.target).lastRecordTime) {
                        bits = now;
                        if (((USBCameraService) this.target).future2 == null || ((USBCameraService) this.target).future2.isDone()) {
                            ((USBCameraService) this.target).future2 = ((USBCameraService) this.target).encodeExecutor.submit(new FrameUpdateRunnable(this, videoType, sourceId, elapsed));
                        }
                    }
                }

                int remaining = frameBuffer.remaining();
                if (((USBCameraService) this.target).primaryCamera == null) {
                    if (!firstOutputNeeded && !((USBCameraService) this.target).motionDetection.isRunning()) {
                        return;
                    }
                    ((USBCameraService) this.target).cameraSource.feedFrame(frameBuffer, videoType, sourceId);
                    if (((USBCameraService) this.target).motionDetection.isRunning()) {
                        ((USBCameraService) this.target).motionDetection.feedFrame(frameBuffer, videoType, sourceId);
                    }
                    if (firstOutputNeeded) {
                        ((USBCameraService) this.target).screenSource.feedFrame(frameBuffer, videoType, sourceId);
                        ((USBCameraService) this.target).blendOverlay(frameBuffer, videoType, sourceId, ((USBCameraService) this.target).encoder3);
                        Object targetD = this.target;
                        ((USBCameraService) targetD).saveSnapshot(frameBuffer, (((USBCameraService) targetD).primaryCamera == null || ((USBCameraService) this.target).secondaryCamera == null) ? ((USBCameraService) this.target).renderFrame(frameBuffer, videoType, sourceId) : null, videoType, sourceId);
                        return;
                    }
                    return;
                } else {
                    // Composite work runs only when the first output is writing video, has a
                    // queued snapshot or recording is active; it holds the service lock that the
                    // primary callback also takes.
                    if (USBCameraService.isEncodingNeeded((USBCameraService) this.target) && (((USBCameraService) this.target).primaryWriter.isVideoActive() || !((USBCameraService) this.target).firstSaveQueue.isEmpty() || ((USBCameraService) this.target).isRecordingActive())) {
                        synchronized (((USBCameraService) this.target).lock) {
                            int displayMode = ((USBCameraService) this.target).displayMode;
                            // In picture-in-picture mode this camera draws its inset over the base
                            // frame copied by the primary callback and emits the result, but only
                            // once that buffer can hold a full frame.
                            if (displayMode == 3) {
                                if (((USBCameraService) this.target).frameBuffer != null && ((USBCameraService) this.target).frameBuffer.capacity() >= remaining) {
                                    UVCCamera.nativePipI420FrameBuffer(((USBCameraService) this.target).frameBuffer, frameBuffer, videoType, sourceId, videoType, sourceId, ((USBCameraService) this.target).pipSize, ((USBCameraService) this.target).pipPadding, ((USBCameraService) this.target).pipPosition, ((USBCameraService) this.target).pipQuality);
                                    USBCameraService outerService3 = (USBCameraService) this.target;
                                    USBCameraService.onVideoFrame(outerService3, outerService3.frameBuffer, videoType, sourceId);
                                }
                            } else if (displayMode == 1) {
                                // Side-by-side and top-and-bottom modes allocate the shared buffer
                                // at twice the frame size and write only their half; the primary
                                // callback emits the composite after adding its own half.
                                if (((USBCameraService) this.target).frameBuffer == null || ((USBCameraService) this.target).frameBuffer.capacity() != remaining * 2) {
                                    ((USBCameraService) this.target).frameBuffer = ByteBuffer.allocateDirect(remaining * 2);
                                }
                                UVCCamera.nativeStereoI420FrameRightBuffer(((USBCameraService) this.target).frameBuffer, frameBuffer, false, false, videoType, sourceId);
                            } else if (displayMode == 2) {
                                if (((USBCameraService) this.target).frameBuffer == null || ((USBCameraService) this.target).frameBuffer.capacity() != remaining * 2) {
                                    ((USBCameraService) this.target).frameBuffer = ByteBuffer.allocateDirect(remaining * 2);
                                }
                                UVCCamera.nativeUpDownI420FrameDownBuffer(((USBCameraService) this.target).frameBuffer, frameBuffer, false, false, videoType, sourceId);
                            }
                        }
                    }

                    // The remaining steps feed only the secondary outputs.
                    if (!isEncodingNeeded) {
                        return;
                    }

                    ((USBCameraService) this.target).cameraSource.feedFrame(frameBuffer, videoType, sourceId);
                    ((USBCameraService) this.target).screenSource.feedFrame(frameBuffer, videoType, sourceId);
                    ((USBCameraService) this.target).blendOverlay(frameBuffer, videoType, sourceId, ((USBCameraService) this.target).encoder3);

                    // Video is written here directly by the secondary writer, not through the
                    // composite.
                    if (((USBCameraService) this.target).secondaryWriter != null && ((USBCameraService) this.target).secondaryWriter.isVideoActive()) {
                        ((USBCameraService) this.target).secondaryWriter.writeVideo(frameBuffer, videoType, sourceId);
                    }

                    // The emptiness check avoids taking the queue lock on frames that have no
                    // pending snapshot.
                    if (((USBCameraService) this.target).secondSaveQueue.isEmpty()) {
                        return;
                    }

                    synchronized (((USBCameraService) this.target).secondSaveQueue) {
                        // Each frame serves exactly one queued snapshot request, in queue order.
                        SnapshotWriter snapshot = (SnapshotWriter) ((USBCameraService) this.target).secondSaveQueue.remove();
                        if (snapshot.writeJpeg(frameBuffer, videoType, sourceId)) {
                            // Saved files are gathered in sizeListMix and handed to a single
                            // ImageSaveTask once the queue drains, so a burst of snapshots yields
                            // one batch.
                            if (((USBCameraService) this.target).mailSnapshot && !snapshot.skipMediaScan) {
                                if (snapshot.uri != null) {
                                    MediaScanEntry sizeEntry = new MediaScanEntry(((USBCameraService) this.target).getApplicationContext(), snapshot.uri, snapshot.mimeType);
                                    ((USBCameraService) this.target).sizeListMix.add(sizeEntry);
                                }
                                if (((USBCameraService) this.target).secondSaveQueue.isEmpty()) {
                                    MediaScanEntry[] sizeFiles = new MediaScanEntry[((USBCameraService) this.target).sizeListMix.size()];
                                    ((USBCameraService) this.target).sizeListMix.toArray(sizeFiles);
                                    ((USBCameraService) this.target).sizeListMix.clear();
                                    new ImageSaveTask((USBCameraService) this.target).execute(sizeFiles);
                                }
                            }
                        } else {
                            ((USBCameraService) this.target).showToast(0, (USBCameraService) this.target, ((USBCameraService) this.target).getString(R.string.snapshot_error));
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public boolean onFramePreprocess(ByteBuffer frameBuffer, int videoType, int sourceId, int isSelectedCamera) {
        // Both branches return the same result and ignore the frame and the other arguments, so
        // whether frames are processed depends only on the service having active outputs.
        switch (mode) {
            case 0:
                return USBCameraService.hasActiveOutputs((USBCameraService) this.target);
            default:
                return USBCameraService.hasActiveOutputs((USBCameraService) this.target);
        }
    }

    @Override
    public void onFrameRateUpdated(float frameRate) {
        // Forwards the rate to the main thread only when dispFps is set, tagging it 0 for mode 0
        // and 1 for the other modes.
        switch (mode) {
            case 0:
                if (((USBCameraService) this.target).dispFps) {
                    ((USBCameraService) this.target).runOnMainThread(new FrameRunnable(this, frameRate, 0));
                    return;
                }
                return;
            default:
                if (((USBCameraService) this.target).dispFps) {
                    ((USBCameraService) this.target).runOnMainThread(new FrameRunnable(this, frameRate, 1));
                    return;
                }
                return;
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        // Only the primary camera records the preview size and announces it with status broadcast
        // 20, -1; other modes ignore size changes.
        switch (mode) {
            case 0:
                ((USBCameraService) this.target).previewWidth = width;
                ((USBCameraService) this.target).previewHeight = height;
                ((USBCameraService) this.target).sendStatusBroadcast(20, -1);
                return;
            default:
        }
    }

    @Override
    public void onStillFrame(ByteBuffer frameBuffer, int videoType, int sourceId) {
        // Still frames are ignored in every mode.
        switch (mode) {
            default:
        }
    }

    @Override
    public String toString() {
        // A bit-set node prints its chain with the last node first and "xx" between nodes, leading
        // zeros dropped; for example a node with bits 5 followed by a node with bits 1 prints
        // "1xx101".
        switch (mode) {
            case 2:
                if (this.target == null) {
                    return Long.toBinaryString(bits);
                }
                return ((CameraFrameBitSet) this.target).toString() + "xx" + Long.toBinaryString(bits);
            default:
                return super.toString();
        }
    }
}
