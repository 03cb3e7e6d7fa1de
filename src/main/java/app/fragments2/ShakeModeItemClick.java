/*
 * Handles a pick in the shake delay unit dialog. It stores the code at the same position in
 * delay_unit_values and the position itself, then relabels the fragment's button and closes the
 * dialog, so the two arrays must list the units in the same order.
 */
package app.fragments2;

import android.view.View;
import android.widget.AdapterView;

import res.ArrayIds;
import res.PrefKeys;

class ShakeModeItemClick implements AdapterView.OnItemClickListener {

    final ShakeModePicker picker;

    ShakeModeItemClick(ShakeModePicker picker) {
        this.picker = picker;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String[] values = picker.fragment.getResources().getStringArray(ArrayIds.delay_unit_values);
        picker.editor.putString(picker.fragment.getString(PrefKeys.shake_delay_unit), values[position]);
        picker.editor.putInt(picker.fragment.getString(PrefKeys.shake_delay_unit_index), position);
        picker.editor.apply();
        picker.fragment.modeButton.setText(picker.items[position]);
        picker.fragment.modeDialog.dismiss();
    }
}
