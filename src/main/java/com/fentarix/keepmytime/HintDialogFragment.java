package com.fentarix.keepmytime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The first-run hint of WidgetSettingsActivity; "do not show again" turns it off.
 */
public class HintDialogFragment extends DialogFragment {

    public static HintDialogFragment newInstance() {
        return new HintDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hint_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(WidgetSettingsActivity.DO_NOT_SHOW_PREFERENCE, true).apply();
                    }
                })
                .create();
    }
}
