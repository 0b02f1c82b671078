/*
 * Shows a list of Comment items in a RecyclerView, one row per comment with its step title above
 * its text. Each holder inflates one row and finds its two TextViews once. onBindViewHolder then
 * fills them for the comment at that position. setCommentItems swaps in a whole new list and
 * redraws every row.
 */
package ru.quadaren.client.view;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quadaren.client.Comment;
import ru.lornelix.client.R;

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentRecyclerAdapter.Holder> {

    private static final String TAG = "TI24_ADAPT_COMMENT";

    /**
     * Starts empty, so getItemCount returns 0 until setCommentItems is called.
     */
    private List<Comment> commentItems = new ArrayList<>();

    public CommentRecyclerAdapter() {
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_comment_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Comment comment = commentItems.get(position);
        holder.stepTitleTv.setText(comment.getStepTitle());
        // "<br>" markers become line breaks.
        holder.text.setText(comment.getText().replace("<br>", "\n"));


    }

    @Override
    public int getItemCount() {
        return commentItems.size();
    }

    public void setCommentItems(List<Comment> commentItems) {
        Log.d(TAG, "setCommentItems: " + commentItems);
        // The caller's list itself is kept, not copied, and notifyDataSetChanged makes every
        // visible row rebind from it.
        this.commentItems = commentItems;
        notifyDataSetChanged();
    }


    /**
     * Holds the two TextViews found once in the row layout, so binding does not search the view
     * tree again.
     */
    static class Holder extends RecyclerView.ViewHolder {

        TextView stepTitleTv;
        TextView text;


        public Holder(@NonNull View itemView) {
            super(itemView);
            stepTitleTv = itemView.findViewById(R.id.stepTitleTv);
            text = itemView.findViewById(R.id.text);



        }
    }
}
