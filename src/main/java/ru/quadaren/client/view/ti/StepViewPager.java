/*
 * A plain ViewPager subclass whose two constructors let it be built from code or inflated from
 * XML.
 */
package ru.quadaren.client.view.ti;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the inspection steps.
 */
public class StepViewPager extends ViewPager {

    public StepViewPager(Context context) {
        super(context);
    }

    public StepViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
