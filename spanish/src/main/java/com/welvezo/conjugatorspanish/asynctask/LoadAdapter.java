/*
 * Builds the sorted verb list and its list adapter off the UI thread, then publishes both through
 * VerbsSingleton. The DAO is opened in onPreExecute and queried once per verb in doInBackground to
 * flag which conjugations are already stored. It is closed in onPostExecute before the adapter is
 * handed over and the listener is told.
 */
package com.welvezo.conjugatorspanish.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.adapters.VerbListAdapter;
import com.welvezo.conjugatorspanish.database.VerbsDAO;
import com.welvezo.conjugatorspanish.model.Verb;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;

import java.util.ArrayList;
import java.util.Collections;

public class LoadAdapter extends AsyncTask<Context, Void, VerbListAdapter> {

    VerbsDAO mDatasource;

    AdapterLoaded adapterLoaded;

    public interface AdapterLoaded{
        void onAdapterLoaded();
    }

    public LoadAdapter(){
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDatasource = new VerbsDAO(MyApplication.getAppContext());
        mDatasource.open();
    }

    @Override
    protected VerbListAdapter doInBackground(Context... contexts) {
        // The two resource arrays are read in parallel by index, so verbs must have at least as
        // many entries as ids.
        final int ids[] = contexts[0].getResources().getIntArray(R.array.array_ids);
        final String verbs[] = contexts[0].getResources().getStringArray(R.array.array_verbs);
        ArrayList<Verb> values = new ArrayList<>();
        for(int i = 0; i < ids.length; i++)
            values.add(new Verb(ids[i], verbs[i], mDatasource.conjugationExists(ids[i])));

        Collections.sort(values);
        VerbsSingleton.getInstance().setVerbsList(values);
        return new VerbListAdapter(MyApplication.getAppContext(), values);
    }

    @Override
    protected void onPostExecute(VerbListAdapter verbListAdapter) {
        super.onPostExecute(verbListAdapter);
        mDatasource.close();
        VerbsSingleton.getInstance().setAdapter(verbListAdapter);
        // The listener is called without a null check, so setAdapterLoaded must be called before
        // the task completes.
        adapterLoaded.onAdapterLoaded();
    }

    public void setAdapterLoaded(AdapterLoaded adapterLoaded) {
        this.adapterLoaded = adapterLoaded;
    }
}
