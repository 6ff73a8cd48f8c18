/*
 * Keeps one process-wide verb list and list adapter so different callers share the same objects;
 * the instance is created eagerly when the class loads and the list starts empty.
 */
package com.welvezo.conjugatorportuguese.singleton;

import com.welvezo.conjugatorportuguese.adapters.VerbListAdapter;
import com.welvezo.conjugatorportuguese.model.Verb;

import java.util.ArrayList;

public class VerbsSingleton {

    private static VerbsSingleton ourInstance = new VerbsSingleton();

    private ArrayList<Verb> mVerbsList;
    private VerbListAdapter mAdapter;

    public static VerbsSingleton getInstance() {
        return ourInstance;
    }

    private VerbsSingleton() {
        mVerbsList = new ArrayList<>();
    }


    public ArrayList<Verb> getVerbsList() {
        return mVerbsList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show through
     * getVerbsList.
     */
    public void setVerbsList(ArrayList<Verb> verbs) {
        this.mVerbsList = verbs;
    }


    public VerbListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(VerbListAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

}
