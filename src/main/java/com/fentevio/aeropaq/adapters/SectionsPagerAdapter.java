/*
 * Supplies the onboarding pages for a ViewPager2, choosing a three-page or two-page sequence at
 * construction depending on whether the terminosAceptados key exists in the given preferences.
 * Only the key's presence is checked, not its value. Each page fragment receives the shared
 * Handler and its own position.
 */
package com.fentevio.aeropaq.adapters;

import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.fentevio.aeropaq.fragments.EnableBiometricsFragment;
import com.fentevio.aeropaq.fragments.EnablePreviewFragment;
import com.fentevio.aeropaq.fragments.TerminosFragment;

public class SectionsPagerAdapter extends FragmentStateAdapter {

    private Handler handler ;
    private SharedPreferences terminos ;
    private int count ;

    public SectionsPagerAdapter(Handler handler, @NonNull FragmentActivity fa, SharedPreferences terminos) {
        super(fa);
        this.handler = handler ;
        this.terminos = terminos ;
        if (!terminos.contains("terminosAceptados")) {
            count = 3 ;
        } else {
            count = 2 ;
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment objFragment ;

        // With three pages, position 0 is the terms page, 1 biometrics and 2 preview, and any
        // unmatched position also falls to the terms page. With two pages, 0 is biometrics and any
        // other position is preview.
        if (count == 3) {
            if (position == 1) {
                objFragment = new EnableBiometricsFragment(handler, position);
            } else if (position == 2) {
                objFragment = new EnablePreviewFragment(handler, position);
            } else {
                objFragment = new TerminosFragment(handler, position);
            }
        } else {
            if (position == 0) {
                objFragment = new EnableBiometricsFragment(handler, position);
            } else {
                objFragment = new EnablePreviewFragment(handler, position);
            }
        }

        return objFragment ;
    }

    /** The page count that the host had before it was made again, so each page keeps its position. */
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getItemCount() {
        return count;
    }
}
