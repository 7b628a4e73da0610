/*
 * Abstract base for fragments shown in the activity's content area; it keeps a protected root
 * view, assigned outside this class, for font handling and release.
 */
package ir.torratro.iranweather.Apps.Base;

import android.app.Fragment;
import android.view.View;

import ir.torratro.iranweather.image.ErrorLog;

/**
 * Base class for screen fragments
 */
public abstract class BaseFragment extends Fragment {
    public boolean loaded = false;
    public String title;
    protected View rootView;

    public void defaultButtonClick(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no stored root view the call to ErrorLog.applyFont is skipped.
        if (rootView != null)
            ErrorLog.applyFont(rootView, MyApp.getAppContext());
    }

    @Override
    public void onDestroyView() {
        // Cleared so a fragment kept on the back stack does not hold its destroyed view hierarchy.
        rootView = null;
        super.onDestroyView();
    }
}
