/*
 * TabLayout that replaces each existing tab's view with an inflated header showing a title and an
 * optional icon.
 */
package ir.torratro.iranweather.Apps.Component;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torratro.iranweather.R;

import java.util.Vector;

public class CenteringTabLayout extends TabLayout {
    public CenteringTabLayout(Context context) {
        super(context);
    }

    public CenteringTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteringTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tabs must already be added; tab i takes dataSource.get(i) and, if icons is non-null,
     * icons.get(i), so both need at least getTabCount() entries or Vector.get throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setTabs(LayoutInflater layoutInflater, Vector<Integer> icons, Vector<String> dataSource) {
        for (int i = 0; i < this.getTabCount(); i++) {
            View view = layoutInflater.inflate(R.layout.layout_tab_header, null);
            ((TextView) view.findViewById(R.id.title)).setText(dataSource.get(i));
            // With icons null the icon view keeps whatever the layout gives it.
            if (icons != null) ((ImageView) view.findViewById(R.id.icon)).setImageResource(icons.get(i));
            this.getTabAt(i).setCustomView(view);
        }
    }
}
