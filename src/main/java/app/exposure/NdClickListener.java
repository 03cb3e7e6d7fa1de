/*
 * Shows a selection dialog listing the strings in ndFilters when the view is tapped. The dialog
 * has a centred all-caps title, a cancel button and a fixed size, and is kept in the fragment's
 * ndDialog field. Row taps go to an NdItemListener, which uses this object's fragment, labels and
 * editor to save the choice.
 */
package app.exposure;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.StyleRes;
import res.ViewIds;

class NdClickListener
        implements View.OnClickListener
{
    final Rule600Fragment fragment;
    final String[] ndFilters;
    /**
     * Shared with NdItemListener, which writes the chosen entry and applies it.
     */
    final SharedPreferences.Editor editor;

    NdClickListener(Rule600Fragment aRule600Fragment, String[] aNdFilters, SharedPreferences.Editor aEditor)
    {
        fragment = aRule600Fragment;
        ndFilters = aNdFilters;
        editor = aEditor;
    }

    @Override
    public void onClick(View v)
    {
        ListView listView = new ListView(fragment.getActivity());
        listView.setAdapter(new ArrayAdapter(fragment.getActivity(), LayoutIds.listItem, ViewIds.listItemText, ndFilters));

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), StyleRes.DialogStyle);

        builder.setView(listView);

        TextView title = new TextView(fragment.getActivity());
        title.setText(fragment.getString(PrefKeys.NdDialogTitle));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(fragment.getResources().getColor(ColorRes.TextColor));
        title.setTextSize(20);
        title.setAllCaps(true);

        builder.setCustomTitle(title);
        // A null listener keeps the default behaviour: tapping the button only dismisses the
        // dialog.
        builder.setPositiveButton(PrefKeys.CancelLabel, null);

        listView.setOnItemClickListener(new NdItemListener(this));

        // Stored on the fragment before show so NdItemListener can dismiss it after a choice.
        fragment.ndDialog = builder.create();
        fragment.ndDialog.show();

        // Fetched after show(), since the dialog builds its buttons then; the null check covers a
        // missing button.
        Button button = fragment.ndDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
        {
            button.setBackgroundColor(fragment.getResources().getColor(ColorRes.ButtonColor));
            button.setTextColor(fragment.getResources().getColor(ColorRes.TextColor));
            button.setTextSize(20);
        }

        DisplayMetrics dm = fragment.getResources().getDisplayMetrics();
        // Multiplying by density turns dp into pixels: at density 2.0 the window is 640 by 960.
        fragment.ndDialog.getWindow().setLayout((int)(320 * dm.density), (int)(480 * dm.density));
    }
}
