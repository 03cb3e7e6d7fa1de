/*
 * Scans for Bluetooth LE devices whose names start with "PT" and shows up to eight of them in
 * fixed icon and name slots over a ripple animation. setScanning(true) clears the slots, starts
 * the ripple and the scan through the activity's scanCallback, and schedules a stop after five
 * seconds. addDevice, called from outside, fills the next free slot. Tapping a slot stops the
 * scan, stores that device's address in shared preferences and asks app to connect. The list index
 * in devices, deviceIcons and deviceNames is the slot number, so the three lists must stay in
 * step.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.RippleBackground;

import res.ActionCodes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

import java.util.ArrayList;

public class BluetoothScanFragment extends Fragment implements View.OnClickListener{
	
	private App app;
	private SharedPreferences preferences;	
	private RippleBackground ripple;
	/**
	 * Found devices in slot order, with at most 8 entries and no duplicates.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayList<ImageView> deviceIcons = new ArrayList<ImageView>(8);
	private ArrayList<TextView> deviceNames = new ArrayList<TextView>(8);
	/**
	 * Holds the scan timeout posted by setScanning(true); removeCallbacksAndMessages(null) clears
	 * it on every start and every stop.
	 */
	private Handler handler = new Handler();	
	
	public void onDestroy() { 
	    super.onDestroy();
	    
	    // Scanning is stopped while handler and ripple still exist; setScanning(false)
	    // dereferences handler, so the nulling below must come after this call.
	    this.app.scanning = false;
	    setScanning(false);
	    
	    // NULLing on Destroy against Leaks
	    this.handler = null;
	    this.preferences = null;
	    this.devices = null;
	    this.ripple = null;
	    this.deviceIcons = null;
	    this.deviceNames = null;

	}
	
	/**
	 * Checks run in order: a device already listed, a full list of 8, a missing name, or a name
	 * not starting with "PT" is ignored. An accepted device goes to the next slot; for example,
	 * the third accepted device gets index 2 and appears in icon and name slot 2.
	 */
	public void addDevice(BluetoothDevice device) {
		if (devices.contains(device)) return;
		if (devices.size() >= 8) return;
		if (device.getName() == null) return;
		if (! device.getName().startsWith("PT")) return;

		this.devices.add(device);
		int index = devices.size() - 1;

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(400);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

		// The icon grows from zero while its name becomes visible; the Y scale overshoots to 1.2
		// before settling at 1 over 400 ms.
		ArrayList<Animator> animatorList = new ArrayList<Animator>();
		animatorList.add(ObjectAnimator.ofFloat(this.deviceIcons.get(index), "ScaleX", 0f, 0.5f, 1f));
		animatorList.add(ObjectAnimator.ofFloat(this.deviceIcons.get(index), "ScaleY", 0f, 1.2f, 1f));
		animatorSet.playTogether(animatorList);
		
		this.deviceIcons.get(index).setVisibility(View.VISIBLE);
		this.deviceNames.get(index).setText(this.devices.get(index).getName());
		this.deviceNames.get(index).setVisibility(View.VISIBLE);
		
		animatorSet.start();

		app.playSound(ActionCodes.ERROR);
	}
	
	public void setScanning(boolean scanning) {
		if (scanning) {
			// Any current connection is reset before a new scan begins.
			this.app.resetConnection();	
			
			// Hide devices
			for(int i = 0; i < 8; i++) this.deviceIcons.get(i).setVisibility(View.INVISIBLE);
			for(int i = 0; i < 8; i++) this.deviceNames.get(i).setVisibility(View.INVISIBLE);
			
			this.devices.clear();
			this.ripple.startRippleAnimation();
			
			// Timeout; one left from an earlier scan would end this one early.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable(){
				public void run() {
					setScanning(false);
					app.counter = 0;					
				}
			}, 5000);
			// With no adapter, the slots are still cleared and the ripple and timeout still run,
			// but no LE scan starts.
			if (this.app.bluetoothAdapter != null) {
				this.app.bluetoothAdapter.startLeScan(((MainActivity)getActivity()).scanCallback);
			}
		} else {
			handler.removeCallbacksAndMessages(null);
			// Every stop cancels the pending timeout and zeroes app.counter, whether it came from
			// the timeout, a tap on a slot or onDestroy.
			this.app.counter = 0;
			if (this.app.bluetoothAdapter != null) {
				this.app.bluetoothAdapter.stopLeScan(((MainActivity)getActivity()).scanCallback);
			}
			// ripple is assigned only in onCreateView and cleared in onDestroy, so it can be null here.
			if (this.ripple != null) this.ripple.stopRippleAnimation();
		}
	}
	
	public void onClick(View v) {
		this.app.resetConnection();
		
		// An id that matches none of the eight slots keeps index 0.
		int index = 0;
		if (v.getId() == ViewIds.device0) {
			index = 0;
		} else if (v.getId() == ViewIds.device1) {
			index = 1;
		} else if (v.getId() == ViewIds.device2) {
			index = 2;
		} else if (v.getId() == ViewIds.device3) {
			index = 3;
		} else if (v.getId() == ViewIds.device4) {
			index = 4;
		} else if (v.getId() == ViewIds.device5) {
			index = 5;
		} else if (v.getId() == ViewIds.device6) {
			index = 6;
		} else if (v.getId() == ViewIds.device7) {
			index = 7;
		}
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(400);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

		ArrayList<Animator> animatorList = new ArrayList<Animator>();
		// Press feedback: the icon shrinks to 0.7 and returns to full size over 400 ms.
		animatorList.add(ObjectAnimator.ofFloat(this.deviceIcons.get(index), "ScaleX", 1.0f, 0.7f, 1.0f));
		animatorList.add(ObjectAnimator.ofFloat(this.deviceIcons.get(index), "ScaleY", 1.0f, 0.7f, 1.0f));
		animatorSet.playTogether(animatorList);
		
		animatorSet.start();

		// Slots are made visible only by addDevice, which has already filled this index. The scan
		// is stopped before the address is saved and the connection is attempted.
		BluetoothDevice bluetoothDevice = this.devices.get(index);
		if (bluetoothDevice == null) return;
		this.setScanning(false);
		
		// Save most recently connected device to shared preferences
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(getString(PrefKeys.PT_SHARED_DEVICE_MAC_KEY), bluetoothDevice.getAddress());
		editor.apply();
		
		// Try to connect with device
		app.counter = 0;		
		this.app.connectDevice();		
	}
	
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    this.app = (App)activity.getApplication();
	    // Attaching this fragment clears the selected program to PROGRAM_NONE.
	    this.app.selectedProgram = App.ProgramType.PROGRAM_NONE;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		View view = inflater.inflate(LayoutIds.fragment_scan, container, false);
		this.ripple = (RippleBackground)view.findViewById(ViewIds.ripple);
		
		// Icons and names must be added in slot order 0 to 7; addDevice and onClick rely on list
		// index matching slot number. A recreated view replaces the previous view's slots.
		this.deviceIcons.clear();
		this.deviceNames.clear();
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device0));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device1));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device2));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device3));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device4));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device5));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device6));
		this.deviceIcons.add((ImageView)view.findViewById(ViewIds.device7));
		for(int i = 0; i < 8; i++) this.deviceIcons.get(i).setOnClickListener(this);
		
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName0));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName1));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName2));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName3));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName4));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName5));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName6));
		this.deviceNames.add((TextView)view.findViewById(ViewIds.deviceName7));

		// Hide devices
		for(int i = 0; i < 8; i++) this.deviceIcons.get(i).setVisibility(View.INVISIBLE);
		for(int i = 0; i < 8; i++) this.deviceNames.get(i).setVisibility(View.INVISIBLE);
		
		// Restart scan on tap
		view.findViewById(ViewIds.backgroundRipple).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (((MainActivity)getActivity()).ensureBluetoothReady()) setScanning(true);
			}
		});
		
		// Start scan initially
		this.app.scanning = true;
		if (((MainActivity)getActivity()).ensureBluetoothReady()) setScanning(true);
	
		return view;
	}
}
