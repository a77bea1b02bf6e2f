/* Stand-in for the MaterialTabs library (no registry here serves it): only the members this app calls. */
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** A tab: an icon view in the host's strip. */
public class MaterialTab extends ImageView {
    private static final int SELECTED_COLOR = Color.rgb(25, 118, 210);
    private static final int NORMAL_COLOR = Color.rgb(227, 242, 253);

    private MaterialTabListener listener;
    private int position = -1;

    MaterialTab(Context context) {
        super(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setScaleType(ScaleType.CENTER_INSIDE);
        setSelected(false);
    }

    public MaterialTab setIcon(Drawable icon) {
        setImageDrawable(icon);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
    }

    void setPosition(int position) {
        this.position = position;
    }

    MaterialTabListener getListener() {
        return listener;
    }
}
