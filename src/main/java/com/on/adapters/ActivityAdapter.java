/*
 * Turns a list of activity events into list rows, folding long runs of consecutive likes into a
 * few rows plus a "+N more likes" row. processItems rebuilds collapsedItems from items on
 * construction and on every notifyDataSetChanged, and everything the list reads comes from
 * collapsedItems. A run is consecutive LIKE events with media that share either the first event's
 * media or its user; runs of five or more keep three rows plus a synthetic GenericActivity that
 * carries the hidden count and a group number. Tapping that row adds the group to expandedGroups
 * and regroups, so the whole run is shown.
 */
package com.on.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.on.activities.BaseActivity;
import com.on.android.R;
import com.on.model.GenericActivity;
import com.on.view.UserRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityAdapter extends BaseAdapter {

    /**
     * Rows kept visible from a folded run.
     */
    private static final int COLLAPSED_COUNT = 3;
    /**
     * Minimum run length, first event included, that gets folded.
     */
    private static final int COLLAPSE_THRESHOLD = 5;
    private static final int VIEW_TYPE_REGULAR = 0;
    private static final int VIEW_TYPE_COLLAPSED = 1;
    private static final int VIEW_TYPE_UNREAD = 2;

    private List<GenericActivity> items;
    private List<GenericActivity> collapsedItems = new ArrayList<GenericActivity>();
    /**
     * Group numbers count only the runs long enough to fold, expanded or not, in list order, so
     * they stay meaningful only while items keep that order.
     */
    private Set<Integer> expandedGroups = new HashSet<Integer>();
    private Context context;

    public ActivityAdapter(BaseActivity context, List<GenericActivity> events) {
        this.context = context;
        items = events;
        processItems();
    }

    @Override
    public void notifyDataSetChanged() {
        processItems();
        super.notifyDataSetChanged();
    }

    private void processItems() {
        if (items == null) return;

        // Rebuilt from scratch on every pass.
        collapsedItems.clear();

        int group = 0;
        for (int i = 0; i < items.size(); i++) {
            GenericActivity e = items.get(i);

            if (e == null) continue;

            if (e.type.equalsIgnoreCase("LIKE") && e.media != null) {
                int count = 0;
                // The first matching neighbour fixes the grouping: once media matched, only the
                // same media continues the run, and likewise for user.
                GroupedBy groupedBy = GroupedBy.NONE;
                int j = i + 1;
                for (; j < items.size(); j++) {
                    GenericActivity e2 = items.get(j);
                    if (e2 == null) continue;
                    if (e2.type.equalsIgnoreCase("LIKE") && e2.media != null) {
                        // Media is tested before user, so a like that matches both extends the run
                        // as a media group.
                        if (e2.media.id == e.media.id && (groupedBy == GroupedBy.NONE || groupedBy == GroupedBy.MEDIA)) {
                            count++;
                            groupedBy = GroupedBy.MEDIA;
                        } else if (e2.user.id == e.user.id && (groupedBy == GroupedBy.NONE || groupedBy == GroupedBy.USER)) {
                            count++;
                            groupedBy = GroupedBy.USER;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // Adds the first event itself to the neighbours counted.
                count++;

                // For a short run only the first event is added here; the loop then continues at
                // the next index, so the other likes are handled on their own passes.
                if (count < COLLAPSE_THRESHOLD) {
                    collapsedItems.add(e);
                } else {
                    for (int k = 0; k < count; k++) {
                        // With count 7 and the group not expanded, rows for k 0 to 2 are added and
                        // the synthetic row reports 4 more.
                        if (k < COLLAPSED_COUNT || expandedGroups.contains(group)) {
                            collapsedItems.add(items.get(i + k));
                        }
                    }

                    if (expandedGroups.contains(group) == false) {
                        GenericActivity fake = new GenericActivity();
                        fake.type = e.type;
                        // A positive _collapsedCount is what getItemViewType uses to spot this
                        // synthetic row.
                        fake._collapsedCount = count - COLLAPSED_COUNT;
                        fake._collapsedGroup = group;
                        collapsedItems.add(fake);
                    }

                    // Jumps to the run's last index, so the loop's increment lands on the first
                    // event after it.
                    i += count - 1;
                    group++;
                }
            } else {
                collapsedItems.add(e);
            }
        }
    }

    @Override
    public int getCount() {
        return collapsedItems == null ? 0 : collapsedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = VIEW_TYPE_REGULAR;
        if (position >= 0) {
            GenericActivity item = getItem(position);
            // A folded-run row takes priority over the unread style.
            if (item != null && item._collapsedCount > 0) {
                type = VIEW_TYPE_COLLAPSED;
            } else if (item != null && item.isUnread()) {
                type = VIEW_TYPE_UNREAD;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // One for each of the three VIEW_TYPE constants.
        return 3;
    }

    @Override
    public GenericActivity getItem(int position) {
        GenericActivity a = null;
        try {
            // A position out of range yields null instead of an exception.
            a = collapsedItems.get(position);
        } catch (Exception e) {
        }
        return a;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GenericActivity event = getItem(position);
        final int type = getItemViewType(position);
        View row = null;
        UserRow userRow = null;

        // Rows without a tag are re-inflated, which covers the "more" row since it never gets a
        // UserRow tag.
        if (convertView != null && convertView.getTag() != null) {
            row = convertView;
            userRow = (UserRow) row.getTag();
        } else if (type == VIEW_TYPE_COLLAPSED) {
            row = View.inflate(context, R.layout.more_row, null);
        } else if (type == VIEW_TYPE_UNREAD) {
            row = View.inflate(context, R.layout.user_row_highlighted, null);
            userRow = new UserRow(row);
        } else {
            row = View.inflate(context, R.layout.user_row, null);
            userRow = new UserRow(row);
        }

        if (type == VIEW_TYPE_COLLAPSED) {
            ((TextView) row).setText("+" + event._collapsedCount + " more likes");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding the group and regrouping makes processItems add every event in the
                    // run and skip the synthetic row.
                    expandedGroups.add(event._collapsedGroup);
                    notifyDataSetChanged();
                }
            });
        } else {
            userRow.setUser(event.user);
            userRow.setDescription(event.text);
            userRow.setTimestamp(event.ctime);
            userRow.setMedia(event.media);
        }

        return row;
    }

    private static enum GroupedBy {
        NONE, USER, MEDIA
    }
}
