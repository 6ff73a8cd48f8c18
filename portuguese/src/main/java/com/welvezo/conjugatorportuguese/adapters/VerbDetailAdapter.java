/*
 * Builds the rows of one verb's conjugation screen in a RecyclerView from a single Conjugation
 * object. The rows follow a fixed order: the verb title at position 0, then one row per NFF entry,
 * then for each mode a header followed by one row per tense, then an optional synonyms header plus
 * one row, and an optional translations header plus one row. getItemCount, isPositionHeader and
 * onBindViewHolder each recompute these offsets from the same counts, so any change to the order
 * must be made in all three. When text-to-speech is on, tapping a form row passes its Tense to the
 * registered ClickListener.
 */
package com.welvezo.conjugatorportuguese.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.model.Conjugation;
import com.welvezo.conjugatorportuguese.model.Mode;
import com.welvezo.conjugatorportuguese.model.Tense;

import java.util.ArrayList;

/**
 * Datos del verbo
 */
public class VerbDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked by onCreateViewHolder: headers
     * inflate row_detail_header and every other row inflates row_detail_tense.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Context context;
    private Conjugation conjugation;
    /**
     * Controls whether form rows show the speaker icon and respond to taps. It is read once from
     * the default shared preferences, defaults to true when the setting was never stored, and can
     * be changed later through setTtsOn.
     */
    private Boolean ttsOn;
    /**
     * Receives taps on NFF and tense rows. It is only called from click handlers installed while
     * ttsOn is true, so it must be set through setClickListener before such a tap can happen.
     */
    ClickListener clickListener;

    public VerbDetailAdapter(Context context, Conjugation conjugation) {
        this.context = context;
        this.conjugation = conjugation;
        this.ttsOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_text_to_speech_key), true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_detail_header, parent, false);
            return new ViewHolderHeader(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_detail_tense, parent, false);
            return new ViewHolderTense(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null or empty NFF list counts as zero rows, so the mode blocks then start right after
        // the title, at position 1.
        int nffCount = 0;
        if (conjugation.getNffs() != null && conjugation.getNffs().size() > 0) {
            nffCount = conjugation.getNffs().size();
        }

        if (holder instanceof ViewHolderHeader) {
            final ViewHolderHeader holderCasted = (ViewHolderHeader) holder;
            if (position == 0) {
                holderCasted.txtTitle.setText(Html.fromHtml(conjugation.getVerb()));
                holderCasted.txtTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                holderCasted.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_verb_name));
            } else {

                // Adds each mode's header plus its tense rows to find where each mode header sits.
                // For example, with two NFF entries and a first mode of three tenses, the first
                // header is at 1+2+0+0 = 3 and the second at 1+2+1+3 = 7.
                int modeCont = 0;
                int tenseCont = 0;
                for (Mode mode : conjugation.getModes()) {
                    if (position == 1 + nffCount + modeCont + tenseCont) {
                        holderCasted.txtTitle.setText(mode.getName());
                        holderCasted.txtTitle.setGravity(Gravity.START);
                        holderCasted.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_mode_name));
                        return;
                    }
                    modeCont += 1;
                    tenseCont += mode.getTenses().size();
                }

                // After the loop, modeCont and tenseCont cover every mode, so
                // 1+nffCount+modeCont+tenseCont is the first position past all mode blocks, where
                // the synonyms header goes.
                int synonymsCount = 0;
                if (conjugation.getSynonyms() != null && conjugation.getSynonyms().size() > 0) {
                    synonymsCount = conjugation.getSynonyms().size();
                    if (position == 1 + nffCount + modeCont + tenseCont) {
                        holderCasted.txtTitle.setText(context.getString(R.string.synonyms));
                        holderCasted.txtTitle.setGravity(Gravity.LEFT);
                        holderCasted.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_synonyms));
                    }
                }

                if (conjugation.getTranslations() != null && conjugation.getTranslations().size() > 0) {

                    int translationPosition = 1 + nffCount + modeCont + tenseCont;
                    if (synonymsCount > 0) {
                        // The synonyms block always takes two rows (its header and one row holding
                        // every synonym), so the translations header moves two places down.
                        translationPosition += 2;            // Número magico
                    }
                    if (position == translationPosition) {
                        holderCasted.txtTitle.setText(context.getString(R.string.translations));
                        holderCasted.txtTitle.setGravity(Gravity.LEFT);
                        holderCasted.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_translations));
                    }
                }
            }
        } else {
            ViewHolderTense holderCasted = (ViewHolderTense) holder;
            // Positions 1 to nffCount are NFF rows, so position 1 maps to list index 0.
            if (position < nffCount + 1) {
                holderCasted.tvName.setText(conjugation.getNffs().get(position - 1).getName());
                holderCasted.tvName.setVisibility(View.VISIBLE);
                holderCasted.tvValue.setText(Html.fromHtml(conjugation.getNffs().get(position - 1).getValue()));

                if (ttsOn) {
                    // position can be used inside the handler because it is never reassigned. The
                    // NFF entry is handed to the listener as a Tense.
                    holderCasted.relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickListener.onItemClicked(conjugation.getNffs().get(position - 1));
                        }
                    });

                    holderCasted.ivAudio.setVisibility(View.VISIBLE);
                } else {
                    // Necesario porque al hacer scroll algunas vistas
                    // no son reseteadas, lo que hace que aparezca
                    // la imagen del altavoz cuando no debería
                    holderCasted.ivAudio.setVisibility(View.INVISIBLE);
                    // Clearing the listener as well keeps a reused row from still acting on a form
                    // it showed earlier.
                    holderCasted.relativeLayout.setOnClickListener(null);
                }

                holderCasted.relativeLayout.setBackgroundColor(context.getResources().getColor(R.color.bgr_card));
            } else {
                // modeCont is raised before the inner loop, so each tense position already counts
                // its own mode's header. With two NFF entries, the first tense of the first mode
                // lands at 1+2+1+0 = 4.
                int modeCont = 0;
                int tenseCont = 0;
                for (Mode mode : conjugation.getModes()) {
                    modeCont += 1;
                    for (final Tense tense : mode.getTenses()) {
                        if (position == 1 + nffCount + modeCont + tenseCont) {
                            holderCasted.tvName.setText(tense.getName());
                            // Set visible again on every bind, because synonym and translation
                            // rows hide it and holders are reused between row kinds.
                            holderCasted.tvName.setVisibility(View.VISIBLE);
                            String text = tense.getValue();
                            if (tense.getTransliteration() != null) {
                                // The transliteration is appended as HTML below the forms, under
                                // an italic, underlined label, and the whole text is rendered in
                                // one Html.fromHtml call.
                                text = text + "<br><i><u>" + context.getString(R.string.transliteration) + "</u></i><br>" + tense.getTransliteration();
                            }
                            holderCasted.tvValue.setText(Html.fromHtml(text));

                            if (ttsOn) {
                                holderCasted.relativeLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        clickListener.onItemClicked(tense);
                                    }
                                });

                                holderCasted.ivAudio.setVisibility(View.VISIBLE);
                            } else {
                                holderCasted.ivAudio.setVisibility(View.INVISIBLE);
                                holderCasted.relativeLayout.setOnClickListener(null);
                            }
                            holderCasted.relativeLayout.setBackgroundColor(context.getResources().getColor(R.color.bgr_card));
                            return;
                        }
                        tenseCont += 1;
                    }
                }

                int synonymsCount = 0;
                if (conjugation.getSynonyms() != null && conjugation.getSynonyms().size() > 0) {
                    synonymsCount = conjugation.getSynonyms().size();
                    // The single synonyms row directly follows its header, one position past the
                    // end of the mode blocks.
                    if (position == 1 + nffCount + modeCont + tenseCont + 1) {
                        holderCasted.tvName.setVisibility(View.GONE);
                        // Puts all synonyms in one row by stripping the square brackets from the
                        // list's string form, which leaves the entries separated by commas.
                        holderCasted.tvValue.setText(Html.fromHtml(conjugation.getSynonyms().toString().replace("[", "").replace("]", "")));

                        holderCasted.relativeLayout.setOnClickListener(null);
                        holderCasted.ivAudio.setVisibility(View.GONE);
                    }
                }

                if (conjugation.getTranslations() != null && conjugation.getTranslations().size() > 0) {

                    int translationsCount = conjugation.getTranslations().size();
                    // The same base as the header branch. For example, with a base of 10 and no
                    // synonyms, the translations header is at 10 and its row at 11; with synonyms
                    // they are at 12 and 13.
                    int translationPosition = 1 + nffCount + modeCont + tenseCont;
                    if (synonymsCount > 0) {
                        translationPosition += 2;            // Número magico
                    }

                    if (position == translationPosition + 1) {
                        holderCasted.tvName.setVisibility(View.GONE);
                        holderCasted.tvValue.setText(Html.fromHtml(conjugation.getTranslations().toString().replace("[", "").replace("]", "")));

                        holderCasted.relativeLayout.setOnClickListener(null);
                        holderCasted.ivAudio.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {

        int headers = 1;            // Cabecera del verbo en infinitivo
        if (conjugation.getNffs() != null && conjugation.getNffs().size() > 0) {
            headers += conjugation.getNffs().size();
        }
        for (Mode mode : conjugation.getModes()) {
            headers += 1 + mode.getTenses().size(); // Cabecera del modo más las tenses
        }
        // However many synonyms or translations there are, each block is exactly two rows, because
        // one row shows all the entries joined together.
        if (conjugation.getSynonyms() != null && conjugation.getSynonyms().size() > 0) {
            headers += 2;                           // Cabecera de Synonyms más sus synonyms
        }
        if (conjugation.getTranslations() != null && conjugation.getTranslations().size() > 0) {
            headers += 2;                           // Cabecera de Translations más sus translations
        }

        return headers;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    /**
     * Replays the same offsets as onBindViewHolder. Headers are the title, each mode header, the
     * first row after all modes (the synonyms header, or the translations header when there are no
     * synonyms) and, when synonyms exist, the translations header two rows later. Every other
     * position is an item.
     */
    private boolean isPositionHeader(int position) {

        // Verbo en infinitivo
        if (position == 0)
            return true;

        int nffCount = 0;
        if (conjugation.getNffs() != null && conjugation.getNffs().size() > 0) {
            nffCount = conjugation.getNffs().size();
            if (position < nffCount + 1) {
                return false;
            }
        }

        int modeCont = 0;
        int tenseCont = 0;
        for (Mode mode : conjugation.getModes()) {
            if (position == 1 + nffCount + modeCont + tenseCont)            // Sumamos 1 por el infitivitivo en una cabecera
                return true;
            for (Tense tense : mode.getTenses()) {
                if (position == 1 + nffCount + tenseCont)
                    return false;
                tenseCont += 1;
            }
            modeCont += 1;
        }

        // For example, with two NFF entries and modes of 3 and 2 tenses, the loop ends with
        // 1+2+2+5 = 10, the first header after the modes.
        if (position == 1 + nffCount + modeCont + tenseCont) {
            return true;
        }

        if (conjugation.getSynonyms() != null && conjugation.getSynonyms().size() > 0) {
            if (position == 1 + nffCount + modeCont + tenseCont + 2)        // Número magico
                return true;
        }

        return false;
    }

    /**
     * Shared by the title, mode, synonyms and translations headers. onBindViewHolder sets the
     * text, gravity and background color for each kind.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public RelativeLayout rlBackground;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            txtTitle =  itemView.findViewById(R.id.rdh_header);
            rlBackground = itemView.findViewById(R.id.rdh_relative);
        }
    }

    /**
     * Reused for NFF, tense, synonym and translation rows, so each bind sets the name visibility,
     * the audio icon visibility and the click listener again.
     */
    class ViewHolderTense extends RecyclerView.ViewHolder {
        public final TextView tvName;
        public final TextView tvValue;
        public ImageView ivAudio;
        public RelativeLayout relativeLayout;

        public ViewHolderTense(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.rdt_name);
            tvValue = itemView.findViewById(R.id.rdt_value);
            relativeLayout = itemView.findViewById(R.id.rdt_relative);
            ivAudio = itemView.findViewById(R.id.rdt_imgaudio);
        }
    }

    public void setClickListener(ClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public Boolean getTtsOn() {
        return ttsOn;
    }

    /**
     * Only updates the flag. Rows already on screen keep their icon and listener until they are
     * bound again.
     */
    public void setTtsOn(Boolean ttsOn) {
        this.ttsOn = ttsOn;
    }

    public interface ClickListener {
        void onItemClicked(Tense tense);
    }
}
