package com.pv.twonkyremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// Adapter class for a dual line list item
public class DualLineAdapter extends ArrayAdapter<DualLineItem> {

        public DualLineAdapter(Context context, int textViewResourceId, ArrayList<DualLineItem> items) {
                // The resource id goes only to the base class, while getView inflates
                // dual_line_item itself.
                super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) { // only inflate if the view isn't recycled
                    // Inflation happens only for a new row; the inflater comes from the adapter's
                    // context.
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.dual_line_item, null);
                }
                if (v != null) {
                    // Items come from the base adapter's list, so positions match the list passed
                    // to the constructor.
                    DualLineItem item = getItem(position);
                    if (item != null) {
                            TextView tv1 = (TextView)v.findViewById(R.id.dual_line_text1);
                            TextView tv2 = (TextView)v.findViewById(R.id.dual_line_text2);

                            // A row whose layout lacks either text view keeps its old text for
                            // that line.
                            if (tv1 != null) {
                                tv1.setText(item.getLine1());
                            }
                            if (tv2 != null) {
                                tv2.setText(item.getLine2());
                            }
                    }
                }
                return v;
        }
	}
