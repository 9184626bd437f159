/*
 * When playback ends, releases the player, clears the owner's mediaPlayer reference and deletes
 * the played file. The boolean result of delete is ignored.
 */
package app.ui.handlers;

import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MjpegServer owner;
    public final File file;

    public PlaybackCompletionListener(MjpegServer owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        player.release();
        this.owner.mediaPlayer = null;
        this.file.delete();
    }
}
