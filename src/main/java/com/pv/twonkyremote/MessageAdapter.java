/*
 * Fills a list with exactly one row that shows a message, taken from a string resource or plain
 * text. Every getView call returns the same inflated TextView, and setMessage rewrites its text in
 * place.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MessageAdapter extends BaseAdapter
{
    TextView mView;

    public MessageAdapter(Context C)
    {
        super();
        // Inflated with no parent, so the row is built once and reused for every getView call.
        mView = (TextView) View.inflate(C, R.layout.library_message_list_item, null);
    }

    public MessageAdapter(Context context, int resID)
    {
        this(context);
        this.setMessage(context.getString(resID));
    }

    public MessageAdapter(Context context, String text)
    {
        this(context);
        this.setMessage(text);
    }

    /**
     * Reporting every row disabled keeps the message row from being selected or clicked.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    public int getCount()
    {
        return 1;
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return mView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    public void setMessage(CharSequence text)
    {
        mView.setText(text);
    }

}
