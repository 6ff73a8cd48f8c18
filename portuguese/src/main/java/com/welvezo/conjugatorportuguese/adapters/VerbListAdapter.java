/*
 * Shows verbs in a RecyclerView with fast-scroll letter sections, a favorite star, a saved marker
 * and filtering. The constructor indexes the full list once by initial letter; the section methods
 * work on full-list positions, while binding and clicks use the current filtered list. That list
 * starts as the full list and is rebuilt by recalculateFilters from the favorites flag or the
 * search query. Clicks report the verb id and an action code to the ClickListener rather than a
 * position, so callers do not depend on the current filter.
 */
package com.welvezo.conjugatorportuguese.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.extras.Utils;
import com.welvezo.conjugatorportuguese.extras.VerbsHelper;
import com.welvezo.conjugatorportuguese.model.Verb;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adapter para manejar la lista de verbos
 */
public class VerbListAdapter extends RecyclerView.Adapter<VerbListAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Action codes passed to ClickListener.onItemClicked: a tap on the star reports
     * ACTION_FAVORITE, and any other tap on the row reports ACTION_VIEW.
     */
    public static final int ACTION_VIEW = 101;
    public static final int ACTION_FAVORITE = 102;
    private Context context;
    private ArrayList<Verb> verbsList;
    private Boolean favorites;
    private String searchQuery;
    /**
     * Maps an upper-case initial to the full-list index of the first verb with that initial.
     * Entries are inserted as the index grows, so the values ascend in iteration order, which the
     * section searches below rely on.
     */
    HashMap<String, Integer> mapIndex;                // Para la barra de scroll
    /**
     * Section letters in mapIndex key order, so element i is section i.
     */
    String[] sections;
    /**
     * The same list object as verbsList until a filter builds a new one.
     */
    private ArrayList<Verb> filteredVerbsList;        // Lista de verbos tras filtrar verbos
    ClickListener clickListener;

    public VerbListAdapter(Context context, ArrayList<Verb> verbsList) {
        this.context = context;
        this.verbsList = verbsList;
        this.filteredVerbsList = verbsList;
        this.favorites = false;
        this.searchQuery = "";

        // Para el FastScroller
        mapIndex = new LinkedHashMap<>();
        String codeLang = context.getString(R.string.code_lang);
        Utils.getLocale(codeLang);
        String firstLetter;
        for (int i = 0; i < verbsList.size(); i++) {
            // Each infinitive must be non-empty. Ü and É are folded into U and E so they do not
            // open sections of their own.
            firstLetter = verbsList.get(i).getInfinitive().substring(0, 1);
            firstLetter = firstLetter.toUpperCase(Locale.ENGLISH);
            if (firstLetter.equals("Ü"))
                firstLetter = "U";
            if (firstLetter.equals("É"))
                firstLetter = "E";

            // Only the first occurrence of each letter is kept. For example, "abrir", "acabar",
            // "beber" give A→0 and B→2.
            if (!mapIndex.containsKey(firstLetter))
                mapIndex.put(firstLetter, i);
        }

        // Removing an accented initial drops its section, so getSectionForPosition reports verbs
        // with that initial under the nearest earlier section.
        if (codeLang.equals("deu") || codeLang.equals("de")) {
            mapIndex.remove("Ä");
            mapIndex.remove("Ö");
            mapIndex.remove("Ü");
        } else if (codeLang.equals("fr")) {
            mapIndex.remove("Â");
            mapIndex.remove("Ô");
            mapIndex.remove("Ê");
        } else if (codeLang.equals("pl")) {
            mapIndex.remove("Ć");
            mapIndex.remove("Ś");
            mapIndex.remove("Ż");
        } else if (codeLang.equals("fi")) {
            mapIndex.remove("Ä");
            mapIndex.remove("Ö");
            mapIndex.remove("Š");
        } else if (codeLang.equals("sv")) {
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_verb, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int res;
        int iconoGuardado;
        // Above API level P the text color is left as inflated and the day icons are used. On
        // older levels, MyApplication's night flag picks the text color and the icon set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (VerbsHelper.isFavorite(filteredVerbsList.get(position).getId()))
                res = R.drawable.ic_star_accent_500_24dp;
            else
                res = R.drawable.ic_star_border_24dp;
            iconoGuardado = R.drawable.ic_save_accent_100_24dp;
        } else if (MyApplication.getInstance().isNight()) {
            holder.mTvVerbo.setTextColor(context.getResources().getColor(R.color.primary_text_night));
            if (VerbsHelper.isFavorite(filteredVerbsList.get(position).getId()))
                res = R.drawable.ic_star_accent_500_24dp_night;
            else
                res = R.drawable.ic_star_border_white_24dp;
            iconoGuardado = R.drawable.ic_save_accent_100_24dp_night;
        } else {
            holder.mTvVerbo.setTextColor(context.getResources().getColor(R.color.primary_text_day));
            if (VerbsHelper.isFavorite(filteredVerbsList.get(position).getId()))
                res = R.drawable.ic_star_accent_500_24dp;
            else
                res = R.drawable.ic_star_border_24dp;
            iconoGuardado = R.drawable.ic_save_accent_100_24dp;
        }

        holder.mIvFavorito.setImageDrawable(context.getResources().getDrawable(res));

        // INVISIBLE rather than GONE keeps the icon's space in the row when the verb is not saved.
        if (filteredVerbsList.get(position).isSaved()) {
            holder.mIvSaved.setImageDrawable(context.getResources().getDrawable(iconoGuardado));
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

    /*
     * Para la barra lateral de scroll
     */

    public int getPositionForSection(int sectionIndex) {
        // Converts a section number into the full-list position where that section starts.
        return mapIndex.get(sections[sectionIndex]);
    }

    /**
     * Counts the sections that start at or before the position, then subtracts one to get the last
     * such section. For example, with A→0, B→5, C→9 and position 7, A and B are counted, so i is
     * 1, which is section B. The result is clamped to the valid range, which gives -1 when the map
     * is empty.
     */
    public int getSectionForPosition(int position) {
        int i = 0;
        for (Map.Entry<String, Integer> entry : mapIndex.entrySet()) {
            if (entry.getValue() > position)
                break;
            i += 1;
        }
        i -= 1;
        return Math.min(Math.max(i, 0), mapIndex.size() - 1);
    }

    public Object[] getSections() {
        return sections;
    }

    @Override
    public String getSectionName(int sectionIndex) {
        // The position is in the shown (possibly filtered) list; the sections index the full list.
        int section = getSectionForPosition(verbsList.indexOf(filteredVerbsList.get(sectionIndex)));
        return sections[section];
    }

    /**
     * Uses the same search as getSectionForPosition but returns the letter. It returns "A" when no
     * section starts at or before the position, or when the map is empty.
     */
    public String getMapIndex(int position) {
        String index = "A";
        for (Map.Entry<String, Integer> entry : mapIndex.entrySet()) {
            if (entry.getValue() > position)
                break;
            index = entry.getKey();
        }
        return index;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mIvFavorito;
        public final ImageView mIvSaved;
        public final TextView mTvVerbo;

        public ViewHolder(View itemView) {
            super(itemView);
            mIvFavorito = itemView.findViewById(R.id.img_favorite);
            mIvSaved = itemView.findViewById(R.id.img_saved);
            mTvVerbo = itemView.findViewById(R.id.verb_list_text);

            mIvFavorito.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a holder that is not
            // bound, which the lower bound below catches.
            int position = getAdapterPosition();
            // Ignore clicks on positions outside the current list
            if (position < 0 || position >= getItemCount())
                return;

            // The star and the whole row share this listener, and the view id tells the two apart.
            if (view.getId() == R.id.img_favorite) {
                clickListener.onItemClicked(filteredVerbsList.get(position).getId(), ACTION_FAVORITE);
            } else {
                clickListener.onItemClicked(filteredVerbsList.get(position).getId(), ACTION_VIEW);
            }
        }
    }

    public void setClickListener(ClickListener itemClickListener) {
        this.clickListener = itemClickListener;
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

    /**
     * Only stores the text. recalculateFilters must run before the list reflects it, and the same
     * holds for setFavorites.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Rebuilds filteredVerbsList and returns how many rows it now holds. The favorites flag takes
     * precedence over the search query. Favorite status is read at this moment, so later changes
     * appear only after another call. It does not notify the adapter's observers itself.
     */
    public int recalculateFilters() {
        int i = 0;
        if (this.favorites) {
            filteredVerbsList = new ArrayList<>();
            for (Verb verb : verbsList) {
                if (VerbsHelper.isFavorite(verb.getId())) {
                    filteredVerbsList.add(verb);
                    i += 1;
                }
            }
        } else if (searchQuery.length() > 0) {
            // The cleaned query is written back, so getSearchQuery afterwards returns the
            // normalized text. Both the query and each infinitive are lower-cased and cleaned the
            // same way before the prefix match.
            searchQuery = Utils.cleanStringForSearching(searchQuery.toLowerCase());
            filteredVerbsList = new ArrayList<>();
            for (Verb verb : verbsList) {
                if (Utils.cleanStringForSearching(verb.getInfinitive().toLowerCase()).startsWith(searchQuery)) {
                    filteredVerbsList.add(verb);
                    i += 1;
                }
            }
        } else {
            // Reuses the full list itself, so the returned count equals verbsList.size().
            filteredVerbsList = verbsList;
            i = getItemCount();
        }

        return i;
    }

    public interface ClickListener {
        void onItemClicked(long id, int action);
    }
}
