/*
 * Saves a chosen sound mode: the clicked position picks both the value from sound_mode_values and
 * the label from the opener's names, so both arrays must share order and length. The value and
 * index are written through the fragment's editor, the button text is updated and the dialog is
 * dismissed.
 */
package app.fragments2;

import android.view.View;
import android.widget.AdapterView;

import res.ArrayIds;
import res.PrefKeys;

class SoundModeItemListener implements AdapterView.OnItemClickListener
{
final SoundModeDialogOpener opener;

SoundModeItemListener(SoundModeDialogOpener opener)
{
    this.opener = opener;
}

@Override
public void onItemClick(AdapterView<?> parent, View v, int position, long id)
{
    String[] clapModeValues = opener.fragment.getResources().getStringArray(ArrayIds.sound_mode_values);
    // The value written here picks the delay multiplier in SoundMeterFragment's handler, and the
    // index picks the button label when the view is created.
    opener.editor.putString(opener.fragment.getString(PrefKeys.sound_mode_value), clapModeValues[position]);
    opener.editor.putInt(opener.fragment.getString(PrefKeys.sound_mode_index), position);
    opener.editor.apply();

    opener.fragment.modeButton.setText(opener.items[position]);
    opener.fragment.modeDialog.dismiss();
}
}
