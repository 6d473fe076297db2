/*
 * Hosts an intro pager whose pages are built by SectionsPagerAdapter from this activity's handler
 * and the "terminos" preferences, and the pages steer the activity through message codes. Code -1
 * opens ContentActivity and closes this activity, 100 locks swiping and hides the dot tabs, 101
 * unlocks them, and 0 to 2 jump to that page. Swiping starts locked while "terminosAceptados" is
 * absent. The page count is saved across recreation so the rebuilt adapter keeps the same pages.
 */
package com.fentevio.aeropaq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.fentevio.aeropaq.adapters.SectionsPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class InitActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private SharedPreferences terminos;

    /**
     * Codes other than -1, 0, 1, 2, 100 and 101 are ignored.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    close();
                    break;
                case 100:
                    statusViewPager(false);
                    break;
                case 101:
                    statusViewPager(true);
                    break;
                case 0:
                case 1:
                case 2:
                    navigation(msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        terminos = getSharedPreferences("terminos", MODE_PRIVATE);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(handler, this, terminos);
        // Made again (rotation, process restore): the terms page stays even if accepted meanwhile
        if (savedInstanceState != null) {
            sectionsPagerAdapter.setCount(savedInstanceState.getInt("pages"));
        }
        viewPager = findViewById(R.id.viewPagerContent);

        viewPager.setAdapter(sectionsPagerAdapter);

        tabLayout = findViewById(R.id.tabsDots);

        // Every tab gets a label of two spaces, so the strip shows one blank tab per page.
        new TabLayoutMediator(tabLayout, viewPager, ((tab, position) -> tab.setText("  "))).attach();

        // Locked until the terms are accepted, and only message 101 unlocks it again.
        if (!terminos.contains("terminosAceptados")) {
            statusViewPager(false);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate through setCount, so the rebuilt adapter has as many pages as
        // before.
        outState.putInt("pages", viewPager.getAdapter().getItemCount());
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from page 0; from page 2 it moves to page 1, and so on.
        if (this.viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }
    }

    /** The pages' handler, which the pages that the system makes again take from here. */
    public Handler getHandler() {
        return handler;
    }

    private void navigation(int position) {
        viewPager.setCurrentItem(position);
    }

    private void statusViewPager(boolean status) {

        // Passing false blocks swiping, so pages then change only through navigation messages; the
        // tabs go INVISIBLE and keep their space.
        viewPager.setUserInputEnabled(status);

        if (status) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void close() {
        Intent intent = new Intent(this, ContentActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setFlags replaces the previous flags each time, so the intent carries only NEW_TASK and
        // CLEAR_TASK, and ContentActivity starts in a new task that clears the old one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }
}
