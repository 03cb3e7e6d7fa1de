/*
 * Handles a tap on a row of the Nd dialog: saves the chosen factor and index to preferences,
 * updates the fragment's button label and exposure, then closes the dialog.
 */
package app.exposure;

import android.view.View;
import android.widget.AdapterView;

import res.ArrayIds;
import res.PrefKeys;

class NdItemListener
        implements AdapterView.OnItemClickListener
{
    final NdClickListener clickListener;

    NdItemListener(NdClickListener aListener)
    {
        clickListener = aListener;
    }

    @Override
    public void onItemClick(AdapterView<?> aAdapterView, View view, int aPosition, long aId)
    {
        // NdFactors is read at the same position as ndFilters, so it needs at least as many
        // entries, in the same order.
        String[] ndFactors = clickListener.fragment.getResources().getStringArray(ArrayIds.NdFactors);
        clickListener.editor.putString(clickListener.fragment.getString(PrefKeys.NdFactorText), ndFactors[aPosition]);
        clickListener.editor.putInt(clickListener.fragment.getString(PrefKeys.NdIndex), aPosition);
        clickListener.editor.apply();
        clickListener.fragment.ndButton.setText(clickListener.ndFilters[aPosition]);
        clickListener.fragment.updateExposure();
        clickListener.fragment.ndDialog.dismiss();
    }
}
