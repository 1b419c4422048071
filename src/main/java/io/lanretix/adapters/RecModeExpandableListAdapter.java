/*
 * Feeds an ExpandableListView from a list of group titles and a map from each title to its child
 * titles, looking up every count, item and row by position in those two collections. Both kinds of
 * row are built by one helper that inflates a stock platform layout and sets its single text view.
 * Ids are plain positions and are declared unstable, so the list rebinds by position after any
 * data change.
 */
package io.lanretix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The rec mode dialog's list: one group per rec mode, with the dual-mono levels as children.
 */
public class RecModeExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> groupList;
    /**
     * Keyed by the group titles themselves; every title in groupList needs an entry here, since
     * the child count and child lookups use the fetched list directly.
     */
    private final HashMap<String, List<String>> childMap;

    public RecModeExpandableListAdapter(Context context, List<String> groupList, HashMap<String, List<String>> childMap) {
        this.context = context;
        this.groupList = groupList;
        this.childMap = childMap;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childMap.get(groupList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childMap.get(groupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (the first child of every group is 0), which works only
        // because hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textRow(android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textRow(android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View textRow(int layout, String text, View convertView, ViewGroup parent) {
        // A recycled row only gets new text; both stock layouts carry the android.R.id.text1 view
        // looked up next, so either kind of row can be filled the same way.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(text);
        return row;
    }
}
