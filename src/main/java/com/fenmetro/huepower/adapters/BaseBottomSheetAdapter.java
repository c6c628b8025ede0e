/*
 * Supplies a fixed three-row action menu for a bottom sheet: rows 0, 1 and 2 show rename,
 * rearrange and delete with matching icons. A tap on a row calls the matching method of the
 * BottomSheetActionListener given to the constructor. Binding and clicking both switch on the row
 * position, so the two switches must keep the same order.
 */
package com.fenmetro.huepower.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.BottomSheetActionListener;

public class BaseBottomSheetAdapter extends RecyclerView.Adapter<BaseBottomSheetAdapter.BaseItemViewHolder> {

    /**
     * Called from the view holder's click handler on every tap, so it must be non-null before the
     * first click.
     */
    private BottomSheetActionListener listener;

    public BaseBottomSheetAdapter(BottomSheetActionListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item,parent,false);
        return new BaseItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // default is listed first but matches only positions other than 1 and 2, so row 0 becomes
        // rename.
        switch (position){
            default:
                holder.name.setText(R.string.rename);
                holder.image.setImageResource(R.drawable.ic_edit);
                break;
            case 1:
                holder.name.setText(R.string.rearrange);
                holder.image.setImageResource(R.drawable.ic_rearrange);
                break;
            case 2:
                holder.name.setText(R.string.delete);
                holder.image.setImageResource(R.drawable.ic_delete);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at three to match the cases of both switches; adding an action means changing this
        // count and both switches together.
        return 3;
    }

    class BaseItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView image;

        BaseItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.textView);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time; any value other than 1 or 2, including
            // RecyclerView.NO_POSITION, falls into default and calls onRename.
            switch (getAdapterPosition()){
                default:
                    listener.onRename();
                    break;
                case 1:
                    listener.onRearrange();
                    break;
                case 2:
                    listener.onDelete();
                    break;
            }
        }
    }
}
