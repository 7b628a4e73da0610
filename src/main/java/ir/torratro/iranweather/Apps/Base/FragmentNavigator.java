/*
 * Swaps BaseFragments into the contentLayout container through the activity's FragmentManager.
 * push, goToLevel and pop all either run replaceFragment or pop the back stack, then report the
 * shown fragment and its level to BaseActivity.onNavigated. The level reported equals the
 * back-stack entry count after the change, so a screen placed without the stack at the bottom is
 * level 0.
 */
package ir.torratro.iranweather.Apps.Base;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import ir.torratro.iranweather.R;
import ir.torratro.iranweather.image.ErrorLog;

public class FragmentNavigator {
    public FragmentManager fragmentManager;
    private BaseActivity activity;

    public FragmentNavigator(BaseActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
    }

    /**
     * Uses the Destination's ready instance if there is one, else creates one from fragmentClass
     * with its no-argument constructor; any exception, including a failed cast to BaseFragment, is
     * logged and null is returned with no transaction run.
     */
    private BaseFragment replaceFragment(Destination destination, boolean addToStack) {
        BaseFragment currentFragment = null;
        try {
            if (destination.fragment != null)
                currentFragment = destination.fragment;
            else
                currentFragment = (BaseFragment) destination.fragmentClass.newInstance();
        } catch (Exception e) {
            ErrorLog.log("setFragment", e);
        }

        if (currentFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.contentLayout, currentFragment);

            if (addToStack) transaction.addToBackStack("stack");

            // commit is asynchronous, so findFragmentById may still return the previous fragment
            // right after this returns.
            transaction.commit();
        }

        return currentFragment;
    }

    public BaseFragment getCurrentFragment() {
        return (BaseFragment) fragmentManager.findFragmentById(R.id.contentLayout);
    }

    public boolean push(Destination destination) {
        boolean success = false;
        // Read before the commit; the new level is this count plus one, e.g. 2 entries give level
        // 3.
        int backStackCount = fragmentManager.getBackStackEntryCount();

        BaseFragment fragment = replaceFragment(destination, true);
        if (fragment != null) {
            success = true;
            activity.onNavigated(fragment, backStackCount + 1);
        }

        return success;
    }

    /**
     * Pops down to one below the wanted level, then pushes; e.g. with 3 entries, level 2 pops
     * twice to 1 and pushes, giving 2, while level 5 exceeds 3 + 1 and changes nothing.
     */
    public boolean goToLevel(Destination destination, int level) {
        boolean success = false;
        if (level <= (fragmentManager.getBackStackEntryCount() + 1)) {
            while (level < (fragmentManager.getBackStackEntryCount() + 1) && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }

            if (level == (fragmentManager.getBackStackEntryCount() + 1)) {
                success = push(destination);
            } else if (level == (fragmentManager.getBackStackEntryCount())) {
                BaseFragment fragment = replaceFragment(destination, false);
                if (fragment != null) {
                    success = true;
                    activity.onNavigated(fragment, level);
                }
            }
        }
        return success;
    }

    public boolean pop() {
        int backStackCount = fragmentManager.getBackStackEntryCount();

        // Nothing on the stack: the bottom screen stays and no callback is made.
        if (backStackCount < 1)
            return false;
        // The immediate pop runs synchronously, so the lookup below sees the restored fragment.
        boolean res = fragmentManager.popBackStackImmediate();
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.contentLayout);
        activity.onNavigated(fragment, backStackCount - 1);

        return res;
    }

    /**
     * Target of a navigation; a non-null fragment instance takes precedence over fragmentClass.
     */
    public static class Destination {
        public BaseFragment fragment;
        public Class<?> fragmentClass;

        public Destination(Class<?> fragmentClass, BaseFragment fragment) {
            this.fragment = fragment;
            this.fragmentClass = fragmentClass;
        }
    }
}
