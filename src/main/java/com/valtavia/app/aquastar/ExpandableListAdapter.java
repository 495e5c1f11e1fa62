/*
 * Feeds an ExpandableListView with menu groups and their child rows, both of them MenuHeaderItem
 * values. Groups come from a list and children from a map keyed by the group item. Each group row
 * shows an icon chosen by its position and whether it is expanded. It also shows a lock marker
 * when its sprinkler, found through SprinklerManager by MAC address, is locked and is not the
 * connected one. Rows store their MAC address as the label's tag, and recycled views are refilled
 * in place.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.valtavia.app.aquastar.MainActivity.MenuHeaderItem;
import com.valtavia.app.aquastar.data.SprinklerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<MenuHeaderItem> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<MenuHeaderItem, List<MenuHeaderItem>> _listDataChild;
    /**
     * Stays empty with the three-argument constructor, so every group whose MAC differs from ""
     * goes through the lock lookup.
     */
    private String connectMacAddress = "";
    private static final String TAG = ExpandableListAdapter.class.getSimpleName();

    /**
     * The list and map are kept by reference, so changes made to them by the caller show up after
     * the next refresh.
     */
    public ExpandableListAdapter(Context context, List<MenuHeaderItem> listDataHeader,
                                 HashMap<MenuHeaderItem, List<MenuHeaderItem>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    public ExpandableListAdapter(Context context, List<MenuHeaderItem> listDataHeader, HashMap<MenuHeaderItem, List<MenuHeaderItem>> listChildData, String connectMac) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        connectMacAddress = connectMac;
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        Log.d(TAG, "getChildrenCount");
        // Every header in the list needs its own entry in the child map, because the lookup result
        // is used directly for its size.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    /**
     * Group and child ids are just positions, and hasStableIds returns false, so ids change
     * whenever items move.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        String headerTitle = ((MenuHeaderItem) getGroup(groupPosition)).getName();
        String macAddress = ((MenuHeaderItem) getGroup(groupPosition)).getMacAddress();

        // A null convertView means no recycled row is available; otherwise the given view is
        // reused and every field below is set again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_group_item, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);
        lblListHeader.setTag(macAddress);
        // Group 0 gets only the b2 icon on the left. Every other group gets the timer icon and a
        // right-side arrow, arrow_down_gray when expanded and arrow_up_gray when collapsed.
        if (groupPosition == 0) {
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.b2, 0, 0, 0);
        } else {
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timer_icon, 0, groupPosition == 0 ? 0:(isExpanded ? R.drawable.arrow_down_gray : R.drawable.arrow_up_gray), 0);
        }

        // show the lock icon for locked sprinklers other than the connected one
        Log.d(TAG, "getGroupView: connectMacAddress="+connectMacAddress+", macAddress="+macAddress);
        // Objects.equals also handles null MAC values, so a null MAC and a null connected MAC
        // count as the same.
        if (!Objects.equals(connectMacAddress, macAddress)) {

            // The sprinkler is looked up twice, once for the null check and once to read isLock;
            // the marker is VISIBLE only when that flag is true.
            if (SprinklerManager.Companion.getInstance(_context).getSprinklerByMacAddress(macAddress)!=null) {
                boolean check = SprinklerManager.Companion.getInstance(_context).getSprinklerByMacAddress(macAddress).isLock();

                convertView.findViewById(R.id.lock).setVisibility(check? View.VISIBLE:View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.lock).setVisibility(View.INVISIBLE);
            }

        } else {
            // The lock marker is set explicitly on every path, because a recycled row could still
            // show the marker from an earlier group.
            convertView.findViewById(R.id.lock).setVisibility(View.INVISIBLE);

        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        String childText = ((MenuHeaderItem) getChild(groupPosition, childPosition)).getName();
        String childMacAddress = ((MenuHeaderItem) getChild(groupPosition, childPosition)).getMacAddress();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_item_layout, null);
        }

        TextView lblListItem = convertView
                .findViewById(R.id.lblListItem);
        lblListItem.setText(childText);
        // Keeps the child's MAC address on the label view as its tag, the same way the group rows
        // do.
        lblListItem.setTag(childMacAddress);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
