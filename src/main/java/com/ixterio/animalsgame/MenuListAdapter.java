package com.ixterio.animalsgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the menu entries as rows of picture and title.
 */
public class MenuListAdapter extends ArrayAdapter<ListMenu.Item>
{
    private final int layout;

    public MenuListAdapter(Context context, int layout, ListMenu menu)
    {
        // The adapter shares the menu's list, so entries removed later are gone from it too.
        super(context, layout, menu.menuListArray);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ListMenu.Item item = getItem(position);
        ((ImageView) row.findViewById(R.id.menu_item_image)).setImageResource(item.listItemImage);
        ((TextView) row.findViewById(R.id.menu_item_title)).setText(item.title);
        return row;
    }
}
