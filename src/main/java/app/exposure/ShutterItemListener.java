/*
 * Handles a tap on a shutter dialog row: stores the chosen speed label and its index, shows the
 * label on the fragment's shutterButton, recomputes exposure and closes the dialog.
 */
package app.exposure;

import android.view.View;
import android.widget.AdapterView;

import res.PrefKeys;

class ShutterItemListener
        implements AdapterView.OnItemClickListener
{
    final ShutterClickListener clickListener;

    ShutterItemListener(ShutterClickListener aListener)
    {
        clickListener = aListener;
    }

    @Override
    public void onItemClick(AdapterView<?> aAdapterView, View view, int aPosition, long aId)
    {
        clickListener.editor.putString(clickListener.fragment.getString(PrefKeys.ShutterSpeedText), clickListener.shutterSpeeds[aPosition]);
        clickListener.editor.putInt(clickListener.fragment.getString(PrefKeys.ShutterIndex), aPosition);
        // apply() saves in the background; the in-memory preferences already hold the new values
        // when it returns.
        clickListener.editor.apply();
        clickListener.fragment.shutterButton.setText(clickListener.shutterSpeeds[aPosition]);
        clickListener.fragment.updateExposure();
        clickListener.fragment.shutterDialog.dismiss();
    }
}
