/* Stand-in for the BoomMenu library (no registry here serves it): only the members this app calls. */
package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

/** Placeholder: a "Menu" button whose click lists the added entries in a dialog. */
public class BoomMenuButton extends Button {
    private final List<BoomButtonBuilder<?>> builders = new ArrayList<>();
    private ButtonEnum buttonEnum;
    private PiecePlaceEnum piecePlaceEnum;
    private ButtonPlaceEnum buttonPlaceEnum;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Menu");
        setAllCaps(false);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(33, 150, 243));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
        this.buttonEnum = buttonEnum;
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public void addBuilder(BoomButtonBuilder<?> builder) {
        builders.add(builder);
    }

    private void showMenu() {
        Context context = getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(scroll).create();
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        for (int i = 0; i < builders.size(); i++) {
            list.addView(builders.get(i).createRow(context, i, dismiss));
        }
        dialog.show();
    }
}
