/*
 * Builds and opens a small dialog listing the choice labels each time the choice button is
 * clicked. The dialog is stored on the fragment before it is shown. ChoiceItemListener receives
 * this opener, and through it reaches the labels, the shared editor and that dialog.
 */
package app.settings;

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
import res.ViewIds;
import res.LayoutIds;
import res.PrefKeys;
import res.StyleRes;

class ChoiceDialogOpener implements View.OnClickListener
{
    final ArcSettingsFragment fragment;
    final String[] choices;
    final SharedPreferences.Editor editor;
    
    ChoiceDialogOpener(ArcSettingsFragment fragment, String[] choices, SharedPreferences.Editor editor) {
        this.fragment = fragment;
        this.choices = choices;
        this.editor = editor;
    }

    @Override
    public void onClick(View v)
    {
        ListView listView = new ListView(this.fragment.getActivity());
        // Each label fills the txt_list_item view of a list_item_choice row, so list positions
        // match the indexes of choices.
        listView.setAdapter(new ArrayAdapter(this.fragment.getActivity(), LayoutIds.list_item_choice, ViewIds.txt_list_item, this.choices));

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this.fragment.getActivity(), StyleRes.ChoiceDialog);
        dBuilder.setView(listView);

        TextView title = new TextView(this.fragment.getActivity());
        title.setText(this.fragment.getString(PrefKeys.title_arc_choice));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(this.fragment.getResources().getColor(ColorRes.dialog_title));
        // The single-argument setTextSize takes scaled pixels (sp).
        title.setTextSize(20.0f);
        dBuilder.setCustomTitle(title);

        listView.setOnItemClickListener(new ChoiceItemListener(this));
        this.fragment.dialog = dBuilder.create();
        this.fragment.dialog.show();

        DisplayMetrics dm = this.fragment.getResources().getDisplayMetrics();
        Window win = this.fragment.dialog.getWindow();
        // Sizes the shown window to 200 by 180 dp converted to pixels; at density 2.0 that is 400
        // by 360.
        win.setLayout((int) (200.0f * dm.density), (int) (180.0f * dm.density));
    }
}
