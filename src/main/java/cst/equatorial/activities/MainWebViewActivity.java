/*
 * Shows a single web-view fragment under a toolbar and a navigation drawer. The back key closes an
 * open drawer first, then offers the press to the fragment, and leaves the activity only when the
 * fragment does not consume it.
 */
package cst.equatorial.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import cst.equatorial.R;
import cst.equatorial.fragments.MainWebViewFragment;
import cst.equatorial.helpers.ClearActivityStack;

public class MainWebViewActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add this activity to the must-be-destroyed-activities helper list..
        ClearActivityStack.getInstance().addToFinishList(new ClearActivityStack.OnFinishActivityListener() {
            @Override
            public void onFinish() {
                MainWebViewActivity.this.finish();
            }
        });

        // Init web-view-main's fragment..
        initWebViewMainFragment();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // Default back handling runs only when the fragment returns false.
            if (!onFireBackOnFragment()) {
                super.onBackPressed();
            }
        }
    }

    private boolean onFireBackOnFragment() {
        Fragment mWebViewMainFragment =
                getSupportFragmentManager().findFragmentByTag("wv_fragment");

        // Looks the fragment up by the tag set in initWebViewMainFragment; if it is absent or of
        // another type the press is not consumed.
        if (mWebViewMainFragment instanceof MainWebViewFragment)
            return ((MainWebViewFragment) mWebViewMainFragment).onFireGoBack();
        else return false;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any item just closes the drawer; returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }


    /*---- Fragments handling --*/
    private void initWebViewMainFragment() {
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add keeps a single web-view fragment in the container, also after
        // the activity is recreated.
        mTransaction.replace(R.id.fragment_container, MainWebViewFragment.newInstance(this), "wv_fragment");
        mTransaction.commit();
    }
}
