/*
 * Shows timelapse settings on three linked wheels and keeps each within bounds derived from stored
 * shot settings and the other wheels' positions. Each wheel's change listener re-parses the shot
 * count, interval and step preferences, computes a limit and, when the current index is past it,
 * calls onItemSelected to move the wheel back. The bounds cascade: the second wheel's limit
 * depends on the first, and the third's on both. The action button shows the serial number when
 * the activity isn't ready and otherwise starts the program.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtButton;
import com.quanetro.pluto.helper.ExtSpinnerWheel;

import res.ArrayIds;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class TimelapseSettingsFragment extends Fragment implements View.OnClickListener
{
    private App app;
    private MainActivity mainActivity;
    private SharedPreferences preferences;
    private ExtButton button;
    private ExtSpinnerWheel firstWheel;
    private ExtSpinnerWheel secondWheel;
    private ExtSpinnerWheel thirdWheel;
    double ratio = 1.0;
    double offsetX = 0.0;
    double offsetY = 0.0;

    int shotCount;
    int shotStep;
    int shotInterval;

    /**
     * Only its length is used, as the number of positions on the first wheel.
     */
    String[] values;

    private final static String TAG = "TimelapseSettingsFragment";

    @Override
    public void onClick(View v)
    {
        if ( !mainActivity.isReady() )
        {
            mainActivity.showSerialNo();
        }
        else
        {
            mainActivity.startProgram();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.app = (App)(activity.getApplication());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mainActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(LayoutIds.fragmentTimelapseSettings, container, false);

        button = view.findViewById(ViewIds.actionButton);
        button.setOnClickListener(this);

        firstWheel = view.findViewById(ViewIds.firstWheel);
        secondWheel = view.findViewById(ViewIds.secondWheel);
        thirdWheel = view.findViewById(ViewIds.thirdWheel);

        values = getResources().getStringArray(ArrayIds.wheelValues);

        // Each listener re-reads the settings and pulls its wheel back into the allowed range.
        firstWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener(){
            @Override
            public void onDataChanged(String selectedValue)
            {
                // Each stored value is a string parsed as an int, with defaults 1000, 3 and 1; a
                // value that isn't a whole number makes parseInt throw NumberFormatException.
                shotCount = Integer.parseInt(preferences.getString(getString(PrefKeys.shotCountKey), "1000"));
                shotInterval = Integer.parseInt(preferences.getString(getString(PrefKeys.shotIntervalKey), "3"));
                shotStep = Integer.parseInt(preferences.getString(getString(PrefKeys.shotStepKey), "1"));

                int firstWheelIndex = firstWheel.getCurrentItem();

                Log.e(TAG, " " + shotCount + " " + shotInterval + " " + shotStep);

                // Keeps a margin at both ends. Example: interval 3 and step 1 give left 1; with 10
                // values right is 8, so index 0 moves to 1 and index 9 to 8.
                int left = ((shotInterval - 1) / 2) * shotStep;
                int right = (values.length - left) - 1;
                if ( firstWheelIndex < left)
                {
                    firstWheel.onItemSelected(left, true);
                }
                else if ( firstWheelIndex > right )
                {
                    firstWheel.onItemSelected(right, true);
                }
            }
        });

        secondWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener(){
            @Override
            public void onDataChanged( String selectedValue)
            {
                shotCount = Integer.parseInt(preferences.getString(getString(PrefKeys.shotCountKey), "1000"));
                shotInterval = Integer.parseInt(preferences.getString(getString(PrefKeys.shotIntervalKey), "3"));
                shotStep = Integer.parseInt(preferences.getString(getString(PrefKeys.shotStepKey), "1"));

                int firstWheelIndex = firstWheel.getCurrentItem();
                int secondWheelIndex = secondWheel.getCurrentItem();

                Log.e(TAG, " " + shotCount + " " + shotInterval + " " + shotStep);

                // The limit is the room on each side of the first wheel divided by the step, less
                // one, taking the smaller side. Example: 10 values, step 1, first index 4 give 3
                // and 4, so a second index above 3 snaps to 3. A step of 0 throws
                // ArithmeticException.
                int left = (firstWheelIndex / shotStep) - 1;
                int right = ((values.length - 1) - firstWheelIndex) / shotStep - 1;

                if ( left > right )
                {
                    left = right;
                }

                // Only an upper bound is enforced here.
                if ( secondWheelIndex > left )
                {
                    secondWheel.onItemSelected(left, true);
                }
            }
        });

        thirdWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener(){
            @Override
            public void onDataChanged( String selectedValue)
            {
                shotCount = Integer.parseInt(preferences.getString(getString(PrefKeys.shotCountKey), "1000"));
                shotInterval = Integer.parseInt(preferences.getString(getString(PrefKeys.shotIntervalKey), "3"));
                shotStep = Integer.parseInt(preferences.getString(getString(PrefKeys.shotStepKey), "1"));

                int firstWheelIndex = firstWheel.getCurrentItem();
                int secondWheelIndex = secondWheel.getCurrentItem();

                Log.e(TAG, " " + shotCount + " " + shotInterval + " " + shotStep);

                // The second index plus one is the divisor, so it is never zero for a non-negative
                // index; the limit is the smaller side's room in those units.
                int left = (firstWheelIndex / (secondWheelIndex + 1));
                int right = ((values.length - 1) - firstWheelIndex) / (secondWheelIndex + 1);

                if ( left > right )
                    left = right;

                // The third wheel's index is looked up in a separate string array and parsed as an
                // int, so that array must be at least as long as the wheel and hold whole numbers.
                int selectedRangeIntervals = Integer.parseInt(getResources().getStringArray(ArrayIds.rangeIntervals)[thirdWheel.getCurrentItem()]);

                if ( selectedRangeIntervals > left )
                {
                    // Picks the replacement index from the limit: at least 9 gives 4, at least 6
                    // gives 3, at least 3 gives 2, exactly 2 gives 1, below 2 gives 0. Example:
                    // first index 4, second 0 and 10 values give limit 4, so index 2.
                    int selectValue = 0;
                    if(left >= 9)
                    {
                        selectValue = 4;
                    }
                    else if(left >= 6)
                    {
                        selectValue = 3;
                    }
                    else if(left >= 3)
                    {
                        selectValue = 2;
                    }
                    else if(left >= 2)
                    {
                        selectValue = 1;
                    }

                    thirdWheel.onItemSelected(selectValue, true);
                }
            }
        });

        return view;
    }
}
