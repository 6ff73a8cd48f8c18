package com.welvezo.conjugatorspanish.fragments;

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
import androidx.recyclerview.widget.RecyclerView;

import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.activities.VerbListActivity;
import com.welvezo.conjugatorspanish.adapters.VerbListAdapter;
import com.welvezo.conjugatorspanish.asynctask.LoadAdapter;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.model.Verb;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * A fragment representing a list of Verbs.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class VerbListFragment extends Fragment implements LoadAdapter.AdapterLoaded, VerbListAdapter.ClickListener {

    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String ARG_VERBS_LIST = "arg_verbs_list";
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(long id, String infinitive) {
        }
    };
    VerbListAdapter adapter;
    TextView tvNoFavs;
    FastScrollRecyclerView recyclerView;
    private View rootView;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VerbListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verb_list, container, false);
        tvNoFavs = rootView.findViewById(R.id.tv_no_favs);
        setUpRecyclerView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            // The adapter is stored in the singleton. If not loaded retrieve it
            LoadAdapter loadAdapter = new LoadAdapter();
            loadAdapter.setAdapterLoaded(this);
            loadAdapter.execute(getContext());
        }
        if (adapter != null) {
            // It is necessary to recalculate the filters and add them to the adapter
            adapter.recalculateFilters();
            adapter.notifyDataSetChanged();
        }
    }

    //Used to set up the recyclerview once the adapter is ready in a singleton
    @Override
    public void onAdapterLoaded() {
        if (isAdded()) {
            setUpRecyclerView();
        }
    }

    private void setUpRecyclerView() {
        adapter = VerbsSingleton.getInstance().getAdapter();
        if (adapter != null) {
            adapter.setClickListener(this);
            recyclerView = rootView.findViewById(R.id.rv_verblist);
            if (recyclerView != null) {
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(VerbsSingleton.getInstance().getAdapter());
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                recyclerView.addItemDecoration(dividerItemDecoration);

                recyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
                    @Override
                    public void onFastScrollStart() {
                    }

                    @Override
                    public void onFastScrollStop() {
                        int position = linearLayoutManager.findFirstVisibleItemPosition();
                        int section = adapter.getSectionForPosition(position);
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
    public void onItemClicked(long id, int request) {
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        Verb selectedVerb = VerbsHelper.findVerbById(id);
        switch (request) {
            // Details clicked
            case VerbListAdapter.ACTION_VIEW:
                mCallbacks.onItemSelected(selectedVerb.getId(), selectedVerb.getInfinitive());
                break;
            // Favorite clicked
            case VerbListAdapter.ACTION_FAVORITE:
                if (VerbsHelper.isFavorite(selectedVerb.getId())) {
                    VerbsHelper.setFavorite(false, selectedVerb.getId());
                    adapter.notifyDataSetChanged();
                } else {
                    VerbsHelper.setFavorite(true, selectedVerb.getId());
                    adapter.notifyDataSetChanged();
                }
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

        if (adapter != null) {
            tvNoFavs.setVisibility(View.GONE);
            if (query == null || query.length() < 2) {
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

    public void setFavorites(boolean showFavorites) {
        if (adapter != null) {
            adapter.setFavorites(showFavorites);
            adapter.setSearchQuery("");
            tvNoFavs.setVisibility(View.GONE);
            recyclerView.setFastScrollEnabled(!showFavorites);
            if (adapter.recalculateFilters() == 0) tvNoFavs.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    public void goToLetter(int letterIndex) {

        if (recyclerView != null && letterIndex >= 0 && letterIndex < this.getResources().getString(R.string.alphabet).length()) {
            int idx = ((VerbListAdapter) recyclerView.getAdapter()).getPositionForSection(letterIndex);
            idx = Math.max(idx, 0);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(idx, 0);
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
        void onItemSelected(long id, String inf);
    }

}
