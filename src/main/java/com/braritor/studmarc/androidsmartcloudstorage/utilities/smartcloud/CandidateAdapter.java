/*
 * Adapter for a checkbox list of candidates, each shown by its path, that lets the user accept or
 * deny each one. Two pieces of state drive every row: the candidate list, which skips duplicates
 * as they are added, and isGlobalEnabled, which switches all checkboxes on or off. getView marks a
 * path missing from the SyncData database as denied, tints it red and disables its checkbox. A
 * click on a checkbox or row updates the candidate's denied flag and then runs onItemChange. That
 * reports the list to the OnDenyListener and redraws the list.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.SpaceAlertFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;

import java.util.ArrayList;

public class CandidateAdapter extends BaseAdapter {

    /**
     * False disables every checkbox and greys all names; disableGlobal clears it, while
     * onItemChange always leaves it true.
     */
    private boolean isGlobalEnabled = true;
    private final Context context;
    private final SpaceAlertFragment.OnDenyListener onDenyListener;
    private final LayoutInflater layoutInflater;
    /**
     * Insertion order decides row positions.
     */
    private final ArrayList<Candidate> candidates = new ArrayList<>();

    public CandidateAdapter(Context context, SpaceAlertFragment.OnDenyListener onDenyListener) {
        this.context        = context;
        this.onDenyListener = onDenyListener;

        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // getSystemService can return null, so the constructor rejects that case instead of
        // failing later inside getView.
        if (layoutInflater != null) {
            this.layoutInflater = layoutInflater;
        } else {
            throw new IllegalStateException("Unsupported system service was being requested.");
        }
    }

    public void addCandidates(ArrayList<Candidate> candidates){
        for (Candidate candidate : candidates){
            // Duplicates are found with contains, so Candidate.equals decides them; e.g. holding
            // [a] and adding [a, b] leaves [a, b].
            if (!this.candidates.contains(candidate)) this.candidates.add(candidate);
        }
        notifyDataSetChanged();
        // updateText receives the merged adapter list.
        onDenyListener.updateText(this.candidates);
    }

    @Override
    public int getCount() {
        return candidates.size();
    }

    @Override
    public Candidate getItem(int position) {
        return candidates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the position plus one: position 0 gets id 1.
        return position + 1;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Recycled rows reuse the holder stored in the tag, so findViewById runs only when a row
        // is inflated.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.folder, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.candidate = convertView.findViewById(R.id.folder);

            viewHolder.candidateMargin = convertView.findViewById(R.id.folder_line);

            viewHolder.candidateArrow = convertView.findViewById(R.id.folder_arrow);

            viewHolder.candidateName = convertView.findViewById(R.id.folder_name);

            viewHolder.candidateIsAccepted = convertView.findViewById(R.id.folder_iswatched);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder holder          = viewHolder;
        SyncData         data            = new SyncData(this.context);
        final Candidate  candidate       = candidates.get(index);
        holder.candidate.setPadding(0,10,0,10);

        // Is it possible at all?
        holder.candidateIsAccepted.setEnabled(isGlobalEnabled);
        // Paths not in the sync database are denied whatever the user chose, and
        // setCurrentlyDenied(true) changes the model, so getCandidates reports them denied as
        // well. The else branch never clears that flag.
        if(!data.isPathInSyncDatabase(candidate.getPath())){
            holder.candidate.setBackgroundColor(Color.argb(125, 255, 0, 0));
            holder.candidateIsAccepted.setEnabled(false);
            candidate.setCurrentlyDenied(true);
        } else {
            holder.candidate.setBackgroundColor(Color.TRANSPARENT);
            holder.candidateIsAccepted.setEnabled(isGlobalEnabled);
        }

        holder.candidateArrow.setVisibility(View.INVISIBLE);
        // The margin width is set in pixels through the existing layout params; the arrow is
        // hidden, so rows show no nesting.
        holder.candidateMargin.getLayoutParams().width = 10;

        // Name and status
        holder.candidateName.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        holder.candidateName.setText(candidate.getPath());
        // The normal colour appears only for an accepted candidate while the list is globally
        // enabled.
        holder.candidateName.setTextColor(ContextCompat.getColor(context,
                (!candidate.isCurrentlyDenied() && isGlobalEnabled)
                ? R.color.listItem
                : R.color.common_google_signin_btn_text_light_disabled));
        // Set on every bind because a recycled row may still hold another candidate's checked
        // state.
        holder.candidateIsAccepted.setChecked(!candidate.isCurrentlyDenied());

        // Click listeners
        holder.candidateIsAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles itself before onClick runs, so isChecked already holds the
                // new value.
                boolean isAccepted = ((CheckBox) view).isChecked();
                candidate.setCurrentlyDenied(!isAccepted);
                onItemChange(isAccepted);
            }
        });

        // A click on the whole row toggles the checkbox and follows the same path as a direct
        // checkbox click, unless the checkbox is disabled.
        viewHolder.candidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled rows, such as the red ones for unknown paths, ignore clicks.
                if (!holder.candidateIsAccepted.isEnabled())
                    return;
                boolean isAccepted = !holder.candidateIsAccepted.isChecked();
                holder.candidateIsAccepted.setChecked(isAccepted);
                candidate.setCurrentlyDenied(!isAccepted);
                onItemChange(isAccepted);
            }
        });
        return convertView;
    }

    public void disableGlobal(){
        isGlobalEnabled = false;
        notifyDataSetChanged();
    }

    public ArrayList<Candidate> getCandidates(){
        return candidates;
    }

    /**
     * A denial disables the list and redraws it before onDeny gets the whole list. Both cases then
     * call updateText, set isGlobalEnabled to true and redraw again.
     */
    private void onItemChange(boolean isAccepted){
        if (!isAccepted){
            isGlobalEnabled = false;
            notifyDataSetChanged();
            onDenyListener.onDeny(candidates);
        }
        onDenyListener.updateText(candidates);
        isGlobalEnabled = true;
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    private static class ViewHolder {
        LinearLayout candidate;
        View candidateMargin;
        ImageView    candidateArrow;
        CheckBox     candidateIsAccepted;
        TextView     candidateName;
    }
}
