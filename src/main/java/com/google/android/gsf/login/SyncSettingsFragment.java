package com.google.android.gsf.login;

import android.content.SyncAdapterType;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A checkable list of the user-visible sync adapters of the activity's account ("authAccount"
 * extra), one SyncSettingsItem per row, kept current by a SyncSettingsObserver. Rows start
 * checked; a row the user unchecked stays unchecked when the list is refreshed.
 */
public class SyncSettingsFragment extends ListFragment
        implements SyncSettingsObserver.OnSyncSettingsChangedListener {

    public static class SyncSettingsItem implements Serializable, Comparable<SyncSettingsItem> {
        public final SyncAdapterType adapterType;
        public final String label;

        public SyncSettingsItem(SyncAdapterType type, String label) {
            this.adapterType = type;
            this.label = label;
        }

        public SyncAdapterType getSyncAdapterType() {
            return adapterType;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(SyncSettingsItem another) {
            return label.compareTo(another.label);
        }
    }

    private SyncSettingsObserver mObserver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mObserver = new SyncSettingsObserver(getActivity(),
                getActivity().getIntent().getStringExtra("authAccount"), this);
    }

    @Override
    public void onDestroy() {
        if (mObserver != null) mObserver.destroy();
        super.onDestroy();
    }

    public void onSyncSettingsChanged(SyncSettingsObserver observer, List<SyncSettingsItem> items) {
        // A refresh posted before destroy() may arrive after the fragment left its activity.
        if (getActivity() == null) return;
        ListView list = getListView();
        Set<String> unchecked = new HashSet<String>();
        for (int i = 0; i < list.getCount(); i++) {
            if (!list.isItemChecked(i)) {
                unchecked.add(((SyncSettingsItem) list.getItemAtPosition(i)).adapterType.authority);
            }
        }
        setListAdapter(new ArrayAdapter<SyncSettingsItem>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, items));
        for (int i = 0; i < items.size(); i++) {
            list.setItemChecked(i, !unchecked.contains(items.get(i).adapterType.authority));
        }
    }
}
