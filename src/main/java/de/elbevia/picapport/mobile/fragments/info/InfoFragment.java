/*
 * Builds the info screen from DeviceProperties each time the view is created, writing each value
 * after its localized label, so nothing is cached between openings.
 */
package de.elbevia.picapport.mobile.fragments.info;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.data.DeviceProperties;

/**
 * Shows the app's version and the device's name and id.
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Creation goes through this method with an empty argument bundle, because the framework
     * rebuilds fragments through the no-argument constructor and cannot pass constructor
     * parameters.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        // All three values come from the one DeviceProperties instance for this activity.
        DeviceProperties deviceProperties = DeviceProperties.getInstance(getActivity());
        ((TextView) rootView.findViewById(R.id.info_version)).setText(
                getString(R.string.version) + ": " + deviceProperties.getVersion());
        ((TextView) rootView.findViewById(R.id.info_device_name)).setText(
                getString(R.string.device_name) + ": " + deviceProperties.getDevice_name());
        ((TextView) rootView.findViewById(R.id.info_device_id)).setText(
                getString(R.string.device_id) + ": " + deviceProperties.getDevice_id());
        return rootView;
    }

    /**
     * Implemented by the activity that contains this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
