/*
 * A dialog click listener that marks the dialog closable through AppUtils for any kind other than
 * 0; kind 0 ignores the click.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissDialogListener(int i) {
        this.kind = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) { switch (this.kind) {
            case 0:
                break;
            default:
                AppUtils.setDialogClosable(dialogInterface, true);
                break;
            } }
}
