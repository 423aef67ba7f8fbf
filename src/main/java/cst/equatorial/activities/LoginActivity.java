/*
 * Hosts the sign-in flow in one container: a login fragment forms the base, and demo,
 * forgot-password and registration fragments are added on top of it under fixed tags. Fragments
 * request changes through an OnHandleActivityFragments callback that maps tag strings to the add
 * and remove methods here, and the same tags drive the back key and the duplicate check. Each tag
 * must be spelled identically in the callback switches, the add methods and the lookups, or a
 * fragment is added twice or never removed.
 */
package cst.equatorial.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cst.equatorial.R;
import cst.equatorial.fragments.DemoLogInFragment;
import cst.equatorial.fragments.ForgotPasswordFragment;
import cst.equatorial.fragments.LogInFragment;
import cst.equatorial.fragments.RegisterSecureFragment;
import cst.equatorial.helpers.ClearActivityStack;
import cst.equatorial.interfaces.OnEmailRegistration;
import cst.equatorial.interfaces.OnHandleActivityFragments;

public class LoginActivity extends BaseActivity {
    /**
     * Set in onCreate before the first fragment is added; every method below depends on it.
     */
    private FragmentManager mFragmentManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mFragmentManager = getSupportFragmentManager();
        // Added after setContentView, because the transaction targets a container inside that
        // layout.
        onAddLogInFragment();

        // Add this activity to the must-be-destroyed-activities helper list..
        ClearActivityStack.getInstance().addToFinishList(this::finish);
    }

    @Override
    public void onBackPressed() {
        // Only one overlay is removed per press, checked in the order demo, forgot password,
        // register; with none present the press falls through to the default back handling.
        if (mFragmentManager.findFragmentByTag("TAG_FRAGMENT_DEMO") != null)
            onRemoveDemoFragment();
        else if (mFragmentManager.findFragmentByTag("TAG_FRAGMENT_FORGOT_PASS") != null)
            onRemoveForgotPassFragment();
        else if (mFragmentManager.findFragmentByTag("TAG_FRAGMENT_REGISTER") != null)
            onRemoveRegisterFragment();
        else super.onBackPressed();
    }


    /*---- Fragments handling -----*/
    private void onAddLogInFragment() {
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        // The login fragment is the base layer and is never removed through the callbacks. Replace
        // drops the copies a recreated activity restores, which have lost their callbacks.
        mTransaction.replace(R.id.welcome_fragment_container, LogInFragment.newInstance(this, getHandleFragmentCallback()), "TAG_FRAGMENT_LOGIN");
        mTransaction.commit();
    }

    private void onAddRegisterFragment() {
        // Returns early when a fragment with this tag already exists, so repeated taps do not
        // stack copies.
        if (!canAddFragment("TAG_FRAGMENT_REGISTER")) return;

        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        // Registration gets its own listener instead of the fragment callback; on success that
        // listener removes this fragment again.
        RegisterSecureFragment mRegisterFragment = RegisterSecureFragment.newInstance(getEmailRegistrationListener());
        // The same enter and exit animators are used for every add and remove in this activity.
        mTransaction.setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim);
        mTransaction.add(R.id.welcome_fragment_container, mRegisterFragment, "TAG_FRAGMENT_REGISTER");
        mTransaction.commit();
    }

    public void onAddDemoFragment() {
        if (!canAddFragment("TAG_FRAGMENT_DEMO")) return;

        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        mTransaction.setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim);
        // The demo fragment receives the activity and its own callback object, through which it
        // can request further fragments or its own removal.
        mTransaction.add(R.id.welcome_fragment_container, DemoLogInFragment.newInstance(this, getHandleFragmentCallback()), "TAG_FRAGMENT_DEMO");
        mTransaction.commit();
    }

    public void onAddForgotPasswordFragment() {
        if (!canAddFragment("TAG_FRAGMENT_FORGOT_PASS")) return;

        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        mTransaction.setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim);
        mTransaction.add(R.id.welcome_fragment_container, ForgotPasswordFragment.newInstance(this, getHandleFragmentCallback()), "TAG_FRAGMENT_FORGOT_PASS");
        mTransaction.commit();
    }

    public void onRemoveDemoFragment() {
        Fragment mDemoFragment = mFragmentManager.findFragmentByTag("TAG_FRAGMENT_DEMO");
        // instanceof is also false for null, so a missing fragment makes this a no-op.
        if (mDemoFragment instanceof DemoLogInFragment) {
            FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
            mTransaction.setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim);
            mTransaction.remove(mDemoFragment);
            mTransaction.commit();
        }
    }

    public void onRemoveRegisterFragment() {
        Fragment mRegisterFragment = mFragmentManager.findFragmentByTag("TAG_FRAGMENT_REGISTER");
        if (mRegisterFragment instanceof RegisterSecureFragment) {
            FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
            mTransaction.setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim);
            mTransaction.remove(mRegisterFragment);
            mTransaction.commit();
        }
    }

    public void onRemoveForgotPassFragment() {
        Fragment mForgotPasswordFragment = mFragmentManager.findFragmentByTag("TAG_FRAGMENT_FORGOT_PASS");
        if (mForgotPasswordFragment instanceof ForgotPasswordFragment) {
            FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
            mTransaction.setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim);
            mTransaction.remove(mForgotPasswordFragment);
            mTransaction.commit();
        }
    }

    /**
     * True only when the manager holds no fragment under the given tag.
     */
    private boolean canAddFragment(String fragmentTag) {
        return mFragmentManager.findFragmentByTag(fragmentTag) == null;
    }


    /**
     * A fresh callback object is created per call, and each fragment keeps the one it was built
     * with; tags not listed in a switch are ignored.
     */
    private OnHandleActivityFragments getHandleFragmentCallback() {
        return new OnHandleActivityFragments() {
            @Override
            public void onAddFragment(String fragmentTag) {
                switch (fragmentTag) {
                    case "TAG_FRAGMENT_LOGIN":
                        onAddLogInFragment();
                        break;
                    case "TAG_FRAGMENT_REGISTER":
                        onAddRegisterFragment();
                        break;
                    case "TAG_FRAGMENT_DEMO":
                        onAddDemoFragment();
                        break;
                    case "TAG_FRAGMENT_FORGOT_PASS":
                        onAddForgotPasswordFragment();
                        break;
                }
            }

            @Override
            public void onRemoveFragment(String fragmentTag) {
                switch (fragmentTag) {
                    case "TAG_FRAGMENT_REGISTER":
                        onRemoveRegisterFragment();
                        break;
                    case "TAG_FRAGMENT_DEMO":
                        onRemoveDemoFragment();
                        break;
                    case "TAG_FRAGMENT_FORGOT_PASS":
                        onRemoveForgotPassFragment();
                        break;
                }
            }

            // Replacing is not handled; calls do nothing.
            @Override
            public void onReplaceFragment(String fragmentTag) {

            }
        };
    }

    private OnEmailRegistration getEmailRegistrationListener() {
        return new OnEmailRegistration() {
            @Override
            public void onRegistrationSuccess() {
                // On success the register overlay is removed, revealing the login fragment below;
                // a failure leaves everything in place.
                onRemoveRegisterFragment();
            }

            @Override
            public void onRegistrationFailed() {

            }
        };
    }
}
