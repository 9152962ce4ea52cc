package edu.solnorex.constellation.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.fragment.RoboDialogFragment;

public abstract class BaseDialogFragment extends RoboDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A layout id of 0 or less keeps the view from super.onCreateView.
        if (getLayoutId() > 0) {
            view = inflater.inflate(getLayoutId(), container, false);
        }
        return view;
    }

    protected abstract int getLayoutId();

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal also removes this fragment from its fragment manager. A dialog closed
        // while its activity is recreated has left the manager by then, and comes back with it.
        if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commit();
        super.onDismiss(dialog);
    }

}
