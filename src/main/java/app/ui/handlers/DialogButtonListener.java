package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.MultiTypeHolder;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;

import java.io.File;

/**
 * Kind 3 removes the custom font: its file and its preference go, the custom-font preference loses
 * its summary and the font list is enabled again. Kind 6 closes the push-address editor (also after a
 * scan kept it open) and frees the orientation.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogButtonListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 3: {
                MultiTypeHolder holder = (MultiTypeHolder) this.target;
                File fontFile = VideoOverlayFragment.getFontFile((Context) holder.second);
                if (fontFile != null) {
                    fontFile.delete();
                }
                ((SharedPreferences) holder.first).edit().remove("custom_font").commit();
                ((Preference) holder.third).setSummary(null);
                ((Preference) holder.fourth).setEnabled(true);
                return;
            }
            default:
                AppUtils.setDialogClosable(dialog, true);
                ((LivePushListActivity) this.target).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
        }
    }
}
