package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.android.R;

/**
 * The user's preferences: the app's language, the address of the help page and whether the call
 * screen shows call quality details. They are kept under the keys UCSharedPreference reads.
 */
public class Settings extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preferences);
        addPreferencesFromResource(R.xml.settings);

        // Unset values show what UCSharedPreference falls back to.
        ListPreference language = (ListPreference) findPreference(UCSharedPreference.KEY_LANGUAGE);
        language.setValue(UCSharedPreference.getLanguage());

        final EditTextPreference helpUrl = (EditTextPreference) findPreference(UCSharedPreference.KEY_HELP_URL);
        helpUrl.setText(UCSharedPreference.getHelpUrl());
        helpUrl.setSummary(helpUrl.getText());
        helpUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                helpUrl.setSummary((String) newValue);
                return true;
            }
        });
    }
}
