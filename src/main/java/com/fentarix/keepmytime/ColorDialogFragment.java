package com.fentarix.keepmytime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the 8 colours in the order of R.array.colors; a choice goes to the host activity's
 * DialogInterface.OnClickListener.
 */
public class ColorDialogFragment extends DialogFragment {

    public static ColorDialogFragment newInstance() {
        return new ColorDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.color_names, (DialogInterface.OnClickListener) getActivity())
                .create();
    }
}
