package com.fenmetro.huepower.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.fenmetro.huepower.R;

/**
 * Tells the user that the light cannot be reached. OK only closes the dialog.
 */
public class UnreachableLightDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.light_unreachable)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
