/*
 * Opens the voice delay unit picker when the fragment's unit button is clicked. It lists the label
 * array in a ListView inside a themed AlertDialog with a centered custom title. Item clicks go to
 * VoiceModeItemClick, which reads back this object's fragment, items and editor. The dialog is
 * stored on the fragment so that handler can dismiss it.
 */
package app.fragments2;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.StyleRes;
import res.ViewIds;

class VoiceModePicker implements View.OnClickListener {

    final VoiceFragment fragment;

    final String[] items;

    final SharedPreferences.Editor editor;

    VoiceModePicker(VoiceFragment fragment, String[] items, SharedPreferences.Editor editor) {
        this.fragment = fragment;
        this.items = items;
        this.editor = editor;
    }

    @Override
    public void onClick(View view) {
        ListView modeView = new ListView(fragment.getActivity());
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(fragment.getActivity(),
                LayoutIds.listItem, ViewIds.listItemText, items);
        modeView.setAdapter(modeAdapter);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(fragment.getActivity(),
                        StyleRes.dialog_theme);
        builder.setView(modeView);
        TextView title = new TextView(fragment.getActivity());
        title.setText(fragment.getString(PrefKeys.delay_unit_title));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(fragment.getResources().getColor(ColorRes.dialog_title));
        title.setTextSize(20f);

        builder.setCustomTitle(title);
        // The handler is given this picker so it writes through the same editor that onCreateView
        // created.
        modeView.setOnItemClickListener(new VoiceModeItemClick(this));
        fragment.modeDialog = builder.create();
        fragment.modeDialog.show();

        // The size is set after show(), at 200 by 180 dp converted through the screen density; at
        // a density of 3.0 that is 600 by 540 pixels.
        DisplayMetrics displayMetrics = fragment.getResources().getDisplayMetrics();
        fragment.modeDialog.getWindow().setLayout(
                (int) (200 * displayMetrics.density), (int) (180 * displayMetrics.density));
    }
}
