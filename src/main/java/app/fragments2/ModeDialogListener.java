/*
 * Opens the delay-unit picker: a list dialog over the unit names passed in by the fragment, with a
 * centred accent-coloured title, whose item clicks go to ModeItemClickListener. The created dialog
 * is stored on fragment.modeDialog so that listener can dismiss it.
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
import res.StyleRes;
import res.ViewIds;
import res.PrefKeys;

class ModeDialogListener implements View.OnClickListener {
    final LightTriggerFragment fragment;
    final String[] items;
    final SharedPreferences.Editor editor;

    ModeDialogListener(LightTriggerFragment f, String[] it, SharedPreferences.Editor e) {
        fragment = f;
        items = it;
        editor = e;
    }

    @Override
    public void onClick(View v) {
        ListView list = new ListView(fragment.getActivity());
        list.setAdapter(new ArrayAdapter(fragment.getActivity(), LayoutIds.listItem, ViewIds.listItemText, items));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
            fragment.getActivity(), StyleRes.dialogTheme);
        dialogBuilder.setView(list);

        TextView title = new TextView(fragment.getActivity());
        title.setText(fragment.getString(PrefKeys.delayUnitTitle));
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setTextColor(fragment.getResources().getColor(ColorRes.accent));
        title.setTextSize(20.0F);
        dialogBuilder.setCustomTitle(title);

        // The item listener is given this object so it can reach the fragment, the names and the
        // editor.
        list.setOnItemClickListener(new ModeItemClickListener(this));

        // A new dialog is built on each click and replaces the earlier reference.
        fragment.modeDialog = dialogBuilder.create();
        fragment.modeDialog.show();

        DisplayMetrics dm = fragment.getResources().getDisplayMetrics();
        Window window = fragment.modeDialog.getWindow();
        float density = dm.density;
        // The size is given in dp and converted with the screen density; at density 2.0 the window
        // is 400 by 360 pixels.
        int width = (int)(200.0F * density);
        int height = (int)(180.0F * density);
        window.setLayout(width, height);
    }
}
