/*
 * Standalone registration screen: it reads an email from the launching intent, passes it to a
 * register fragment as the ActivationEmail argument and, on success, opens the login screen and
 * finishes itself. It implements the fragment-handling callback itself and reacts only to the
 * register tag.
 */
package cst.equatorial.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cst.equatorial.R;
import cst.equatorial.fragments.RegisterSecureFragment;
import cst.equatorial.helpers.ClearActivityStack;
import cst.equatorial.interfaces.OnEmailRegistration;
import cst.equatorial.interfaces.OnHandleActivityFragments;

public class RegisterSecureActivity extends BaseActivity implements OnHandleActivityFragments {
    private FragmentManager mFragmentManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_secure);

        mFragmentManager = getSupportFragmentManager();

        // getStringExtra returns null when the launcher sent no "register_email", and that null is
        // stored in the bundle unchanged.
        String clientEmail = getIntent().getStringExtra("register_email");
        Bundle mFragmentBundle = new Bundle();
        mFragmentBundle.putString("ActivationEmail", clientEmail);

        onAddRegisterFragment(mFragmentBundle);

        // Add this activity to the must-be-destroyed-activities helper list..
        ClearActivityStack.getInstance().addToFinishList(new ClearActivityStack.OnFinishActivityListener() {
            @Override
            public void onFinish() {
                RegisterSecureActivity.this.finish();
            }
        });
    }


    private void onAddRegisterFragment(Bundle mFragmentBundle) {
        // Skips the add when a register fragment is already present, for instance one restored
        // after the activity was recreated.
        if (!canAddFragment()) return;

        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        RegisterSecureFragment mRegisterFragment = RegisterSecureFragment.newInstance(getEmailRegistrationListener());
        // Arguments are attached before the transaction; onAddFragment passes null, so a fragment
        // added that way carries no ActivationEmail.
        mRegisterFragment.setArguments(mFragmentBundle);

        // The add runs without animations, while removal below does use them.
        mTransaction.add(R.id.register_fragment_container, mRegisterFragment, "TAG_FRAGMENT_REGISTER");
        mTransaction.commit();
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

    /**
     * Checks only the register tag, the single fragment this screen hosts.
     */
    private boolean canAddFragment() {
        return mFragmentManager.findFragmentByTag("TAG_FRAGMENT_REGISTER") == null;
    }


    @Override
    public void onAddFragment(String fragmentTag) {
        // Only the register tag is handled; any other tag is ignored.
        switch (fragmentTag) {
            case "TAG_FRAGMENT_REGISTER":
                onAddRegisterFragment(null);
                break;
        }
    }

    @Override
    public void onReplaceFragment(String fragmentTag) {

    }

    @Override
    public void onRemoveFragment(String fragmentTag) {
        switch (fragmentTag) {
            case "TAG_FRAGMENT_REGISTER":
                onRemoveRegisterFragment();
                break;
        }
    }


    private OnEmailRegistration getEmailRegistrationListener() {
        return new OnEmailRegistration() {
            @Override
            public void onRegistrationSuccess() {
                // Success hands the user to LoginActivity and finishes this screen, so back does
                // not return to the form.
                Intent loginIntent = new Intent(RegisterSecureActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                RegisterSecureActivity.this.finish();
            }

            @Override
            public void onRegistrationFailed() {

            }
        };
    }
}
