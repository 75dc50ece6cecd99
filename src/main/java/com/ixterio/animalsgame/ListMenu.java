/*
 * Builds the start screen's menu entries by pairing each drawable with its title string, taking
 * entry i of the image table and entry i of the title table as one item; callers then take entries
 * out by drawable id.
 */
package com.ixterio.animalsgame;

import android.content.Context;

import java.util.ArrayList;

/**
 * The entries of the start screen's menu. Each is known by its drawable id, which is what
 * MainActivity switches on.
 */
public class ListMenu
{
    public static class Item
    {
        /**
         * Also the entry's key, since removeItem matches on it.
         */
        public int listItemImage;
        public String title;

        Item(int listItemImage, String title)
        {
            this.listItemImage = listItemImage;
            this.title = title;
        }
    }

    /**
     * Parallel to TITLES: the constructor loops over this table's length and reads TITLES at the
     * same index, so both must keep the same length and order.
     */
    private static final int[] IMAGES = {
            R.drawable.menu_buttons_licence,
            R.drawable.menu_buttons_pronunciation,
            R.drawable.menu_buttons_flag,
            R.drawable.menu_buttons_message,
            R.drawable.menu_buttons_hand,
            R.drawable.menu_buttons_share,
            R.drawable.menu_buttons_termofuse,
            R.drawable.menu_buttons_more,
            R.drawable.menu_buttons_removeads,
    };
    private static final int[] TITLES = {
            R.string.menuLicence,
            R.string.menuPronunciation,
            R.string.menuLanguage,
            R.string.menuMessage,
            R.string.menuRate,
            R.string.menuShare,
            R.string.menuTermsOfUse,
            R.string.menuMoreApps,
            R.string.menuRemoveAds,
    };

    public ArrayList<Item> menuListArray = new ArrayList<Item>();

    public ListMenu(Context context)
    {
        for (int i = 0; i < IMAGES.length; i++)
            menuListArray.add(new Item(IMAGES[i], context.getString(TITLES[i])));
    }

    public void removeItem(int drawableId)
    {
        // Takes out every entry with that drawable id; an id not in the list changes nothing.
        menuListArray.removeIf(item -> item.listItemImage == drawableId);
    }
}
