/*
 * Shows one thumbnail cell per capture step. A step whose media file is missing gets a centred
 * video or photo icon chosen by its type; otherwise its small image is decoded from disk and
 * cropped to fill the cell. Each cell is labelled with the step's order. Tapping the image passes
 * the step at the cell's current position to the listener. The owner replaces the items through
 * setItems and calls notifyDataSetChanged when media changes.
 */
package ru.quadaren.client.view.ti;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.quadaren.client.StepType;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.utils.MediaUtils;
import ru.lornelix.client.R;

public class StepRecyclerAdapter extends RecyclerView.Adapter<StepRecyclerAdapter.Holder> {

    private static final String TAG = "TI24_ADAP_STEP";
    /**
     * Starts empty so the list shows no cells until setItems is called.
     */
    private List<StepScheme> items = new ArrayList<>();
    private OnStepClickListener onStepClickListener;
    private final AppCompatActivity activity;

    public StepRecyclerAdapter(AppCompatActivity activity){
        this.activity = activity;
    }

    public void setItems(List<StepScheme> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnStepClickListener(OnStepClickListener onStepClickListener) {
        this.onStepClickListener = onStepClickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_step_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        StepScheme item = items.get(position);
        // Icons are centred rather than cropped so they keep their size inside the cell.
        if (!MediaUtils.stepExists(activity, item.getFileName())) {
            holder.fotoIv.setScaleType(ImageView.ScaleType.CENTER);
            if(item.getStepType() == StepType.VIDEO){
                holder.fotoIv.setImageResource(R.drawable.ic_movie_24dp);
            } else {
                holder.fotoIv.setImageResource(R.drawable.ic_photo_24dp);
            }
        } else {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
            // cell with no image.
            Bitmap bitmap = BitmapFactory.decodeFile(MediaUtils.getFullPathStepMedia(item.getSmallFileName()));
            holder.fotoIv.setImageBitmap(bitmap);
            holder.fotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        holder.orderTv.setText(String.format(Locale.getDefault(),"Шаг %d", item.getOrder()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView fotoIv;
        TextView orderTv;
        ConstraintLayout linearLayout;

        public Holder(@NonNull View itemView) {
            super(itemView);
            fotoIv = itemView.findViewById(R.id.fotoIv);
            // Only the image reacts to taps, not the whole cell.
            fotoIv.setOnClickListener(this);
            orderTv = itemView.findViewById(R.id.orderTv);
            linearLayout = itemView.findViewById(R.id.linearLayout);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick: ");
            // NO_POSITION occurs while the adapter is being updated. The step is looked up at tap
            // time, so a rebound holder reports the step it currently shows.
            if(onStepClickListener !=null && getAdapterPosition() != RecyclerView.NO_POSITION)
                onStepClickListener.onClick(items.get(getAdapterPosition()));
        }
    }

    /**
     * Implemented by PreviewActivity's CameraPagesSynch, which moves the pager to the tapped step.
     */
    interface OnStepClickListener {
        void onClick(StepScheme step);
    }
}
