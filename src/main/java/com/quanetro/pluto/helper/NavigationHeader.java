/*
 * A non-selectable row with only an id and a title; its type 0 tells adapters to draw it as a
 * section row and never cast it.
 */
package com.quanetro.pluto.helper;

/**
 * A section title in the drawer and settings lists, and a plain option row in the option and
 * manual lists.
 */
public class NavigationHeader extends MenuItem {

    public NavigationHeader(int id, String title) {
        super(id, title);
    }

    @Override
    public int getType() {
        return 0;
    }
}
