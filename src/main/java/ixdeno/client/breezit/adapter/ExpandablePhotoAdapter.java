/*
 * Adapts a list of Parent groups, each holding a child list, to an expandable list on the sender's
 * photo tab. Group rows carry a checkbox bound to the Parent's checked flag; toggling it updates
 * that Parent and asks the list to redraw its rows. Child rows come from the child-row layout.
 * Group and child ids are their positions, and the id getters also record the last position asked
 * for in ParentClickStatus and ChildClickStatus.
 */
package ixdeno.client.breezit.adapter;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ixdeno.client.R;
import ixdeno.client.breezit.model.Child;
import ixdeno.client.breezit.model.Parent;

import java.util.List;

public class ExpandablePhotoAdapter extends BaseExpandableListAdapter {
    private static final String STR_CHECKED = " has Checked!";
    private static final String STR_UNCHECKED = " has unChecked!";
    private Context context;
    private List<Parent> items;
    /**
     * Last group position passed to getGroupId, starting at -1 and reset to -1 whenever that
     * position is 0.
     */
    private int ParentClickStatus = -1;
    /**
     * Last child position passed to getChildId; -1 until the first call.
     */
    private int ChildClickStatus = -1;

    public ExpandablePhotoAdapter(Context context, List<Parent> items) {
        this.context = context;
        this.items = items;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getChildren()
                .get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        Log.i("Noise", "parent == " + groupPosition + "=  child : =="
                + childPosition);
        // Returns the position itself as the id, after recording it in ChildClickStatus.
        if (ChildClickStatus != childPosition) {
            ChildClickStatus = childPosition;
        }

        return childPosition;

    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = null;
        try {
            // Inflates only when the list offers no recycled view; passing the parent with
            // attachToRoot false gives the row the parent's layout params without adding it to the
            // parent here.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.sharefiles_sender_photos_tab_childrow_view, parent, false);

            } else {
                v = convertView;
            }
            Child child = items.get(groupPosition).getChildren()
                    .get(childPosition);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public int getChildrenCount(int groupPosition) {
         // A group whose child list is null counts as having no children instead of throwing.
         return (items.get(groupPosition).getChildren() != null) ? items.get(groupPosition).getChildren().size() : 0;
    }

    public Object getGroup(int groupPosition) {
        Log.i("Parent", groupPosition + "=  getGroup ");

        return items.get(groupPosition);
    }

    public int getGroupCount() {
        return items.size();
    }

    public long getGroupId(int groupPosition) {
        Log.i("Parent", groupPosition + "=  getGroupId " + this.ParentClickStatus);
        if (groupPosition == 2 && this.ParentClickStatus != groupPosition) {
            System.out
                    .println("Parent :" + groupPosition + " Parent :" + groupPosition);
        }
        ParentClickStatus = groupPosition;
        // Position 0 clears the record back to -1, e.g. calls for 2 and then 0 leave
        // ParentClickStatus at -1.
        if (groupPosition == 0) {
            ParentClickStatus = -1;
        }
        return groupPosition;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        // A null list counts as empty here, as does a list with no groups.
        return ((items == null) || items.isEmpty());
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.sharefiles_sender_photos_tab_grouprow_view, parent, false);
            } else {
                v = convertView;
            }
            Parent parentNode = items.get(groupPosition);
            final CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            // Detaches the old listener first: on a reused row the previous listener, holding the
            // previous Parent, would otherwise fire when setChecked restores this row's state.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(parentNode.isChecked());
            // A new listener on each bind ties the checkbox to the Parent of the position being
            // drawn.
            checkbox.setOnCheckedChangeListener(new CheckUpdateListener(parentNode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Holds the Parent captured when the row was bound, so a toggle updates that Parent and no
     * other.
     */
    private final class CheckUpdateListener extends ExpandableListActivity implements CompoundButton.OnCheckedChangeListener {
        private final Parent parent;

        private CheckUpdateListener(final Parent parent) {
            this.parent = parent;
        }

        /**
         * notifyDataSetChanged makes the list call getGroupView again, which rebinds each checkbox
         * with its listener detached while the state is restored, so the redraw does not loop back
         * here.
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // change the parent's status
            parent.setChecked(isChecked);
            // rebuild the list
            ExpandablePhotoAdapter.this.notifyDataSetChanged();
            // The flag is read back from the Parent, so the log line shows the value just stored.
            boolean isChildChecked = parent.isChecked();
            System.out.println("onCheckedChanged -> Parent : " + parent.getName() + " " + (((isChildChecked) ? STR_CHECKED : STR_UNCHECKED)));
        }
    }
}
