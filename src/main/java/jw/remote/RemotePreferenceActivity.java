package jw.remote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class RemotePreferenceActivity extends PreferenceActivity {
	/** The settings that RemoteActivity reads at its next start, kept in the default SharedPreferences. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
