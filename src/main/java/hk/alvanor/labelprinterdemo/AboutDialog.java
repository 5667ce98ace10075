/*
 * Builds the about box in onCreateDialog as an AlertDialog titled with the app name. Its message
 * formats the about_version string with the versionName found in the hosting activity's package
 * info. The OK button has no listener, so it only closes the dialog.
 */
package hk.alvanor.labelprinterdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the app's name and version, with one button that closes it.
 */
public class AboutDialog extends DialogFragment {

    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the dialog still opens, with an empty version in the
            // message.
            version = "";
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
