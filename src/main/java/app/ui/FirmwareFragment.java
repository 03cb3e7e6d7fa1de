/*
 * Fragment with no logic of its own; it inflates the firmware layout and keeps no state, so the
 * page shows only what that layout holds.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import res.LayoutIds;

/**
 * The firmware page MainActivity adds for ScreenPage.FIRMWARE. The app holds no firmware image,
 * so the page only says so.
 */
public class FirmwareFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(LayoutIds.fragment_firmware, container, false);
	}
}
