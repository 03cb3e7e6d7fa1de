/*
 * Handles a pick in the delay-unit dialog: it stores the unit value string and its index, relabels
 * the mode button and dismisses the dialog.
 */
package app.fragments2;

import android.view.View;
import android.widget.AdapterView;

import res.ArrayIds;
import res.PrefKeys;

class ModeItemClickListener implements AdapterView.OnItemClickListener {
    final ModeDialogListener dialogListener;

    ModeItemClickListener(ModeDialogListener listener) {
        dialogListener = listener;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // delayUnitValues and the names list must line up by position, since the same position
        // indexes both; the stored value string is what the light trigger reads to choose its
        // delay multiplier.
        String[] values = dialogListener.fragment.getResources().getStringArray(ArrayIds.delayUnitValues);
        dialogListener.editor.putString(dialogListener.fragment.getString(PrefKeys.delayUnitKey), values[position]);
        dialogListener.editor.putInt(dialogListener.fragment.getString(PrefKeys.delayUnitIndexKey), position);
        dialogListener.editor.apply();
        dialogListener.fragment.modeButton.setText(dialogListener.items[position]);
        dialogListener.fragment.modeDialog.dismiss();
    }
}
