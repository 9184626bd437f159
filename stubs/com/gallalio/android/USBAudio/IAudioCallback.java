// Stand-in for the USBAudio library's PCM block callback.
package com.gallalio.android.USBAudio;

import java.nio.ByteBuffer;

public interface IAudioCallback {
    void onAudio(ByteBuffer pcm);
}
