/*
 * Builds the option list shown in a bottom sheet for one stored color, identified by the position
 * passed to the constructor. Color-temperature models get two rows, edit and delete, and other
 * models get three: rearrange, edit and delete. A tap reports the choice to the listener, passing
 * the stored position rather than the tapped row. It then closes the dialog set through setDialog
 * if that dialog is showing.
 */
package com.fenmetro.huepower.adapters;

import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.ColorBottomSheetOptionSelectedListener;

public class ColorBottomSheetAdapter extends RecyclerView.Adapter <ColorBottomSheetAdapter.ItemViewHolder>{

    /**
     * Index of the color the sheet acts on; onBindViewHolder's parameter of the same name hides
     * it, but the click handler reads this field.
     */
    private int position = -1;
    private boolean isCTModel;

    private ColorBottomSheetOptionSelectedListener listener;

    public ColorBottomSheetAdapter(int position, ColorBottomSheetOptionSelectedListener listener,boolean isCTModel) {
        this.position = position;
        this.listener = listener;
        this.isCTModel = isCTModel;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item,parent,false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // In the two-row layout row 1 is delete, and every other position, row 0 included, is
        // edit.
        if (isCTModel){
            if (position != 1){
                holder.name.setText(R.string.edit);
                holder.image.setImageResource(R.drawable.ic_edit);
            } else {
                holder.name.setText(R.string.delete);
                holder.image.setImageResource(R.drawable.ic_delete);
            }
        }else {
            // Row 0 reaches default and shows rearrange, so the order is rearrange, edit, delete.
            switch (position) {
                case 1:
                    holder.name.setText(R.string.edit);
                    holder.image.setImageResource(R.drawable.ic_edit);
                    break;
                case 2:
                    holder.name.setText(R.string.delete);
                    holder.image.setImageResource(R.drawable.ic_delete);
                    break;
                default:
                    holder.name.setText(R.string.rearrange);
                    holder.image.setImageResource(R.drawable.ic_rearrange);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must agree with the layouts in onBindViewHolder and onClick: two rows for
        // color-temperature models, three otherwise.
        return isCTModel ? 2 : 3;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView image;

        ItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.textView);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (isCTModel) {
                // Mirrors onBindViewHolder: the row read at click time picks the action, and any
                // value besides 1, including RecyclerView.NO_POSITION, means edit.
                if (getAdapterPosition() != 1) {
                    listener.onEdit(position);
                } else {
                    listener.onDelete(position);
                }
            }else {
                switch (getAdapterPosition()) {
                    case 1:
                        listener.onEdit(position);
                        break;
                    case 2:
                        listener.onDelete(position);
                        break;
                    default:
                        listener.onRearrange();
                        break;
                }
            }
            // Runs after the listener has been called; if setDialog was never called, the sheet is
            // left open.
            if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        }
    }

    private BottomSheetDialog dialog;
    public void setDialog(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }
}
