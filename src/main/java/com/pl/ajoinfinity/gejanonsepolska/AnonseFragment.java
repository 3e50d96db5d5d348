package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Shows anonse from Firebase in a ListView. The list is filled only by a ChildEventListener on a
 * path built from the current Filter. The host activity must implement MainActivityCommunication2.
 */
public class AnonseFragment extends Fragment {

    /**
     * Set in onAttach. Every listener callback calls it, so the loading bar hides on the first
     * event of any kind.
     */
    MainActivityCommunication2 mainCallback;

    private final String TAG = "AnonseFragment";

    /** AnonseAdapter for ArrayList of Anons. This is used to show each Anons as a row in a ListView. */
    AnonseAdapter anonseAdapter;

    /**
     * The reference and listener currently registered. They are detached before a new pair is
     * attached, so only one listener feeds the adapter.
     */
    DatabaseReference anonsListRef;
    ChildEventListener anonsListListener;
    Filter filter;
    ListView anonseListView;

    public interface MainActivityCommunication2 {
        void hideLoadingAnonseProgressBar();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface. If not, it throws an exception.
        try { mainCallback = (MainActivityCommunication2) activity; }
        catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement MainActivityCommunication"); }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anonse, container, false);

        // Each new view starts from a fresh Filter; updateFilter replaces it later.
        filter = new Filter(getContext(), getActivity());

        anonseListView = rootView.findViewById(R.id.anonseListView);

        // Create a new Anons adapter with layouts for rows with and without picture
        anonseAdapter = new AnonseAdapter(ShowAnons.TypStrony.SHOW_ANONS, getActivity(),
                R.layout.anons_item, R.layout.anons_item_no_picture, getData());

        // Set the adapter to show the list of anonse
        anonseListView.setAdapter(anonseAdapter);

        // Attached only after setAdapter, because the callbacks read the adapter and
        // anonseListView.
        addAnonseListListener(anonseAdapter);

        return rootView;
    }

    /**
     * Filter Anons according to Filter.
     * @param filter
     */
    public void updateFilter(Filter filter) {
        // Refresh filter
        this.filter = filter;

        // Clear anonsAdapter and fill with new data
        anonseAdapter.clearArrayList();

        // Remove ChildEventListener from previous DatabaseReference
        anonsListRef.removeEventListener(anonsListListener);

        // Add anons listener with new DatabaseReference which will add anons to anonsAdapter
        addAnonseListListener(anonseAdapter);
    }

