/*
 * Base row for every list adapter in this package. It holds an id and a title, plus a type code
 * that lets adapters tell section headers from selectable entries before casting. The id and title
 * are fixed at construction.
 */
package com.quanetro.pluto.helper;

/**
 * A row of the drawer and settings lists. Its text is what list rows built on a plain TextView
 * show, through toString.
 */
public abstract class MenuItem {

    protected final int id;
    protected final String title;

    protected MenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The id handed to onNavigationDrawerItemSelected.
     */
    public int getFrameworkId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 1 for a NavigationEntry, 0 for a NavigationHeader.
     */
    public abstract int getType();

    @Override
    public String toString() {
        return title;
    }
}
