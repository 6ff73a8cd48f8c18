/*
 * Builds the verb list on a background thread and hands it to the UI through VerbsSingleton. It
 * reads two parallel resource arrays of ids and verb names and marks each verb as saved when a
 * stored conjugation exists for its id. It then sorts the list and wraps it in a VerbListAdapter.
 * The DAO is opened in onPreExecute, queried in doInBackground and closed in onPostExecute, which
 * then stores the adapter and calls the listener. That listener is called without a check, so
 * setAdapterLoaded must be called before execute.
 */
package com.welvezo.conjugatorportuguese.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.adapters.VerbListAdapter;
import com.welvezo.conjugatorportuguese.database.VerbsDAO;
import com.welvezo.conjugatorportuguese.model.Verb;
import com.welvezo.conjugatorportuguese.singleton.VerbsSingleton;

import java.util.ArrayList;
import java.util.Collections;

public class LoadAdapter extends AsyncTask<Context, Void, VerbListAdapter> {

    public interface AdapterLoaded {
        void onAdapterLoaded();
    }

    AdapterLoaded adapterLoaded;
    VerbsDAO mDatasource;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDatasource = new VerbsDAO(MyApplication.getAppContext());
        mDatasource.open();
    }

    @Override
    protected VerbListAdapter doInBackground(Context... contexts) {

        // The two arrays are paired by index, so the verbs array must be at least as long as ids.
        int[] ids = contexts[0].getResources().getIntArray(R.array.array_ids);
        String[] verbs = contexts[0].getResources().getStringArray(R.array.array_verbs);

        ArrayList<Verb> verbsList = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            verbsList.add(new Verb(ids[i], verbs[i], mDatasource.conjugationExists(ids[i])));
        }

        Collections.sort(verbsList);

        // The list is published here, before the adapter exists, so code reading the singleton in
        // between finds a list but no adapter.
        VerbsSingleton.getInstance().setVerbsList(verbsList);

        return new VerbListAdapter(MyApplication.getAppContext(), verbsList);
    }

    @Override
    protected void onPostExecute(VerbListAdapter verbListAdapter) {
        super.onPostExecute(verbListAdapter);
        mDatasource.close();

        VerbsSingleton.getInstance().setAdapter(verbListAdapter);
        adapterLoaded.onAdapterLoaded();
    }

    public void setAdapterLoaded(AdapterLoaded adapterLoaded) {
        this.adapterLoaded = adapterLoaded;
    }
}
