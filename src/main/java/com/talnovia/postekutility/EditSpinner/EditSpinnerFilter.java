/*
 * Single-method callback that tests a string and returns a boolean result.
 */
package com.talnovia.postekutility.EditSpinner;

public interface EditSpinnerFilter {
    boolean onFilter(String s);
}
