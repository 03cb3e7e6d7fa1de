/*
 * Lists the choices for one setting and saves the one tapped. Its public static fields are written
 * by the settings screen before this screen is shown. optionsArrayId picks the string array that
 * fills the list, and settingKey names the preference that receives the choice.
 */
package app.ui;

import android.app.Activity;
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

import res.LayoutIds;

public class SettingOptionFragment extends Fragment {

	public static String title;
	public static int optionsArrayId;
	public static int defaultValue;
	public static String settingKey;
	private SharedPreferences preferences;
	private ListView list;
	private App app;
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
		
		// The static fields must be set before the view is created, because they hold whatever
		// value was written last.
		String[] typeList = getResources().getStringArray(SettingOptionFragment.optionsArrayId);
		MenuItem[] navItems = new MenuItem[typeList.length];

		for (int i = 0; i < typeList.length; i++) {
			navItems[i] = new NavigationHeader(0, typeList[i]);
		}
		MenuAdapter adapter = new MenuAdapter(getActivity(), LayoutIds.settings_check, navItems);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            	SharedPreferences.Editor editor = preferences.edit();
				// The stored value is the row position, an index into the options array; for
				// example, tapping the third option saves 2. The screen then goes back.
				editor.putInt(SettingOptionFragment.settingKey, position);
				editor.apply();

            	mainActivity.onBackPressed();
			}
		});
				
		return list;
	}
}
