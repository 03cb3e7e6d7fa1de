/*
 * Handles a pick in the voice delay unit dialog. It stores the code at the same position in
 * delay_unit_values under voice_delay_unit and the position under voice_delay_unit_index, then
 * relabels the fragment's button and closes the dialog, so both arrays must list the units in the
 * same order.
 */
package app.fragments2;

import android.view.View;
import android.widget.AdapterView;

import res.ArrayIds;
import res.PrefKeys;

class VoiceModeItemClick implements AdapterView.OnItemClickListener {

    final VoiceModePicker picker;

    VoiceModeItemClick(VoiceModePicker picker) {
        this.picker = picker;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String[] values = picker.fragment.getResources().getStringArray(ArrayIds.delay_unit_values);
        picker.editor.putString(picker.fragment.getString(PrefKeys.voice_delay_unit), values[position]);
        picker.editor.putInt(picker.fragment.getString(PrefKeys.voice_delay_unit_index), position);
        picker.editor.apply();
        picker.fragment.modeButton.setText(picker.items[position]);
        picker.fragment.modeDialog.dismiss();
    }
}
