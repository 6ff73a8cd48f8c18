/*
 * Keeps one process-wide verb list and list adapter, created when the class loads. setVerbsList
 * stores the caller's ArrayList itself without copying, so later reads see that list and any
 * changes made to it.
 */
package com.welvezo.conjugatorspanish.singleton;

import com.welvezo.conjugatorspanish.adapters.VerbListAdapter;
import com.welvezo.conjugatorspanish.model.Verb;

import java.util.ArrayList;

public class VerbsSingleton {
    private static VerbsSingleton ourInstance = new VerbsSingleton();
    private ArrayList<Verb> mVerbsList = new ArrayList<>();
    /**
     * Null until setAdapter is called.
     */
    private VerbListAdapter mAdapter;

    public static VerbsSingleton getInstance() {
        return ourInstance;
    }

    private VerbsSingleton() {
    }

    public ArrayList<Verb> getVerbsList() {
        return mVerbsList;
    }

    public void setVerbsList(ArrayList<Verb> verbsArrayList) {
        mVerbsList = verbsArrayList;
    }

    public VerbListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(VerbListAdapter adapter) {
        mAdapter = adapter;
    }
}
