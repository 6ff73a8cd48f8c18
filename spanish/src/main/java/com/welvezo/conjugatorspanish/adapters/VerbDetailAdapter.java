/*
 * Lays out one verb's conjugation as a single flat RecyclerView list of header rows and content
 * rows, working out each row's place from the Conjugation on every call instead of storing it. The
 * row order is: the verb title, the non-finite forms, then each mode's header followed by its
 * tenses, then a synonyms header and content row and a translations header and content row when
 * those lists are non-empty. getItemCount, getItemViewType (through isPositionHeader) and
 * onBindViewHolder each rebuild positions from this same order, so a change to the layout has to
 * be made in all three. Tapping a form row hands its Tense to the ClickListener only while ttsOn
 * was true when the row was bound.
 */
package com.welvezo.conjugatorspanish.adapters;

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

import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.model.Conjugation;
import com.welvezo.conjugatorspanish.model.Mode;
import com.welvezo.conjugatorspanish.model.Tense;

public class VerbDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    private Context context;
    private Conjugation conjugation;
    /**
     * Must be set through setClickListener before a form row is tapped while ttsOn is true,
     * because the row click handlers call it directly.
     */
    ClickListener clickListener;
    /**
     * Read once in the constructor from the default shared preferences, defaulting to true when
     * the setting has never been saved.
     */
    private Boolean ttsOn;

    public VerbDetailAdapter(Context context, Conjugation conjugation) {
        this.context = context;
        this.conjugation = conjugation;
        ttsOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context
                .getString(R.string.settings_text_to_speech_key),true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // The type comes from getItemViewType, so only title, mode, synonyms and translations
        // headers get the header layout; form rows and the synonyms and translations content rows
        // use the tense layout.
        if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_detail_header, parent, false);
            return new ViewHolderHeader(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_detail_tense, parent, false);
            return new ViewHolderTense(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // A null or empty list of non-finite forms counts as zero, so form rows occupy positions 1
        // to nffCount and the first mode header sits at nffCount + 1.
        final int nffCount;
        int cantidadsinonimos = 0;

        if (conjugation.getNffs()!=null && conjugation.getNffs().size()>0) {
            nffCount = conjugation.getNffs().size();
        } else {
            nffCount=0;
        }

        if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader vh = (ViewHolderHeader) holder;
            int cantidadtiempo = 0;
            int modenumber = 0;
            int totalitems = 0;

            if (position == 0) {
                //Title
                vh.txtTitle.setText(Html.fromHtml(conjugation.getVerb()));
                vh.txtTitle.setGravity(Gravity.CENTER);

                vh.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_verb_name));
            } else {

                //Going through the mode headers
                Mode modeEncontrado = null;

                for (Mode modes : conjugation.getModes()) {
                    // Position of this mode's header: the title, every non-finite form, one header
                    // row per earlier mode and every tense of earlier modes. With 3 forms and a
                    // first mode of 2 tenses, the first header is at 4 and the second at 1 + 3 + 2
                    // + 1 = 7.
                    totalitems = 1 + nffCount + cantidadtiempo + modenumber;

                    if (totalitems == position) {
                        modeEncontrado = modes;
                        break;
                    }

                    modenumber++;
                    cantidadtiempo = cantidadtiempo + modes.getTenses().size();
                }

                // When no mode header matched, the loop ran to the end, so 1 + nffCount +
                // cantidadtiempo + modenumber is the first position after all modes: the synonyms
                // header, or the translations header when there are no synonyms.
                if (modeEncontrado != null) {

                    vh.txtTitle.setText(modeEncontrado.getName());
                    vh.txtTitle.setGravity(Gravity.START);
                    vh.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_mode_name));

                } else if ((conjugation.getSynonyms() != null) && (conjugation.getSynonyms().size() > 0)) {

                    if (position == (1 + nffCount + cantidadtiempo + modenumber)) {

                        //Synonyms
                        vh.txtTitle.setText(context.getString(R.string.synonyms));
                        vh.txtTitle.setGravity(Gravity.LEFT);

                        vh.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_synonyms));

                    } else if ((conjugation.getTranslations() != null) && (conjugation.getTranslations().size() > 0)) {

                        //Translations come after the synonyms title and content
                        if (position == (1 + nffCount + cantidadtiempo + modenumber + 2)) {

                            //Translations
                            vh.txtTitle.setText(context.getString(R.string.translations));
                            vh.txtTitle.setGravity(Gravity.LEFT);

                            vh.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_translations));
                        }

                    }
                } else if ((conjugation.getTranslations() != null) && (conjugation.getTranslations().size() > 0)) {

                    if (position == (1 + nffCount + cantidadtiempo + modenumber)) {

                        //Translations
                        vh.txtTitle.setText(context.getString(R.string.translations));
                        vh.txtTitle.setGravity(Gravity.LEFT);

                        vh.rlBackground.setBackgroundColor(context.getResources().getColor(R.color.bgr_translations));
                    }

                }
            }
        } else {

            ViewHolderTense vh = (ViewHolderTense) holder;
            int cantidadTiempostotal = 0;
            int modos = 0;


            // Positions 1 to nffCount map to getNffs indexes 0 to nffCount - 1.
            if (position < nffCount+1) {
                vh.tvName.setText(conjugation.getNffs().get(position-1).getName());
                vh.tvName.setVisibility(View.VISIBLE);
                vh.tvValue.setText(Html.fromHtml(conjugation.getNffs().get(position-1).getValue()));
                if (ttsOn) {
                    // The handler looks the form up again at click time using the position
                    // captured at bind.
                    vh.relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tense tns = conjugation.getNffs().get(position-1);
                            clickListener.onItemClicked(tns);
                        }
                    });
                    vh.ivAudio.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the speaker icon's space, so row text doesn't shift when
                    // text to speech is off.
                    vh.ivAudio.setVisibility(View.INVISIBLE);
                    vh.relativeLayout.setOnClickListener(null);
                }
                vh.relativeLayout.setBackgroundColor(context.getResources().getColor(R.color.bgr_card));
            } else {

                //Tenses
                for (Mode modes : conjugation.getModes()) {

                    // modos is raised before this mode's tenses are tested, so it already counts
                    // this mode's own header row.
                    modos++;

                    for (final Tense tenses : modes.getTenses()) {

                        // Tense rows follow their mode header: with 3 forms, the first mode's
                        // tenses sit at 3 + 0 + 1 + 1 = 5 and 3 + 1 + 1 + 1 = 6.
                        if (position == (nffCount + cantidadTiempostotal + modos + 1)) {

                            vh.tvName.setText(tenses.getName());

                            vh.tvName.setVisibility(View.VISIBLE);

                            String text = tenses.getValue();
                            // A transliteration, when present, goes below the value under an
                            // underlined italic label, inside the same HTML text.
                            if (tenses.getTransliteration() != null) {
                                text = text + "<br><i><u>" + context.getString(R.string.transliteration) + "</u></i><br>"
                                        + tenses.getTransliteration();
                            }

                            vh.tvValue.setText(Html.fromHtml(text));


                            if (ttsOn) {
                                vh.relativeLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clickListener.onItemClicked(tenses);
                                    }
                                });
                                vh.ivAudio.setVisibility(View.VISIBLE);
                            } else {
                                vh.ivAudio.setVisibility(View.INVISIBLE);
                                vh.relativeLayout.setOnClickListener(null);
                            }
                            vh.relativeLayout.setBackgroundColor(context.getResources().getColor(R.color.bgr_card));
                            // Returning here ends the search and skips the synonyms and
                            // translations checks further down.
                            return;
                        }
                        cantidadTiempostotal++;
                    }


                }




                if (conjugation.getSynonyms()!=null && conjugation.getSynonyms().size()>0) {

                    cantidadsinonimos = conjugation.getSynonyms().size();

                    // After the loops, modos and cantidadTiempostotal hold all modes and all
                    // tenses, so nffCount + 1 + modos + cantidadTiempostotal is the synonyms
                    // header and one more is its content row.
                    if ((position == (nffCount + 1 + modos + cantidadTiempostotal + 1))) {

                        // The name line is removed from the layout so the content row shows only
                        // the joined values.
                        vh.tvName.setVisibility(View.GONE);
                        // Brackets are stripped from the list's string form so only the entries
                        // and their separators remain.
                        vh.tvValue.setText(Html.fromHtml(conjugation.getSynonyms().toString().replace("[","").replace("]","")));

                            vh.relativeLayout.setOnClickListener(null);
                            // Synonyms and translations rows have no click action and no speaker
                            // icon.
                            vh.ivAudio.setVisibility(View.GONE);
                    }
                }



                if (conjugation.getTranslations()!=null && conjugation.getTranslations().size()>0)  {

                    // This is the translations header position when no synonyms are shown; the
                    // content row is the one after it.
                    int translationPosition = nffCount + 1 + modos + cantidadTiempostotal;

                    //Skip the synonyms title and content
                    if (cantidadsinonimos>0) {
                        translationPosition += 2;
                    }

                    if (position == translationPosition + 1) {
                        //Translations content
                        vh.tvName.setVisibility(View.GONE);
                        vh.tvValue.setText(Html.fromHtml(conjugation.getTranslations().toString().replace("[","").replace("]","")));

                            vh.relativeLayout.setOnClickListener(null);
                            vh.ivAudio.setVisibility(View.GONE);

                    }

                }

            }
        }
    }

    /**
     * Counts rows in the order onBindViewHolder lays them out: title, forms, one header plus its
     * tenses per mode, then two rows each for non-empty synonyms and translations. For example 3
     * forms, modes of 2 and 3 tenses and synonyms only give 1 + 3 + 3 + 4 + 2 = 13.
     */
    @Override
    public int getItemCount() {
        int posicion = 0; //Start with zero position
        int nffCount = 0;

        //Verb title
        posicion++;

        if (conjugation.getNffs()!=null && conjugation.getNffs().size()>0) {
            nffCount = conjugation.getNffs().size();
            posicion = posicion + nffCount;
        }



        for (Mode modes : conjugation.getModes()) {

            posicion++;
            posicion = posicion+modes.getTenses().size();
        }

        //Adding synonyms title and content
        if (conjugation.getSynonyms()!=null && conjugation.getSynonyms().size()>0) {
            posicion++;
            posicion++;
        }

        //Adding translations title and content
        if (conjugation.getTranslations()!=null && conjugation.getTranslations().size()>0) {
            posicion++;
            posicion++;
        }

        //Total
        return posicion;

    }

    /**
     * Non-finite forms and the synonyms and translations content rows all count as items, not
     * headers.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * True for the title, each mode header and the synonyms and translations headers, found by
     * walking the same row order as getItemCount.
     */
    private boolean isPositionHeader(int position) {

        int nffCount = 0;
        int modenumber = 0;
        int cantidadTiempos = 0;

        //The verb title is a header, the non-finite forms are not
        if (position == 0) {
            return true;
        } else if (conjugation.getNffs()!=null && conjugation.getNffs().size()>0) {

            nffCount = conjugation.getNffs().size();
            if (position < nffCount+1) {
                return false;
            }
        }

        int totalitems = 0;

        //Mode headers and their tenses
        for (Mode modes : conjugation.getModes()) {

            // Mode header position, counted as in onBindViewHolder: title, forms, earlier headers
            // and earlier tenses.
            totalitems=1+nffCount+modenumber+cantidadTiempos;

            //if header
            if (totalitems == position) {
                return true;
            } else {

                //Going through tenses
                for (Tense tenses : modes.getTenses()) {
                    if (1+nffCount+cantidadTiempos == position) {
                        return false;
                    }
                    cantidadTiempos++;
                }
                // modenumber grows only after this mode's tenses are counted, so the next header
                // test includes this mode's header row.
                modenumber++;
            }
        }

        //Header after the modes (synonyms, or translations if there are no synonyms)
        int positionAfterModes=1+nffCount+modenumber+cantidadTiempos;
        if (position == positionAfterModes) {
            return true;
        }

        //Translations header after the synonyms title and content
        if ((conjugation.getSynonyms()!=null) && (conjugation.getSynonyms().size()>0)) {
            if (position == positionAfterModes + 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * tvName is hidden on synonyms and translations rows, and relativeLayout carries both the
     * click handler and the card background.
     */
    class ViewHolderTense extends RecyclerView.ViewHolder {
        public final TextView tvName;
        public final TextView tvValue;
        public RelativeLayout relativeLayout;
        public ImageView ivAudio;

        public ViewHolderTense(View v) {
            super(v);
            tvName = v.findViewById(R.id.rdt_name);
            tvValue = v.findViewById(R.id.rdt_value);
            relativeLayout = v.findViewById(R.id.rdt_relative);
            ivAudio = v.findViewById(R.id.rdt_imgaudio);
        }

    }

    /**
     * The background colour set in onBindViewHolder tells the header kind apart: verb title, mode,
     * synonyms or translations.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public RelativeLayout rlBackground;

        public ViewHolderHeader(View v) {
            super(v);
            txtTitle = v.findViewById(R.id.rdh_header);
            rlBackground = v.findViewById(R.id.rdh_relative);
        }
    }

    /**
     * Receives either a non-finite form or a tense, both as Tense objects.
     */
    public interface ClickListener {
        void onItemClicked(Tense tense);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public Boolean getTtsOn() {
        return ttsOn;
    }

    /**
     * Only rows bound after this call use the new value; rows already on screen keep their old
     * click handler and icon until they are bound again.
     */
    public void setTtsOn(Boolean ttsOn) {
        this.ttsOn = ttsOn;
    }
}
