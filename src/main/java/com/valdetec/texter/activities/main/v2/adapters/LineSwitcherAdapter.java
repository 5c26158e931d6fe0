/*
 * Lists the user's phone lines in a RecyclerView, with a checkbox marking one selected line and an
 * optional unread-count badge on each line. The constructor finds the row whose line id equals
 * currentLineID, and onBindViewHolder checks that row. A click moves the selection to the clicked
 * row, redraws every row, then reports the Line to the listener. updateUnreadCountData swaps in a
 * new count map and redraws, and bindData reads whichever map is current.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdetec.texter.R;
import com.valdetec.texter.dto.Line;
import com.valdetec.util.phone.FallbackParserException;
import com.valdetec.util.phone.PhoneNumberUtil;

import java.util.List;
import java.util.Map;

public class LineSwitcherAdapter extends RecyclerView.Adapter<LineSwitcherAdapter.LineItemHolder> {

    static final String TAG = LineSwitcherAdapter.class.getName();
    private List<Line> lines;
    private Map<Long, Integer> lineUnreadCountMap;
    private CustomLineItemClickListener lineItemClickListener;
    /**
     * Index into lines of the checked row. It stays -1 when no line matches currentLineID, so no
     * checkbox is checked.
     */
    private int selectedPosition = -1;

    public LineSwitcherAdapter(long currentLineID, List<Line> lines, Map<Long, Integer> lineUnreadCountMap, CustomLineItemClickListener lineItemClickListener) {
        this.lineItemClickListener = lineItemClickListener;
        this.lines = lines;
        this.lineUnreadCountMap = lineUnreadCountMap;
        for (Line line : lines) {
            if (line.getLineId() == currentLineID) {
                selectedPosition = lines.indexOf(line);
                break;
            }
        }
    }

    @Override
    public LineItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_line, parent, false);
        return new LineItemHolder(view);
    }

    @Override
    public void onBindViewHolder(LineItemHolder holder, int position) {
        final Line line = lines.get(position);
        holder.bindData(line);
        // The position is stored as the tag so the click handler reads the row's position from the
        // time it was bound.
        holder.itemView.setTag(position);
        holder.checkBox.setChecked(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = (int) v.getTag();
                // A full refresh rebinds every row, which unchecks the previously selected row and
                // checks this one.
                notifyDataSetChanged();

                lineItemClickListener.onItemClick(line);
            }
        });
    }

    /**
     * update lineUnreadCountMap whenever data set changes
     */
    public void updateUnreadCountData(Map<Long, Integer> lineUnreadCountMap) {
        this.lineUnreadCountMap = lineUnreadCountMap;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    class LineItemHolder extends RecyclerView.ViewHolder {

        TextView textLineName, textLineNumber, textLineUnreadCount;
        CheckBox checkBox;

        LineItemHolder(View view) {
            super(view);
            textLineName = view.findViewById(R.id.line_switcher_item_name);
            textLineNumber = view.findViewById(R.id.line_switcher_item_number);
            checkBox = view.findViewById(R.id.line_switcher_checked);
            textLineUnreadCount = view.findViewById(R.id.item_line_unread_count);
        }

        public void bindData(Line line) {
            textLineName.setText(line.getDisplayName());
            String displayNumber = null;
            try {
                // Numbers are formatted with US as the region. If parsing fails, the raw number is
                // shown instead.
                displayNumber = PhoneNumberUtil.getPhoneNumberForDisplay(line.getPhoneNumber(), "US");
            } catch (FallbackParserException exp) {
                Log.e(TAG, "Failed to parse number");
                displayNumber = line.getPhoneNumber();
            }
            textLineNumber.setText(displayNumber);

            // The badge shows only when the map has an entry for this line id with a count above
            // zero. For example, a count of 3 displays "3", while 0, null or no entry hides the
            // badge with GONE, which also frees its space.
            if (lineUnreadCountMap != null && lineUnreadCountMap.size() > 0 && lineUnreadCountMap.containsKey(line.getLineId())) {
                // get unread count and display
                Integer unreadCount = lineUnreadCountMap.get(line.getLineId());
                if (unreadCount != null && unreadCount > 0) {
                    textLineUnreadCount.setText(String.valueOf(unreadCount));
                    textLineUnreadCount.setVisibility(View.VISIBLE);
                } else {
                    textLineUnreadCount.setVisibility(View.GONE);
                }
            } else {
                textLineUnreadCount.setVisibility(View.GONE);
            }
        }
    }
}
