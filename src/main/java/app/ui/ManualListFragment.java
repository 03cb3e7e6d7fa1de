/*
 * Shows the manual titles from a string array resource as a list and opens ManualActivity for the
 * tapped one. A tap looks up the file name and the title at the same position in two parallel
 * arrays and stores them in ManualActivity's static fields. It then starts the activity, so the
 * activity opens with that selection.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.MenuAdapter;
import com.quanetro.pluto.helper.MenuItem;
import com.quanetro.pluto.helper.NavigationHeader;
import com.quanetro.pluto.menu.ManualActivity;

import res.ArrayIds;
import res.LayoutIds;

public class ManualListFragment extends Fragment {
	
	private App app;
	private ListView list;
	private SharedPreferences preferences;
	private MainActivity mainActivity;
	
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
	    this.app = (App)getActivity().getApplication();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.mainActivity = (MainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.list = (ListView)inflater.inflate(LayoutIds.fragment_navigation_drawer, container, false);

		// Every title becomes a NavigationHeader with id 0, so the list position is the only link
		// between a row and its manual.
		String[] titleList = getResources().getStringArray(ArrayIds.manualTitles);
		MenuItem[] manuals = new MenuItem[titleList.length];

		for(int i = 0; i < titleList.length; i++) {
			manuals[i] = new NavigationHeader(0, titleList[i]);
		}
		MenuAdapter adapter = new MenuAdapter(getActivity(), LayoutIds.settings_item, manuals);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The manuals array must list files in the same order as manualTitles and have at
				// least as many entries; otherwise the tapped position would point at the wrong
				// file or past the end of the array.
				ManualActivity.manualFile = getResources().getStringArray(ArrayIds.manuals)[position];
				ManualActivity.manualTitle = getResources().getStringArray(ArrayIds.manualTitles)[position];
            	Intent intent = new Intent(mainActivity, ManualActivity.class);
            	startActivity(intent);
			}
		});
		
		return list;
	}
}
