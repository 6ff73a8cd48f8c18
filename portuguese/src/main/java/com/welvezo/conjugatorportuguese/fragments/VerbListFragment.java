/*
 * Shows the verb list in a fast-scroll RecyclerView whose adapter lives in VerbsSingleton and is
 * also refreshed by VerbDetailFragment. On a resume with no adapter a LoadAdapter task builds it
 * and calls back onAdapterLoaded, which wires the list; later resumes recompute the filters. The
 * hosting activity must implement Callbacks, which gets a verb's id and infinitive when a row is
 * opened, and it drives the list through setSearchQuery, setFavorites and goToLetter. A row tap
 * either toggles the verb's favorite state through VerbsHelper or is forwarded to the activity.
 */
package com.welvezo.conjugatorportuguese.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.activities.VerbListActivity;
import com.welvezo.conjugatorportuguese.adapters.VerbListAdapter;
import com.welvezo.conjugatorportuguese.asynctask.LoadAdapter;
import com.welvezo.conjugatorportuguese.extras.VerbsHelper;
import com.welvezo.conjugatorportuguese.model.Verb;
import com.welvezo.conjugatorportuguese.singleton.VerbsSingleton;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class VerbListFragment extends Fragment implements LoadAdapter.AdapterLoaded, VerbListAdapter.ClickListener {

    /**
     * Same instance as VerbsSingleton's adapter, taken in setUpRecyclerView; it can be null before
     * LoadAdapter has filled the singleton.
     */
    VerbListAdapter adapter;

    FastScrollRecyclerView recyclerView;
    /**
     * Empty-result message, made visible only by setFavorites.
     */
    TextView tvNoFavs;

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private static final String ARG_VERBS_LIST = "arg_verbs_list";

    // Notifies when a verb is clicked on the list
    private Callbacks mCallbacks = sCallbacks;

    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(long id, String infinitive) {
            //Default interface
        }
    };

    private View rootView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VerbListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the adapter field is kept and onResume
        // does not start the loader again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verb_list, container, false);
        tvNoFavs = rootView.findViewById(R.id.tv_no_favs);

        // Does nothing while the singleton has no adapter; onAdapterLoaded calls it again once one
        // exists.
        setUpRecyclerView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The task reports back later through onAdapterLoaded, so on the pass that starts it the
        // second check normally finds no adapter.
        if(adapter == null) {
            // Init adapter
            LoadAdapter load = new LoadAdapter();
            load.setAdapterLoaded(this);
            load.execute(getContext());
        }

        // Recomputes the filters and redraws, so rows reflect any change to the shared adapter's
        // data.
        if(adapter != null) {
            adapter.recalculateFilters();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAdapterLoaded() {
        // The task may finish after the fragment is detached; then the view is left alone.
        if (isAdded()) {
            setUpRecyclerView();
        }
    }

    private void setUpRecyclerView() {
        adapter = VerbsSingleton.getInstance().getAdapter();
        if(adapter != null) {
            adapter.setClickListener(this);
            recyclerView = rootView.findViewById(R.id.rv_verblist);

            if(recyclerView != null) {
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(VerbsSingleton.getInstance().getAdapter());
                DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                recyclerView.addItemDecoration(itemDecoration);
                // When a fast-scroll drag ends, the section of the first visible row is passed to
                // VerbListActivity.marcarTab; the cast requires the host to be that activity.
                recyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {

                    @Override
                    public void onFastScrollStart() {
                    }

                    @Override
                    public void onFastScrollStop() {
                        // After scrolling, update the tab to launch
                        final int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                        final int section = adapter.getSectionForPosition(firstVisiblePosition);
                        ((VerbListActivity) getActivity()).marcarTab(section);
                    }
                });
            }
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach, so mCallbacks never holds a host lacking the interface.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sCallbacks;
    }

    @Override
    public void onItemClicked(long id, int action) {
        // The verb is found by id; the adapter's action constant chooses between toggling favorite
        // and opening the detail.
        Verb v =  VerbsHelper.findVerbById(id);

        switch(action) {
            // Toggle favorite
            case VerbListAdapter.ACTION_FAVORITE:
                // Flips the stored favorite flag to its opposite, then redraws the rows.
                if(VerbsHelper.isFavorite(v.getId())) {
                    VerbsHelper.setFavorite(false, v.getId());
                    adapter.notifyDataSetChanged();
                } else {
                    VerbsHelper.setFavorite(true, v.getId());
                    adapter.notifyDataSetChanged();
                }
                break;

            // Open detail
            case VerbListAdapter.ACTION_VIEW:
                mCallbacks.onItemSelected(v.getId(), v.getInfinitive());
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setSearchQuery(String query) {
        if(adapter != null) {
            tvNoFavs.setVisibility(View.GONE);
            // Queries shorter than two characters, null or empty included, clear the search and
            // re-enable fast scrolling; "a" shows the full list while "ab" filters it.
            if (query == null || query.length() < 2) {
                // Both branches turn the favorites filter off, so a search always covers all
                // verbs.
                adapter.setFavorites(false);
                adapter.setSearchQuery("");
                adapter.recalculateFilters();
                adapter.notifyDataSetChanged();

                recyclerView.setFastScrollEnabled(true);

            } else {
                adapter.setFavorites(false);
                adapter.setSearchQuery(query);
                adapter.recalculateFilters();
                adapter.notifyDataSetChanged();

                recyclerView.setFastScrollEnabled(false);
            }
        }
    }

    public void setFavorites(boolean setOn) {
        if(adapter != null) {

            // Favorites mode clears any search, and fast scroll stays off while it is on.
            adapter.setFavorites(setOn);
            adapter.setSearchQuery("");

            tvNoFavs.setVisibility(View.GONE);

            recyclerView.setFastScrollEnabled(!setOn);

            // recalculateFilters returns the number of remaining rows; zero shows the empty
            // message.
            int results = adapter.recalculateFilters();
            if(results == 0)
                tvNoFavs.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();

        }

    }

    public void goToLetter(int index) {
        // The index is bounded by the length of the alphabet string resource; the section's
        // position is clamped at 0 and that row is scrolled to the top.
        if(recyclerView != null && index >= 0 && index < getResources().getString(R.string.alphabet).length()) {
            final int position = Math.max(((VerbListAdapter) recyclerView.getAdapter()).getPositionForSection(index), 0);
            ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(long id, String infinitive);
    }
}
