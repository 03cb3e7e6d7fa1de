/*
 * Shows or hides a dependent view according to the visibility wheel. The wheel's change listener
 * sets the view to invisible for the value "0" and to visible for anything else. The same rule is
 * applied once at creation from the wheel's current position.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.helper.ExtSpinnerWheel;

import res.LayoutIds;
import res.ViewIds;

public class WheelVisibilityFragment extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(LayoutIds.wheelVisibility, container, false);
        ExtSpinnerWheel wheel = (ExtSpinnerWheel)root.findViewById(ViewIds.visibilityWheel);
        wheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener() {
            @Override
            public void onDataChanged(String newValue) {
                // Hide the dependent view while the wheel value is "0"
                if ("0".equals(newValue)) {
                    // INVISIBLE keeps the view's layout space, so the surrounding layout does not
                    // shift when it toggles.
                    root.findViewById(ViewIds.wheelDependentView).setVisibility(View.INVISIBLE);
                } else {
                    root.findViewById(ViewIds.wheelDependentView).setVisibility(View.VISIBLE);
                }
            }
        });


        // The listener only fires on changes, so the starting state is set here. This check
        // compares item position 0, while the listener compares the value "0", and the two agree
        // only if the first item's value is "0".
        int initialPosition = wheel.getCurrentItem();
        if (initialPosition == 0) {
            root.findViewById(ViewIds.wheelDependentView).setVisibility(View.INVISIBLE);
        } else {
            root.findViewById(ViewIds.wheelDependentView).setVisibility(View.VISIBLE);
        }

        return root;
    }
}
