package ixdeno.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds CategoryItem entries to rows. It keeps the given list itself, not a copy, so later changes
 * to that list need a notify call to show up.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private List<CategoryItem> mValues;
    private ItemListener mListener;
    private Context mContext;

    RecyclerViewAdapter(Context context, List<CategoryItem> items, ItemListener listener) {

        mValues = items;
        mContext = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view by inflating the fragment_explorer_category_item xml file.
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_explorer_category_item, viewGroup, false);
        // Initialize a ViewHolder and pass in the view to set Category items to.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        /*
         Pass in the Category items View by getting the Category item by its position.
         Call ViewHolder's setData method.
        */
        viewHolder.setData(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the views of a single Category item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView01;
        TextView textView02;
        ImageView imageView;
        CategoryItem categoryItem;

        ViewHolder(View view) {
            super(view);
            // The listener is attached once per holder. Clicks report whichever CategoryItem was
            // bound last, so the reported item follows recycling.
            view.setOnClickListener(this);
            textView01 = view.findViewById(R.id.TextView01);
            textView02 = view.findViewById(R.id.TextView02);
            imageView = view.findViewById(R.id.imageview_icon);
        }

        /**
         * This method will pass all the Category item info to the Category item view.
         */
        void setData(CategoryItem categoryItem) {
            this.categoryItem = categoryItem;
            textView01.setText(categoryItem.getName());
            // The image is looked up by name at runtime. For example, an image value "music"
            // resolves drawable/music in the app package.
            String lv_imageName = "drawable/" + this.categoryItem.getImage();
            int resourceId = mContext.getResources().getIdentifier(lv_imageName, null, mContext.getPackageName());
            // getIdentifier returns 0 when no drawable matches. Clearing the image then keeps a
            // recycled row from showing the previous item's icon.
            if (resourceId <= 0) {
                imageView.setImageDrawable(null);
            } else {
                Drawable res = mContext.getResources().getDrawable(resourceId);
                imageView.setImageDrawable(res);
            }
        }

        /**
         * Passes the clicked Category item to mListener.
         */
        @Override
        public void onClick(View view) {
            // The listener is optional; with null, clicks do nothing.
            if (mListener != null) {
                mListener.onItemClick(categoryItem);
            }
        }
    }

    /**
     * Receives the clicked Category item.
     */
    public interface ItemListener {
        void onItemClick(CategoryItem item);
    }
}
