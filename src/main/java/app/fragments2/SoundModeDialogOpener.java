/*
 * Opens the sound-mode chooser for a SoundMeterFragment: on a click it fills a ListView with the
 * mode names, puts it in an AlertDialog with a centred custom title and shows it. The dialog is
 * stored in the fragment's modeDialog so SoundModeItemListener can dismiss it, and the window is
 * then sized to 200 by 180 density-independent pixels.
 */
package app.fragments2;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.StyleRes;
import res.ViewIds;

class SoundModeDialogOpener implements View.OnClickListener{

/**
 * Fragment, editor and names are read by SoundModeItemListener through this object.
 */
final SoundMeterFragment fragment;
final SharedPreferences.Editor editor;
final String[] items;

SoundModeDialogOpener(SoundMeterFragment fragment, String[] items, SharedPreferences.Editor editor)
{
    this.fragment = fragment;
    this.items = items;
    this.editor = editor;
}

@Override
public void onClick(View v)
{
    // List of the sound modes shown in the dialog
    ListView modeList = new ListView(fragment.getActivity());
    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(fragment.getActivity(), LayoutIds.listItem, ViewIds.listItemText, items);

    modeList.setAdapter(modeAdapter);
    modeList.setClickable(true);

    AlertDialog.Builder modeAlertBuilder = new AlertDialog.Builder(fragment.getActivity(), StyleRes.dialog_theme);
    modeAlertBuilder.setView(modeList);

    TextView modeDialogTitleTV = new TextView(fragment.getActivity());
    modeDialogTitleTV.setText(fragment.getString(PrefKeys.sound_mode_title));
    modeDialogTitleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    modeDialogTitleTV.setTextColor(fragment.getResources().getColor(ColorRes.dialog_title));
    modeDialogTitleTV.setTextSize(20);

    modeAlertBuilder.setCustomTitle(modeDialogTitleTV);


    modeList.setOnItemClickListener(new SoundModeItemListener(this));
    // Stored on the fragment before showing, so the item listener can reach it to dismiss it.
    fragment.modeDialog = modeAlertBuilder.create();
    fragment.modeDialog.show();

    // Resize dialog
    DisplayMetrics displayMetrics = fragment.getResources().getDisplayMetrics();
    Window modeWindow = fragment.modeDialog.getWindow();
    // Set after show(); dp are converted with the screen density, so density 2 gives 400 by 360
    // pixels.
    modeWindow.setLayout((int)(200 * displayMetrics.density), (int)(180 * displayMetrics.density));
}
}
