package com.fentevio.aeropaq.model;

import androidx.fragment.app.Fragment;

/**
 * A side menu row: its title, icon and the section it opens. Every row has id 0.
 */
public class Menu {

    private int id;
    private String title;
    private int icon;
    private Fragment fragment;
    private boolean current;

    public Menu(String title, int icon, Fragment fragment) {
        this.title = title;
        this.icon = icon;
        this.fragment = fragment;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
