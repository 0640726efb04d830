package com.taldavo.android.member.activity.menudrawer;

/**
 * An entry of the menu drawer: a row the adapter binds to a view holder and that may act when
 * tapped.
 */
public interface MenuDrawerItemIfc {

    /**
     * Whether the row can be tapped.
     */
    boolean isEnabled();

    /**
     * Whether tapping the row calls {@link #go()}; rows that are not only expand or collapse.
     */
    boolean isActionable();

    /**
     * Whether the row stands for the screen being shown.
     */
    boolean isSelected();

    /**
     * Binds the row views this item writes into from now on.
     */
    void setViewHolder(AbsMenuDrawerActivity.MenuDrawerItemViewHolderIfc viewHolder);

    /**
     * Writes the item's text, icon and counter into its bound row views.
     */
    void updateViews();

    /**
     * Carries out the item's action.
     */
    void go();
}
