/*
 * Builds the settings screen from fragment_settings and ties each control to a string in the
 * default SharedPreferences. Each control is first set from the stored value, or its default, and
 * only then given a listener. The listener writes the new value with apply on every change, so the
 * stored setting follows the control at once and nothing is written just by opening the screen.
 */
package app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.melrevel.Activity.PrivacyPolicyActivity;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

import app.config.Constants;

/**
 * The app's settings (drawer settings item): the two video player settings the video screens read
 * through CommonUtils.getPreferenceOrDefault (KEY_PREFER_EXTENSION_DECODER, "true"/"false", and
 * KEY_ABR_ALGORITHM, "default"/"random"), kept as strings in the default preferences, and the
 * privacy policy.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // Declared final so the anonymous listeners below can write to it; reads go through
        // CommonUtils.getPreferenceOrDefault, while writes go straight to this object.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        Switch decoderSwitch = root.findViewById(R.id.switch_prefer_extension_decoder);
        // parseBoolean gives true only for "true", in any letter case, so a missing setting
        // (default "false") or any other stored text leaves the switch off; it is set before the
        // listener exists, so this does not write back.
        decoderSwitch.setChecked(Boolean.parseBoolean(CommonUtils.getPreferenceOrDefault(getContext(),
                "KEY_PREFER_EXTENSION_DECODER", Constants.DEFAULT_PREFER_EXTENSION_DECODER)));
        decoderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // String.valueOf stores "true" or "false", the exact forms parseBoolean reads back
                // above.
                preferences.edit().putString("KEY_PREFER_EXTENSION_DECODER", String.valueOf(isChecked)).apply();
            }
        });

        RadioGroup abrGroup = root.findViewById(R.id.radioGroup_abr_algorithm);
        // Only the exact string "random" selects the random button; "default", a missing value or
        // any other text shows the default button.
        abrGroup.check("random".equals(CommonUtils.getPreferenceOrDefault(getContext(), "KEY_ABR_ALGORITHM", "default"))
                ? R.id.radio_abr_random : R.id.radio_abr_default);
        abrGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the random button is stored as "default".
                preferences.edit().putString("KEY_ABR_ALGORITHM", checkedId == R.id.radio_abr_random ? "random" : "default").apply();
            }
        });

        root.findViewById(R.id.textView_settings_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy screen from the hosting activity.
                startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
            }
        });
        return root;
    }
}
