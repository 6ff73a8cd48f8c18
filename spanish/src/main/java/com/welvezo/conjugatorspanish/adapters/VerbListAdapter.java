/*
 * Shows a list of verbs, each with a favourite star and a saved marker, filters it by favourites
 * or by a search prefix, and supplies letter sections to a fast-scroll bar. The constructor builds
 * mapIndex, from each initial letter to the first index in the full list where that letter occurs,
 * and turns its keys into the sections array. verbsList stays the full list, while
 * recalculateFilters replaces filteredVerbsList, which binding, clicks and getItemCount all read.
 * setFavorites and setSearchQuery only store values, so recalculateFilters has to run after them
 * for the shown list to change.
 */
package com.welvezo.conjugatorspanish.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.extras.Utils;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.model.Verb;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VerbListAdapter extends RecyclerView.Adapter<VerbListAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter  {

    private Context context;
    private ArrayList<Verb> verbsList;
    /**
     * Starts as the same list object as verbsList and is set back to it whenever no filter
     * applies.
     */
    private ArrayList<Verb> filteredVerbsList;
    private Boolean favorites;
    private String searchQuery;
    public static final int ACTION_VIEW = 101;
    public static final int ACTION_FAVORITE = 102;
    ClickListener clickListener;
    /**
     * Insertion-ordered, so sections keep the order in which letters first appear; its values
     * index the full list, not the filtered one.
     */
    HashMap<String, Integer> mapIndex;
    String[] sections;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mIvFavorito;
        public final ImageView mIvSaved;
        public final TextView mTvVerbo;


        public ViewHolder(View v) {
            super(v);
            mIvFavorito = v.findViewById(R.id.img_favorite);
            mIvFavorito.setOnClickListener(this);
            mIvSaved = v.findViewById(R.id.img_saved);
            mTvVerbo = v.findViewById(R.id.verb_list_text);
            v.setOnClickListener(this);

        }

        //Verify what views has been clicked and launch the clickListener
        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while a row is being laid out or removed, so the range
            // check keeps out indexes the filtered list doesn't have.
            int position = getAdapterPosition();
            if ((position >= 0) && (position < getItemCount())) {
                // The star has its own listener, so a tap on it reports ACTION_FAVORITE and a tap
                // anywhere else on the row reports ACTION_VIEW, both with the verb's id.
                if (v.getId()==R.id.img_favorite) {
                    clickListener.onItemClicked(filteredVerbsList.get(position).getId(), ACTION_FAVORITE);
                } else {
                    clickListener.onItemClicked(filteredVerbsList.get(position).getId(), ACTION_VIEW);
                }
            }

        }
    }

    public VerbListAdapter(Context context, ArrayList<Verb> verbs) {
        this.context = context;
        this.verbsList = verbs;
        this.filteredVerbsList = verbs;
        this.favorites = false;
        this.searchQuery = "";

        mapIndex = new LinkedHashMap<>();

        String language = context.getString(R.string.code_lang);
        Utils.getLocale(language);
        int cantidad = verbs.size();

        for (int x = 0; x < cantidad; x++) {
            // Every infinitive must have at least one character, or substring throws; the first
            // one is upper-cased with English rules.
            String ch = verbs.get(x).getInfinitive().substring(0, 1).toUpperCase(Locale.ENGLISH);

            // Ü and É go into the U and E sections instead of getting their own.
            if (ch.equals("Ü")) {
                ch = "U";
            }
            if (ch.equals("É")) {
                ch = "E";
            }
                // put only if the key does not exist
                if (!mapIndex.containsKey(ch)) {
                    // Keeping only the first index makes each letter point at its first verb:
                    // abrir, amar, beber give A at 0 and B at 2.
                    mapIndex.put(ch, x);
                }

        }

        // For these language codes the listed accented initials lose their sections, so their
        // verbs fall under the nearest earlier kept section in getSectionForPosition and
        // getMapIndex.
        if((language.equals("deu")) || (language.equals("de"))) {
            mapIndex.remove("Ä");
            mapIndex.remove("Ö");
            mapIndex.remove("Ü");
        } else if (language.equals("fr")) {
            mapIndex.remove("Â");
            mapIndex.remove("Ô");
            mapIndex.remove("Ê");
        } else if (language.equals("pl")) {
            mapIndex.remove("Ć");
            mapIndex.remove("Ś");
            mapIndex.remove("Ż");
        } else if (language.equals("fi")) {
            mapIndex.remove("Ä");
            mapIndex.remove("Ö");
            mapIndex.remove("Š");
        } else if (language.equals("sv")) {
            mapIndex.remove("Å");
            mapIndex.remove("Ä");
            mapIndex.remove("Ö");
        }

        Set<String> sectionLetters = mapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }


    @Override
    public VerbListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_verb, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VerbListAdapter.ViewHolder holder, final int position) {

        Drawable saveicon;
        Drawable favoriteicon;

        // Above API 28 the same drawables serve every theme and the text colour is left to the
        // layout; older versions pick drawables and text colour from MyApplication's night flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            saveicon = context.getResources().getDrawable(R.drawable.ic_save_accent_100_24dp);
            if ((VerbsHelper.isFavorite(filteredVerbsList.get(position).getId()))) {
                favoriteicon = context.getResources().getDrawable(R.drawable.ic_star_accent_500_24dp);
            } else {
                favoriteicon = context.getResources().getDrawable(R.drawable.ic_star_border_24dp);
            }
        } else {
            if (MyApplication.getInstance().isNight()) {

                //Older API and night mode
                holder.mTvVerbo.setTextColor(context.getResources().getColor(R.color.primary_text_night));

                if ((VerbsHelper.isFavorite(filteredVerbsList.get(position).getId()))) {
                    favoriteicon = context.getResources().getDrawable(R.drawable.ic_star_accent_500_24dp_night);
                } else {
                    favoriteicon = context.getResources().getDrawable(R.drawable.ic_star_border_white_24dp);
                }
                saveicon = context.getResources().getDrawable(R.drawable.ic_save_accent_100_24dp_night);

            } else {

                holder.mTvVerbo.setTextColor(context.getResources().getColor(R.color.primary_text_day));

                saveicon = context.getResources().getDrawable(R.drawable.ic_save_accent_100_24dp);
                if ((VerbsHelper.isFavorite(filteredVerbsList.get(position).getId()))) {
                    favoriteicon = context.getResources().getDrawable(R.drawable.ic_star_accent_500_24dp);
                } else {
                    favoriteicon = context.getResources().getDrawable(R.drawable.ic_star_border_24dp);
                }
            }

        }

        holder.mIvFavorito.setImageDrawable(favoriteicon);

        // INVISIBLE keeps the icon's space so infinitives stay aligned whether or not a verb is
        // saved.
        if (filteredVerbsList.get(position).isSaved())  {

            holder.mIvSaved.setImageDrawable(saveicon);
            holder.mIvSaved.setVisibility(View.VISIBLE);
        } else {
            holder.mIvSaved.setVisibility(View.INVISIBLE);
        }

        holder.mTvVerbo.setText(Html.fromHtml(filteredVerbsList.get(position).getInfinitive()));

    }


    @Override
    public int getItemCount() {
        return filteredVerbsList.size();
    }

    /**
     * Returns the full-list index where the section's letter starts.
     */
    public int getPositionForSection(int sectionIndex) {
        return mapIndex.get(sections[sectionIndex]);
    }

    /**
     * Counts the entries whose start index is at or below position, then subtracts one to get the
     * last section already started. With A at 0, B at 5 and C at 9, position 7 counts A and B and
     * returns 1, the B section.
     */
    public int getSectionForPosition(int position) {
        int counter = 0;
        for (Map.Entry<String, Integer> entry : mapIndex.entrySet()) {
            if (entry.getValue() > position) {
                break;
            }
            counter++;
        }
        counter -= 1;
        // The clamps turn a count of zero into section 0; with an empty map the result is -1.
        counter = Math.max(counter, 0);
        counter = Math.min(counter, mapIndex.size()-1);
        return counter;
    }



    public Object[] getSections() {
        return sections;
    }

    @Override
    public String getSectionName(int sectionIndex) {
        // The position is in the shown (possibly filtered) list; the sections index the full list.
        sectionIndex = getSectionForPosition(verbsList.indexOf(filteredVerbsList.get(sectionIndex)));
        // indexOf scans the full list by equality, so each call takes time in proportion to its
        // size.
        return sections[sectionIndex];
    }


    // Return the index letter for the given position
    public String getMapIndex(int position) {
        // Same scan as getSectionForPosition but returning the letter itself; A is returned when
        // no entry starts at or before position.
        String ch = "A";
        for (Map.Entry<String, Integer> entry : mapIndex.entrySet()) {
            if (entry.getValue() > position) {
                break;
            }
            ch = entry.getKey();
        }
        return ch;
    }

    public interface ClickListener {
        void onItemClicked(long id, int action);
    }

    public void setClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    public Boolean getFavorites() {
        return favorites;
    }

    public void setFavorites(Boolean favorites) {
        this.favorites = favorites;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    //Recalculate the list of filters after doing a search for verbs
    public int recalculateFilters() {
        int results;
        // The favourites filter takes precedence and ignores searchQuery; matches keep their
        // full-list order.
        if (favorites) {
            results = 0;
            filteredVerbsList = new ArrayList<>();
            for (Verb verb : verbsList) {
                if (VerbsHelper.isFavorite(verb.getId())) {
                    filteredVerbsList.add(verb);
                    results++;
                }
            }
        } else {

            //If there is a search query,  we only show the verbs with that string
            if (searchQuery.length()>0) {

                results = 0;
                // The cleaned query is stored back into searchQuery, so getSearchQuery returns it
                // in this form afterwards.
                searchQuery = searchQuery.toLowerCase();
                searchQuery = Utils.cleanStringForSearching(searchQuery);
                filteredVerbsList = new ArrayList<>();
                for (Verb verb : verbsList) {
                    String cleaned = verb.getInfinitive().toLowerCase();
                    cleaned = Utils.cleanStringForSearching(cleaned);
                    // Matches by prefix only, after both sides are lower-cased and cleaned the
                    // same way: the query ha keeps hablar but not echar.
                    if (cleaned.startsWith(searchQuery)) {
                        filteredVerbsList.add(verb);
                        results++;
                    }
                }


            } else { //no query, show all verbs
                // This reset has to come before getItemCount, which counts filteredVerbsList.
                filteredVerbsList = verbsList;
                results = getItemCount();
            }

        }

        // Returns the number of verbs now shown; the adapter is not notified here, so the caller
        // must refresh the view.
        return results;
    }

}
