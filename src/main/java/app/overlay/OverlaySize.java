package app.overlay;

import android.graphics.ImageDecoder;
import android.util.Size;

/**
 * Decodes the watermark into software memory, shrunk to fit maxWidth x maxHeight with its aspect
 * ratio kept. A picture that already fits keeps its size. Software memory lets the pixels be read
 * for the I420 conversion.
 */
public final class OverlaySize implements ImageDecoder.OnHeaderDecodedListener {
    public final int maxWidth;
    public final int maxHeight;

    public OverlaySize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        Size size = info.getSize();
        int width = size.getWidth();
        int height = size.getHeight();
        if (width > maxWidth || height > maxHeight) {
            // e.g. 1000x500 in a 691x388 box: scale min(0.691, 0.776) gives 691x346.
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        }
    }
}
