package com.fentarix.keepmytime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before a deletion. OK deletes the list row at "index" in MainActivity, or the timekeeper
 * of a details screen.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public static ConfirmDialogFragment newInstance(String title, String message, int index) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt(MainActivity.INDEXSTR, index);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof DetailsActivity)
                            ((DetailsActivity) getActivity()).delete();
                        else
                            ((MainActivity) getActivity()).delete(args.getInt(MainActivity.INDEXSTR));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