    /**
     * Create the listener to see changes in the list of anons
     */
    private void addAnonseListListener(final AnonseAdapter anonsAdapter)
    {
        final Context context = getContext();
        // Get currently logged in user uid
        final String currentUid;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // With no signed-in user, currentUid stays null, so only public anonse (or all, for admin) pass
        // the check below.
        if (auth != null && auth.getCurrentUser() != null)
            currentUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        else
            currentUid = null;


        // Get a reference to our anons list
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // The path depends on the filter, so a filter change needs a new reference, not just a new
        // listener.
        anonsListRef = mDatabase.child(Anons.getAnonsListDatabaseReferencesString(context, filter));
        Log.d("addAnonsListListener", "addMessagesListListener: anonsListRef: " + anonsListRef);

        // Create a listener to add each anons to the list
        anonsListListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d("addAnonsListListener", "onChildAdded: " + dataSnapshot);

                mainCallback.hideLoadingAnonseProgressBar();

                // get Added Anons
                Anons anons = dataSnapshot.getValue(Anons.class);

                Log.d("addAnonsListListener", "onChildAdded: admin? " + MainActivity.admin);

                // Show public anons, anons of this user, or all anons for admin
                if ((!BuildConfig.FLAVOR.equals("admin") && (
                        (anons.PUBLISH_STATUS.equals(Anons.PUBLISHED)) // show public anons
                        || anons.uid == currentUid || (currentUid != null && currentUid.equals(anons.uid)) // or by this user
                        || MainActivity.admin                                                               // or admin
                ))
                        || BuildConfig.FLAVOR.equals("admin") )
                {
                    // When the list is full, add an info entry instead
                    if (anonsAdapter.getCount() == 1000){

                        // Reached only at exactly 1000 rows. The incoming item is overwritten as a
                        // placeholder and appended without the filter check. That makes 1001 rows,
                        // so this branch runs once and older items then fail the < 1000 check.
                        anons.setImie("Set Filter to see older entries");
                        anons.setRegion("Set Filter to see older entries");
                        anons.text = "Set Filter to see older entries";
                        anons.email = "Set Filter to see older entries";
                        anons.telefon = "Set Filter to see older entries";
                        anons.miasto = "";
                        anons.kategoria = "";

                        anonsAdapter.add(anons);
                    } else {
                        // Check if new item fits filter
                        if(filter.includes(anons))
                        {
                            // If the anons is newer than the last one in the adapter, insert it and sort newest first
                            if (anonsAdapter.getCount() > 0 && anons.getTimestamp() > anonsAdapter.getItem(anonsAdapter.getCount() - 1).getTimestamp()) {
                                // Save the first visible row and its pixel offset (0 when no child
                                // is laid out), so inserting above does not shift what the user
                                // sees.
                                int index = anonseListView.getFirstVisiblePosition();
                                View v = anonseListView.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();

                                // Rows are kept newest first, so the last row is the oldest. Only
                                // items newer than it are inserted and sorted. E.g. rows 30,20,10
                                // plus 15 give 30,20,15,10. Older ones are appended while under
                                // 1000.
                                anonsAdapter.insert(anons, 0);
                                Log.d("addAnonsListListener", "onChildAdded: anonsAdapter sorting.");
                                anonsAdapter.sort(new Comparator<Anons>() {
                                    @Override
                                    public int compare(Anons anons1, Anons anons2) {
                                        // Larger timestamp sorts earlier.
                                        return Long.compare(anons2.getTimestamp(), anons1.getTimestamp());
                                    }
                                });

                                anonsAdapter.notifyDataSetChanged();

                                // Restore scroll position
                                anonseListView.setSelectionFromTop(index, top);
                            } else if (anonsAdapter.getCount() < 1000)
                                    anonsAdapter.add(anons);

                        }
                    }

                    // Restore saved listView state once enough entries are loaded
                    if (MainActivity.anonseListViewPositionState != null && anonsAdapter.getCount() >= MainActivity.anonseListViewPosition) {
                        // Restore only once the list holds at least as many rows as the saved
                        // first visible position. The state is then cleared so it applies once.
                        Log.d("addAnonsListListener", "trying to restore listview state..");
                        anonseListView.onRestoreInstanceState(MainActivity.anonseListViewPositionState);
                        MainActivity.anonseListViewPositionState = null;
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d("addAnonsListListener", "onChildChanged: " + dataSnapshot);

                mainCallback.hideLoadingAnonseProgressBar();

                Anons anons = dataSnapshot.getValue(Anons.class);
                if (anons.uid != currentUid)
                    onChildRemoved(dataSnapshot); // rebuild the list, so the old row goes
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removal is not applied row by row. The whole list is rebuilt from a new
                // listener, and the scroll state saved here is restored in onChildAdded.
                Log.d("addAnonsListListener", "onChildRemoved: ");

                mainCallback.hideLoadingAnonseProgressBar();

                // Save ListView position
                MainActivity.anonseListViewPositionState = anonseListView.onSaveInstanceState();
                MainActivity.anonseListViewPosition = anonseListView.getFirstVisiblePosition();

                // Stop listening, the listener is added again below
                anonsListRef.removeEventListener(this);

                // Cleared because the new listener is sent every existing child again, which would
                // otherwise duplicate rows.
                anonsAdapter.clearArrayList();

                addAnonseListListener(anonsAdapter);            // reset list
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Order comes from the local sort, so moves only hide the loading bar.
                mainCallback.hideLoadingAnonseProgressBar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("addAnonsListListener", "onCancelled: ");

                        mainCallback.hideLoadingAnonseProgressBar();
            }
        };
        if (anonsListRef != null) {
            anonsListRef.addChildEventListener(anonsListListener);
            // Add a listener to remove progress bar when there are no documents returned
            anonsListRef.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Called once with the full result even when it is empty, where
                            // onChildAdded would never fire.
                            mainCallback.hideLoadingAnonseProgressBar();
                        }

                        @Override
                        public void onCancelled(DatabaseError firebaseError) {

                        }
                    }
            );
        } else
            Log.d("addAnonsListListener", "messagesListListener: messagesListRef = null");
    }


    /**
     * The adapter starts empty; all rows come from the listener.
     */
    private ArrayList<Anons> getData() {
        return new ArrayList<>();
    }

    @Override
    public void onDestroyView() {
        // Detach the listener that onCreateView attached; a recreated view attaches its own
        anonsListRef.removeEventListener(anonsListListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Save ListView state @ onPause
        Log.d(TAG, "saving listview state @ onPause");
        // Saved here so onChildAdded can restore the position after the list reloads.
        MainActivity.anonseListViewPositionState = anonseListView.onSaveInstanceState();
        MainActivity.anonseListViewPosition = anonseListView.getFirstVisiblePosition();

        super.onPause();
    }

}
