/* Stand-in for the MaterialTabs library (no registry here serves it): only the members this app calls. */
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** A horizontal strip of tabs; the first added tab starts selected. */
public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selected = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    public void addTab(final MaterialTab tab) {
        tab.setPosition(tabs.size());
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(tab);
            }
        });
        if (selected < 0) {
            select(0);
        }
    }

    public void setSelectedNavigationItem(int position) {
        if (position >= 0 && position < tabs.size()) {
            select(position);
        }
    }

    private void select(int position) {
        if (selected >= 0) {
            tabs.get(selected).setSelected(false);
        }
        selected = position;
        tabs.get(position).setSelected(true);
    }

    private void onTabClicked(MaterialTab tab) {
        int position = tab.getPosition();
        if (position == selected) {
            if (tab.getListener() != null) {
                tab.getListener().onTabReselected(tab);
            }
            return;
        }
        MaterialTab previous = selected >= 0 ? tabs.get(selected) : null;
        select(position);
        if (previous != null && previous.getListener() != null) {
            previous.getListener().onTabUnselected(previous);
        }
        if (tab.getListener() != null) {
            tab.getListener().onTabSelected(tab);
        }
    }
}
