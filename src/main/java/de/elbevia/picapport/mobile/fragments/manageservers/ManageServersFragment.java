/*
 * Keeps a form of name and URL fields above a list of stored servers, backed by a ServersTable
 * that stays open while the fragment is resumed. A tap on the list selects an entry into
 * editedServer, which decides whether Save updates or creates. After every save or delete,
 * showServers clears the selection and form and reloads both the in-memory list and the adapter,
 * so list positions and entries stay aligned.
 */
package de.elbevia.picapport.mobile.fragments.manageservers;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.elbevia.picapport.mobile.R;
import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;

import java.util.List;

/**
 * Adds, edits and deletes server entries. A tap on a stored server puts it into the fields; Save
 * then updates it, otherwise Save adds a new entry.
 */
public class ManageServersFragment extends Fragment {

    private ServersTable serversTable;
    /**
     * Kept in the same order as the adapter's names, so a tapped position indexes both;
     * showServers refills the two together.
     */
    private List<ServerObj> servers;
    /**
     * Null means Save creates a new entry; set by a tap on the list and cleared by showServers.
     */
    private ServerObj editedServer;
    private EditText nameField;
    private EditText urlField;
    private ArrayAdapter<String> serverNames;

    public ManageServersFragment() {
        // Required empty public constructor
    }

    public static ManageServersFragment newInstance() {
        ManageServersFragment fragment = new ManageServersFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serversTable = new ServersTable(getActivity());
        // Opened here as well as in onResume, because onCreateView already reads the table through
        // showServers before onResume runs.
        serversTable.open();
    }

    @Override
    public void onResume() {
        super.onResume();
        serversTable.open();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed while paused and reopened in onResume, so table calls are only made between those
        // two.
        serversTable.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_servers, container, false);
        nameField = rootView.findViewById(R.id.manage_servers_name);
        urlField = rootView.findViewById(R.id.manage_servers_url);

        serverNames = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView serverList = rootView.findViewById(R.id.manage_servers_list);
        serverList.setAdapter(serverNames);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editedServer = servers.get(position);
                nameField.setText(editedServer.getName());
                // The URL field shows url and path joined; save builds a new ServerObj from this
                // text and copies its url and path back into the entry.
                urlField.setText(editedServer.getUrl() + editedServer.getUrlPath());
            }
        });

        rootView.findViewById(R.id.manage_servers_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        rootView.findViewById(R.id.manage_servers_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editedServer != null) {
                    // Deletes by id, then showServers clears the selection so a second tap on
                    // Delete does nothing.
                    serversTable.deleteServerObj(editedServer.getId());
                    showServers();
                }
            }
        });
        showServers();
        return rootView;
    }

    /**
     * An empty URL, or one stored for another entry, is refused with a message.
     */
    private void save() {
        String url = urlField.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_url_empty, Toast.LENGTH_LONG).show();
            return;
        }
        ServerObj server = new ServerObj(url, nameField.getText().toString().trim());
        ServerObj stored = serversTable.getServerByUrl(server.getUrl());
        // A stored match is refused unless it is the entry being edited: editing entry 3 and
        // keeping its URL finds entry 3 and is allowed, while a new entry with that URL is
        // refused.
        if (stored != null && (editedServer == null || stored.getId() != editedServer.getId())) {
            Toast.makeText(getActivity(), R.string.msg_url_exists, Toast.LENGTH_LONG).show();
            return;
        }
        if (editedServer == null) {
            serversTable.createServerObj(server);
        } else {
            // The edited object is changed in place, so its id and the fields the form does not
            // show stay as they were when written back.
            editedServer.setName(server.getName());
            editedServer.setUrl(server.getUrl());
            editedServer.setUrlPath(server.getUrlPath());
            serversTable.updateServerObj(editedServer);
        }
        showServers();
    }

    private void showServers() {
        editedServer = null;
        nameField.setText("");
        urlField.setText("");
        servers = serversTable.getAllServers();
        serverNames.clear();
        for (ServerObj server : servers) {
            serverNames.add(server.getName());
        }
    }

    /**
     * Implemented by the activity that contains this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
