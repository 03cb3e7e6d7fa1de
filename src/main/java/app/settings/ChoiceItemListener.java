/*
 * Handles a pick in the choice dialog: it saves the chosen value and its index through the shared
 * editor, relabels the fragment's button and closes the dialog.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

import res.ArrayIds;
import res.PrefKeys;

class ChoiceItemListener implements AdapterView.OnItemClickListener
{
    final ChoiceDialogOpener opener;

    ChoiceItemListener(ChoiceDialogOpener opener) {
        this.opener = opener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // arc_choice_values must follow the same order as the labels and be at least as long,
        // because one position indexes both arrays.
        String[] values = this.opener.fragment.getResources().getStringArray(ArrayIds.arc_choice_values);

        this.opener.editor.putString(this.opener.fragment.getString(PrefKeys.pref_arc_choice_value), values[position]);
        this.opener.editor.putInt(this.opener.fragment.getString(PrefKeys.pref_arc_choice_index), position);
        this.opener.editor.apply();

        this.opener.fragment.selectButton.setText(this.opener.choices[position]);
        this.opener.fragment.dialog.dismiss();
    }
}
