/*
 * Abstract list adapter whose subclasses must supply each position's text and an
 * EditSpinnerFilter.
 */
package com.talnovia.postekutility.EditSpinner;

import android.widget.BaseAdapter;

public abstract class BaseEditSpinnerAdapter extends BaseAdapter {
    public abstract String getItemString(int position);

    public abstract EditSpinnerFilter getEditSpinnerFilter();
}
