/*
 * Shows a list of message templates in a RecyclerView, one row per template with its name and
 * text. The adapter keeps the list and click listener it was built with. It creates a holder per
 * row from the item_template layout and rebinds holders as rows scroll into view. Tapping a row
 * passes that row's template to the listener.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.R;

import java.util.List;

import valdetec.mobile.templates.MessageTemplate;

public class TemplatesRecyclerViewAdapter extends RecyclerView.Adapter<TemplatesRecyclerViewAdapter.TemplateItemHolder> {
    static final String TAG = TemplatesRecyclerViewAdapter.class.getName();

    /**
     * The caller's list is stored as given, so the adapter reads whatever that list holds when the
     * RecyclerView asks for counts or rows.
     */
    private List<MessageTemplate> templates;
    private CustomTemplateItemClickListener templateItemClickListener;

    //***********************************************************************************
    //* Ctors
    //***********************************************************************************
    public TemplatesRecyclerViewAdapter(List<MessageTemplate> templates, CustomTemplateItemClickListener templateItemClickListener) {
        this.templateItemClickListener = templateItemClickListener;
        this.templates = templates;
    }

    //***********************************************************************************
    //* Adapter stuff
    //***********************************************************************************
    @Override
    public TemplateItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against the parent for layout params, but attachToRoot is false
        // because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false);
        return new TemplateItemHolder(v);
    }

    @Override
    public void onBindViewHolder(TemplateItemHolder holder, int position) {
        // Holders are recycled, so every bind overwrites the texts and click listener left over
        // from the row the holder showed before.
        holder.bindData(templates.get(position), templateItemClickListener);
        // Stores the adapter position as the row view's tag; it is set on each bind, so it follows
        // recycling.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }


    //***********************************************************************************
    //* Inner classes
    //***********************************************************************************
    class TemplateItemHolder extends RecyclerView.ViewHolder {
        TextView templateName;
        TextView templateText;

        TemplateItemHolder(View rootView) {
            super(rootView);

            templateName = (TextView) rootView.findViewById(R.id.template_name);
            templateText = (TextView) rootView.findViewById(R.id.template_text);
        }

        public void bindData(final MessageTemplate template, final CustomTemplateItemClickListener templateItemClickListener) {
            templateName.setText(template.getName());
            templateText.setText(template.getText());

            // The anonymous listener captures this bind's template, so a tap reports the row
            // currently shown, not an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    templateItemClickListener.onItemClick(template);
                }
            });
        }
    }
}
