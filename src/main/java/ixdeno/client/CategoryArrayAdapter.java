/*
 * Renders each category row from a CategoryItem: an icon looked up by drawable name from the
 * item's image field, then the item's name and data text. The adapter keeps its own reference to
 * the list it was given and reads rows from it.
 */
package ixdeno.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CategoryArrayAdapter extends ArrayAdapter<CategoryItem> {

    private Context context;
    private int layoutResourceId;
    private List<CategoryItem> items;

    public CategoryArrayAdapter(Context context, int layoutResourceId, List<CategoryItem> objects)
    {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items =  objects;

    }
    @Override
    public CategoryItem getItem(int position) {
        // Reads the same list the superclass was given, so positions line up with the superclass
        // count.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the root layout params of the row layout.
            convertView = vi.inflate(layoutResourceId, null);
        }

        CategoryItem item  =  items.get(position);
        if (item != null) {
            TextView tt = (TextView) convertView.findViewById(R.id.TextView01);
            TextView bt = (TextView) convertView.findViewById(R.id.TextView02);
            ImageView image = (ImageView) convertView.findViewById(R.id.image_icon);
            
            String imgName = "drawable/"+ item.getImage();
            // getIdentifier returns 0 when no drawable has that name. The else branch then clears
            // the icon, so a recycled row does not keep the previous row's image.
            int imageResource = context.getResources().getIdentifier(imgName, null, context.getPackageName());
            
            if(imageResource > 0){
            	image.setImageDrawable(context.getResources().getDrawable(imageResource));	
            }
            else{
            	image.setImageDrawable(null);
            }
            if (tt != null) {
                tt.setText(item.getName());
            }
            if (bt != null) {
                bt.setText(item.getData());
            }
        }
        return convertView;
    }
}
