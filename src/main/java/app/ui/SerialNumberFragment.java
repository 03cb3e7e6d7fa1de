/*
 * Shows the stored serial number read-only when mainActivity.hasValidSerial() accepts it;
 * otherwise it shows an empty field with a submit button. Submit uppercases the entry, saves it
 * under the "SerialNo" preference and runs hasValidSerial again. On success the field is locked
 * and turned green, and the button is hidden.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;

import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class SerialNumberFragment extends Fragment {
	TextView serialLabel;
	EditText serialField;
	Button submitButton;

	private App app;
	private SharedPreferences preferences;
	private MainActivity mainActivity;
	
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
	    this.app = (App)activity.getApplication();
	    this.mainActivity = (MainActivity)activity;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.app = (App)getActivity().getApplication();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		View view = inflater.inflate(LayoutIds.fragment_serial, container, false);
		this.serialLabel = (TextView)view.findViewById(ViewIds.serialTitle);
		this.serialField = (EditText)view.findViewById(ViewIds.serialText);
		this.submitButton = (Button)view.findViewById(ViewIds.submitButton);
		
		// Both branches read and write the same "SerialNo" key, so changing the key in one place
		// must be matched in the others.
		if (mainActivity.hasValidSerial()) {
			serialLabel.setText(getString(PrefKeys.PT_LABEL_SERIAL_NO));
			serialField.setText(this.preferences.getString("SerialNo", ""));
			serialField.setEnabled(false);
			
			submitButton.setVisibility(View.GONE);
		} else {
			serialLabel.setText(getString(PrefKeys.PT_LABEL_ENTER_SERIAL));
			serialField.setText("");
			
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					SharedPreferences.Editor editor = preferences.edit();
					// The value is stored before the check and stays stored whether or not the
					// check passes; a failed check leaves the field editable and the button
					// showing.
					editor.putString("SerialNo", serialField.getText().toString().toUpperCase());
					editor.apply();
					
					if (mainActivity.hasValidSerial()) {
						serialLabel.setText(getString(PrefKeys.PT_LABEL_SERIAL_NO));
						serialField.setText(preferences.getString("SerialNo", ""));
						serialField.setEnabled(false);
						serialField.setTextColor(getResources().getColor(ColorRes.PT_COLOR_GREEN));
						
						submitButton.setVisibility(View.GONE);
					}
				}
			});
		}
		
		// Focus is requested for the field in both branches, including when it has just been
		// disabled.
		serialField.requestFocus();
				
		return view;
	}
}
