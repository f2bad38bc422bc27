/*
 * Binds a list of MessageItem objects into rows of the message list layout. The base adapter
 * obtains the row view, getHolder supplies this adapter's ViewHolder type, and initHolder finds
 * its text views. getView then fills the type, colour, time and content for each position. Tapping
 * a row's delete view reports that row's position to the listener passed in the constructor.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.adapter.base.BaseAdapter;
import com.galvonex.qinzaina.model.MessageItem;
import com.galvonex.qinzaina.tools.ToolUtil;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.List;

public class MessageListAdapter extends BaseAdapter<MessageItem> {
    private OnDeleteListioner mOnDeleteListioner;
    public MessageListAdapter(Context context, List<MessageItem> messageList, OnDeleteListioner onDeleteListioner) {
        super(context, R.layout.layout_message_list_item, messageList);
        mOnDeleteListioner = onDeleteListioner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast below requires that the view returned here carries this adapter's ViewHolder as
        // its tag.
        View item = super.getView(position, convertView, parent);

        ViewHolder holder = (ViewHolder) item.getTag();
        MessageItem message = mDataList.get(position);

        holder.tvType.setText(message.message);
        // ToolUtil maps the message type to a colour resource id, which is then resolved to an
        // actual colour.
        holder.tvType.setTextColor(mContext.getResources().getColor(ToolUtil.getMessageColor(message.messageType)));
        holder.tvTime.setText(ToolUtil.timeLogic(message.sendTime));

        holder.tvDetail.setText(message.content);
        // The tag is rewritten on every bind because rows are recycled, and the click handler
        // reads it at click time. Example: a row first bound at position 2 and reused for position
        // 7 reports 7.
        holder.tvDelete.setTag(position);
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer id = (Integer) v.getTag();
                // With no listener, delete taps are ignored.
                if(mOnDeleteListioner!=null){
                    mOnDeleteListioner.onDelete(id);
                }
            }
        });

        return item;
    }

    private class ViewHolder extends BaseViewHolder {
        public TextView tvType;
        public TextView tvTime;
        public TextView tvDetail;
        public TextView tvDelete;
    }

    @Override
    protected void initHolder(BaseViewHolder baseHolder, View convertView) {
        // Only holders of this adapter's own type get their views filled; any other holder is left
        // untouched.
        if (baseHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) baseHolder;
            holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
            holder.tvDelete = (TextView) convertView.findViewById(R.id.tvDelete);
        }
    }

    @Override
    protected BaseViewHolder getHolder() {
        return new ViewHolder();
    }

}
