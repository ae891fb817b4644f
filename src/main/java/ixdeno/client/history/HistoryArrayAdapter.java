/*
 * Shows transfer history entries in a list. Each row gets the file's name taken from its path, an
 * icon looked up by resource name through CommonActivityUtil, and a checkbox whose clicks write
 * the checked state back onto the HistoryItems entry. getViewTypeCount and getItemViewType give
 * every position its own view type, so a recycled row view is only reused for the same position.
 * Selections are read back from the items' checked flags.
 */
package ixdeno.client.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ixdeno.client.R;
import ixdeno.client.utils.CommonActivityUtil;

import java.io.File;
import java.util.List;

public class HistoryArrayAdapter extends ArrayAdapter<HistoryItems>{
    private Context context;
    private int layoutId;
    private List<HistoryItems> historyItems;

    public HistoryArrayAdapter(Context context, int layoutId, List<HistoryItems> history) {
        super(context, layoutId, history);
        this.context = context;
        this.layoutId = layoutId;
        this.historyItems = history;
    }

    @Override
    public HistoryItems getItem(int position) {
        // Reads the adapter's own list reference directly by position.
        return this.historyItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent){
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(layoutId, null);
        }
        final HistoryItems historyItem = historyItems.get(position);
        if (historyItem != null){
            TextView filename = (TextView) convertView.findViewById(R.id.file_name);
            CheckBox selectedCheckBox = (CheckBox) convertView.findViewById(R.id.historyview_cb);
            ImageView imgview_icon = (ImageView) convertView.findViewById(R.id.history_image_icon);

            String filepath = historyItem.getFilePath();
            // File is used only to split off the last path element, so "/a/b/report.pdf" shows as
            // "report.pdf".
            File localLogFile = new File(filepath);
            String fileName = localLogFile.getName();

            if (filename != null){
                filename.setText(fileName);
            }

            String uriForFilePath = CommonActivityUtil.SINGLETON.getURIForFilePath(filepath);

            // No default type is passed, so the looked-up string must name the resource type
            // itself, as in "drawable/icon". getIdentifier returns 0 when nothing matches.
            int imageResource = context.getResources().getIdentifier(uriForFilePath, null, context.getPackageName());

            // Clearing the drawable on a miss also removes any icon left over from a recycled
            // view.
            if (imageResource <= 0){
                imgview_icon.setImageDrawable(null);
            } else {
                 imgview_icon.setImageDrawable(context.getResources().getDrawable(imageResource));
            }

            // The listener is replaced on every bind so it always updates the item at the current
            // position.
            selectedCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    historyItem.setCheckedStatus(checkBox.isChecked());
                }
            });
        }
        return convertView;

    }


    @Override
    public int getViewTypeCount() {
        // Android needs at least one view type, so an empty list reports 1 instead of 0.
        return historyItems.size() > 0 ? getCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
