/*
 * Shows a settings screen that loads stored preferences into checkboxes and radio groups, then
 * writes each later change back through SharedPreference and applies fullscreen and orientation
 * choices to the host activity at once. A ServersTable is created and opened in onCreate, closed
 * in onPause and opened again in onResume. The hosting context must implement
 * OnFragmentInteractionListener, or onAttach throws. The version label is filled from the app's
 * own package info, with a placeholder if the lookup fails.
 */
package de.elbevia.picapport.mobile.fragments.settings;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.customview.Fullscreen;
import de.elbevia.picapport.mobile.data.db.ServersTable;
import de.elbevia.picapport.mobile.data.sharedpreference.SharedPreference;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class SettingsFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;
	private ServersTable serversTable;
	/**
	 * The activity captured in onCreateView; the change listeners use it later to read and write
	 * preferences.
	 */
	private Context ctx;
	private final SharedPreference sharedPreference = new SharedPreference();

	public SettingsFragment() {
		// Required empty public constructor
	}

	/**
	 * An empty argument Bundle is attached so getArguments() returns a Bundle rather than null.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closed while paused; onResume opens it again.
		serversTable.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		serversTable.open();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be created here, because onPause and onResume call into it without a null check.
		serversTable = new ServersTable(getActivity());
		serversTable.open();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);

		/* Settings view entry */
		RelativeLayout rl_back = rootView
				.findViewById(R.id.rl_back);

		CheckBox checkBox_screen_active = rootView
				.findViewById(R.id.settings_checkBox_screen_active);
		CheckBox checkBox_override_font_size = rootView
				.findViewById(R.id.settings_checkBox_override_system_font_size);

		RadioGroup settings_radio_group_screen_orientaition = rootView
				.findViewById(R.id.settings_radio_group_screen_orientaition);
		RadioButton settings_radioButton_screen_orientaition_h = rootView
				.findViewById(R.id.settings_radioButton_screen_orientaition_h);
		RadioButton settings_radioButton_screen_orientaition_v = rootView
				.findViewById(R.id.settings_radioButton_screen_orientaition_v);
		RadioButton settings_radioButton_screen_orientaition_dynamic = rootView
				.findViewById(R.id.settings_radioButton_screen_orientaition_dynamic);

		final TextView settings_textview_fullscreen = rootView
				.findViewById(R.id.settings_textview_fullscreen);
		final RadioGroup settings_radio_group_fullscreen = rootView
				.findViewById(R.id.settings_radio_group_fullscreen);
		RadioButton settings_radioButton_fullscreen_auto = rootView
				.findViewById(R.id.settings_radioButton_fullscreen_auto);
		RadioButton settings_radioButton_fullscreen_always = rootView
				.findViewById(R.id.settings_radioButton_fullscreen_always);

		final TextView versionNumber = rootView
				.findViewById(R.id.textView_settings_version);

		// Assigned before the preference reads below and before any listener that uses it is
		// registered.
		ctx = getActivity();

		// With no stored value, keeping the screen active defaults to off.
		boolean screenActive = sharedPreference.readBool(ctx,
				SharedPreference.KEY_SCREEN_STAY_ACTIVE, false);
		checkBox_screen_active.setChecked(screenActive);

		// With no stored value, overriding the font size defaults to on.
		boolean overrideFontSize = sharedPreference.readBool(ctx,
				SharedPreference.KEY_OVERRIDE_FONT_SIZE, true);
		checkBox_override_font_size.setChecked(overrideFontSize);

		// Any stored value other than ALWAYS, including the AUTO default, checks the auto button.
		switch (sharedPreference.readString(ctx, SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_AUTO)) {
		case SharedPreference.VALUE_FULLSCREEN_ALWAYS:
			settings_radioButton_fullscreen_always.setChecked(true);
			break;
		default:
			settings_radioButton_fullscreen_auto.setChecked(true);
			break;
		}

		// An unrecognised stored value falls back to dynamic, just like an explicit dynamic value.
		switch (sharedPreference.readString(ctx, SharedPreference.KEY_SCREEN_ORIENTATION,
				SharedPreference.VALUE_SCREEN_ORIENTATION_DYNAMIC)) {
		case SharedPreference.VALUE_SCREEN_ORIENTATION_HORIZONTAL:
			settings_radioButton_screen_orientaition_h.setChecked(true);
			break;
		case SharedPreference.VALUE_SCREEN_ORIENTATION_VERTICAL:
			settings_radioButton_screen_orientaition_v.setChecked(true);
			break;
		case SharedPreference.VALUE_SCREEN_ORIENTATION_DYNAMIC:
			settings_radioButton_screen_orientaition_dynamic.setChecked(true);
			break;
		default:
			settings_radioButton_screen_orientaition_dynamic.setChecked(true);
			break;
		}

		// Listeners are registered only after the stored state has been applied, so the setChecked
		// calls above do not write preferences back or change system UI and orientation.
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the back area leaves through the activity's normal back handling.
				getActivity().onBackPressed();
			}
		});

		checkBox_screen_active
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Stores the new state as soon as the box is toggled.
						sharedPreference.writeBool(ctx, SharedPreference.KEY_SCREEN_STAY_ACTIVE,
								isChecked);
					}
				});

		checkBox_override_font_size
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						sharedPreference.writeBool(ctx,
								SharedPreference.KEY_OVERRIDE_FONT_SIZE, isChecked);
					}
				});

		// Fullscreen modes are offered only on KitKat and newer; on older versions the label,
		// group and both buttons are hidden, so the stored value cannot change there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings_radio_group_fullscreen
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// The choice is stored first and then applied at once: auto shows the
							// system bars again, always hides them.
							switch (checkedId) {
							case R.id.settings_radioButton_fullscreen_auto:
								sharedPreference.writeString(ctx,
										SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_AUTO);
								showSystemUI();
								break;
							case R.id.settings_radioButton_fullscreen_always:
								sharedPreference.writeString(ctx,
										SharedPreference.KEY_FULLSCREEN, SharedPreference.VALUE_FULLSCREEN_ALWAYS);
								hideSystemUI();
								break;
							default:
								break;
							}
						}
					});
		} else {
			// Hiding the group also stops users reaching a control that has no listener on these
			// versions.
			settings_textview_fullscreen.setVisibility(View.GONE);
			settings_radio_group_fullscreen.setVisibility(View.GONE);
			settings_radioButton_fullscreen_auto.setVisibility(View.GONE);
			settings_radioButton_fullscreen_always.setVisibility(View.GONE);
		}

		settings_radio_group_screen_orientaition
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each choice is stored and applied immediately: horizontal requests
						// LANDSCAPE, vertical PORTRAIT, and dynamic SENSOR, which follows the
						// device sensor.
						switch (checkedId) {
						case R.id.settings_radioButton_screen_orientaition_h:
							sharedPreference.writeString(ctx,
									SharedPreference.KEY_SCREEN_ORIENTATION, SharedPreference.VALUE_SCREEN_ORIENTATION_HORIZONTAL);
							getActivity().setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case R.id.settings_radioButton_screen_orientaition_v:
							sharedPreference.writeString(ctx,
									SharedPreference.KEY_SCREEN_ORIENTATION, SharedPreference.VALUE_SCREEN_ORIENTATION_VERTICAL);
							getActivity()
									.setRequestedOrientation(
											ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case R.id.settings_radioButton_screen_orientaition_dynamic:
							sharedPreference.writeString(ctx,
									SharedPreference.KEY_SCREEN_ORIENTATION, SharedPreference.VALUE_SCREEN_ORIENTATION_DYNAMIC);
							getActivity()
									.setRequestedOrientation(
											ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							break;
						default:
							break;
						}
					}

				});

		// Placeholder text that stays on screen if the package lookup below fails.
		String version_name = getString(R.string.version) + ": x.x";

		try {

			// Looks up this app's own package to read its versionName.
			PackageInfo pInfo = getActivity()
					.getPackageManager()
					.getPackageInfo(getActivity().getPackageName(),
							PackageManager.GET_ACTIVITIES);

			version_name = getString(R.string.version) + ": "
					+ pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only printed; the placeholder label is kept.
			e.printStackTrace();
		}
		versionNumber.setText(version_name);

		return rootView;
	}

	/**
	 * Shows the status bar and the system bar.
	 */
	private void showSystemUI() {
		Fullscreen.showSystemUI(getActivity());
	}

	/**
	 * Hides the status bar and the system bar.
	 */
	private void hideSystemUI() {
		Fullscreen.hideSystemUI(getActivity());
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails fast with a RuntimeException when the host does not implement the interface.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to the activity after detaching.
		mListener = null;
	}

	/**
	 * Must be implemented by activities that contain this fragment.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Callback that the hosting context must provide; onAttach enforces it.
		 */
		void onFragmentInteraction(Uri uri);
	}

}
