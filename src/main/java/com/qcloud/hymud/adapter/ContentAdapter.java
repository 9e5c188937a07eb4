/*
 * Keeps an append-only list of text rows and shows each one as a wrapping TextView inside a
 * RecyclerView. Callers add one row with addContent or a batch with addContents. Both skip null or
 * empty input and notify only the inserted range, so rows already on screen are not rebound.
 */
package com.qcloud.hymud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qcloud.hymud.R;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {

    /**
     * Row positions in the RecyclerView equal indices in this list, and nothing ever removes from
     * it.
     */
    private List<CharSequence> mList = new ArrayList<>();
    private LayoutInflater mInflater;

    public ContentAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.adapter_content, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        // Single-line mode is switched off on every bind so long server lines wrap instead of
        // being cut to one line.
        holder.mTvContent.setSingleLine(false);
        holder.mTvContent.setText(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    public void addContent(CharSequence content) {
        if (content != null && content.length() > 0) {
            mList.add(content);
            notifyItemInserted(mList.size() - 1);
        }
    }

    public void addContents(ArrayList<? extends CharSequence> contents) {
        if (contents != null && !contents.isEmpty()) {
            mList.addAll(contents);
            // The start index is the size before the batch: with 3 rows and a batch of 2, size()
            // is 5 after addAll, so the range starts at 3 with count 2.
            notifyItemRangeInserted(mList.size() - contents.size(), contents.size());
        }
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder {

        private TextView mTvContent;

        public ContentViewHolder(View itemView) {
            super(itemView);
            mTvContent = itemView.findViewById(R.id.tv_content);
        }
    }

}
