/*
 * Builds the about screen: it inflates the layout, shows the program name from the string
 * resources with a fixed version suffix, and fills three text views with HTML anchors for a mail
 * link, a web link and a privacy policy link. Each link view gets LinkMovementMethod, so a tap on
 * its anchor opens the target.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;

import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class AboutFragment extends Fragment {
	
	private App app;
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.app = (App)getActivity().getApplication();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		View view = inflater.inflate(LayoutIds.fragment_about, container, false);
		((TextView)view.findViewById(ViewIds.selectedProgram)).setText(getString(PrefKeys.PT_NAME) + " V1.31");
    	
    	TextView emailText = (TextView)view.findViewById(ViewIds.emailText);
    	emailText.setClickable(true);
    	// Without LinkMovementMethod the anchor span would be drawn as a link but taps on it would
    	// do nothing; the same pairing is repeated for the other two link views.
    	emailText.setMovementMethod(LinkMovementMethod.getInstance());
    	String email = "info@vendor.example";
    	// Html.fromHtml turns the mailto anchor into a clickable span whose visible text is the
    	// address itself.
    	emailText.setText(Html.fromHtml("<a href='mailto:" + email + "'>" + email + "</a>"));

    	TextView webText = (TextView)view.findViewById(ViewIds.webText);
    	webText.setClickable(true);
    	webText.setMovementMethod(LinkMovementMethod.getInstance());
    	String web = "http://www.vendor.example";
    	webText.setText(Html.fromHtml("<a href='" + web + "'>vendor.example</a>"));

    	TextView tcText = (TextView)view.findViewById(ViewIds.tcText);
    	tcText.setClickable(true);
    	tcText.setMovementMethod(LinkMovementMethod.getInstance());
    	String tc = "https://vendor.example/pages/privacy";
    	tcText.setText(Html.fromHtml("<a href='" + tc + "'>Read our privacy policy</a>"));

		return view;
	}
}
