package com.garrirel.popularmovies;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrirel.popularmovies.service.ServiceDeleteImages;

/**
 * A PreferenceFragmentCompat for handling various settings (poster size, image
 * quality and image saving options).
 */

public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {

    private MainActivity activity;
    private PopularMovies app;

    /**
     * List preferences show their display entry rather than the stored value. A value not found in
     * the list leaves the summary unchanged.
     */
    private void applyPreferenceValue(final Preference preference, final String value) {
        if (preference != null) {
            if (preference instanceof ListPreference) {
                final ListPreference listPreference = (ListPreference) preference;
                final int prefIndex = listPreference.findIndexOfValue(value);
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                }
            } else {
                preference.setSummary(value);
            }
        }
    }

    private void refreshSummary(final Preference preference) {
        applyPreferenceValue(preference, readPreferenceValue(preference));
    }

    /**
     * Switch preferences default to true when unset and are returned as "true"/"false". The same
     * form comes from Boolean.toString in onPreferenceChange.
     */
    private String readPreferenceValue(final Preference preference) {
        if (preference == null) {
            return "";
        } else {
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            if (preference instanceof SwitchPreferenceCompat) {
                return "" + sharedPreferences.getBoolean(preference.getKey(), true);
            } else {
                return sharedPreferences.getString(preference.getKey(), "");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set the settings background to white.
        if (view != null) {
            view.setBackgroundColor(Color.WHITE);
        }
        // Fill in the summary fields with the current value of the relevant options, then listen for
        // any updates.
        final ListPreference posterSize = (ListPreference) getPreferenceScreen().findPreference(activity.getString(
                R.string.pref_poster_size_key));
        refreshSummary(posterSize);
        posterSize.setOnPreferenceChangeListener(this);
        final ListPreference imageQuality = (ListPreference) getPreferenceScreen().findPreference(activity.getString(
                R.string.pref_image_quality_key));
        refreshSummary(imageQuality);
        imageQuality.setOnPreferenceChangeListener(this);
        final SwitchPreferenceCompat saveImages = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(activity.getString(
                R.string.pref_save_images_key));
        refreshSummary(saveImages);
        saveImages.setOnPreferenceChangeListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, otherwise this cast throws.
        activity = (MainActivity) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object value) {
        final String key = preference.getKey();
        if (key.equals(activity.getString(R.string.pref_poster_size_key))) {
            // Update the poster size and the layout manager settings.
            final int posterSize = Integer.parseInt(value.toString());
            app.posterAdapter.setPosterSize(posterSize);
            app.posterAdapter.notifyDataSetChanged();
            app.refreshLayoutManager();
            activity.refreshList();
        } else if (key.equals(activity.getString(R.string.pref_image_quality_key))) {
            // Apply the new image quality setting.
            final int imageQuality = Integer.parseInt(value.toString());
            // The new quality is applied before the saved images are removed and the first page is
            // re-fetched.
            app.updateSizeIndexes(imageQuality);
            // Delete all saved off-line poster and backdrop images.
            final Intent startDeleteImages = new Intent(activity, ServiceDeleteImages.class);
            startDeleteImages.putExtra(getString(
                    R.string.pref_save_images_key), false);
            activity.startService(startDeleteImages);
            // Re-download the first page with the new setting (if on a network).
            if (MovieUtils.isOnline(activity)) {
                activity.fetchPage(1);
            }
        } else if (key.equals(activity.getString(R.string.pref_save_images_key))) {
            // Update app's setting.
            app.setSaveImages((Boolean) value);
            // Reattach the images.
            app.posterAdapter.notifyDataSetChanged();
            // If the favourite movies are currently displayed, update the displayed message.
            if (activity.isFavouriteSelected()) {
                activity.removeMessage();
            }
        }
        // Reflect the new settings in the summary field.
        applyPreferenceValue(preference, value.toString());
        // Return true to update the state of the preference with the new value.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set again here, so onCreateView can rely on it. The application must be
        // PopularMovies, otherwise this cast throws.
        activity = (MainActivity) getActivity();
        app = (PopularMovies) getActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(activity.getString(R.string.title_settings));
    }

}
