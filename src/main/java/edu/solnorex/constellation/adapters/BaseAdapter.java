/*
 * Base for list adapters whose rows all come from one layout. getView inflates or reuses a row,
 * keeps it in row and hands it to the subclass's populateView, whose helpers then write into that
 * row. The context is a static injected field read in the super call, so static injection must run
 * before any subclass is constructed.
 */
package edu.solnorex.constellation.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends ArrayAdapter<T> {
    
    @Inject protected LayoutInflater inflater;
    private int layout;
    /**
     * Last view returned by getView; the set and get helpers act on it, so they only make sense
     * while populateView runs.
     */
    private View row;
    
    @Inject private static Context context;
    
    public BaseAdapter(int layout) {
        super(context, 0, new ArrayList<T>());
        this.layout = layout;
    }
    
    public abstract void populateView(View view, T item);
    
    public void populateView(View view, T item, int position) {
        populateView(view, item);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        row = convertView;
        
        if (row == null) {
            row = inflater.inflate(layout, parent, false);
        }
        
        T item = getItem(position);
        
        populateView(row, item, position);
        
        return row;
    }   
    
    public void setListViewImage(int itemId, Drawable icon) {
        ((ImageView) row.findViewById(itemId)).setImageDrawable(icon);
    }
    
    public void setTextViewsText(int itemId, String text) {
        ((TextView) row.findViewById(itemId)).setText(text);
    }
    
    public void setButtonText(int itemId, String text) {
        ((Button) row.findViewById(itemId)).setText(text);
    }
    
    public TextView getTextView(int id) {
        return (TextView) row.findViewById(id);
    }
            
    /**
     * Items are inserted at 0, 1, 2 and so on, so data keeps its order and goes before any
     * existing items. Notifications are paused so that a single notifyDataSetChanged covers the
     * whole batch.
     */
    public void addData(List<T> data) {
        int i = 0;
        setNotifyOnChange(false);
        
        for (T t : data) {
            insert(t, i++);
        }
        
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    /**
     * Clearing with notifications off lets addData's single refresh cover both the clear and the
     * inserts.
     */
    public void setData(List<T> data) {
        setNotifyOnChange(false);
        clear();
        addData(data);
    }
}
