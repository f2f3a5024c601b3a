/*
 * Combines an EditText, an arrow ImageView and a ListPopupWindow anchored to the whole row, with
 * ItemAdapter holding the items. Typing runs the adapter's filter from the text watcher, then
 * opens or closes the popup by whether anything matched. The arrow toggles the popup and filters
 * with an empty key, so every item shows. A picked item is written through setText, whose
 * settingText flag keeps the watcher from filtering again and reopening the list. showPopup shows
 * nothing before the view has a window, and onDetachedFromWindow closes the popup when the view
 * leaves its window.
 */
package com.talnovia.postekutility.EditSpinner;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An editable text with a drop-down of suggestions, built in code: an EditText and an arrow in a
 * horizontal row. The arrow shows every item in a list below the view; typing narrows that list to
 * the items that contain the typed text, and hides it when none does. Picking an item puts it in
 * the text. Text set through setText does not open the list.
 */
public class EditSpinner extends LinearLayout {
    private EditText editText;
    private ImageView arrow;
    private ListPopupWindow popupWindow;
    private ItemAdapter adapter;
    /**
     * True while the text is changed in code, so the watcher does not filter or open the list.
     */
    private boolean settingText = false;

    public EditSpinner(Context context) {
        this(context, null);
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Width 0 with weight 1 lets the text take all the width the fixed-width arrow leaves.
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        arrow = new ImageView(context);
        arrow.setImageResource(android.R.drawable.arrow_down_float);
        arrow.setScaleType(ImageView.ScaleType.CENTER);
        arrow.setClickable(true);
        arrow.setContentDescription("Show the list");
        // 40 dp in pixels, so 80 px at density 2.0.
        int arrowWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        addView(arrow, new LayoutParams(arrowWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        adapter = new ItemAdapter(context);

        popupWindow = new ListPopupWindow(context);
        popupWindow.setAdapter(adapter);
        // Anchored to this row, not to the EditText, so the list lines up under both the text and
        // the arrow.
        popupWindow.setAnchorView(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Not modal, so the EditText keeps the keyboard and typing goes on while the list is up.
        popupWindow.setModal(false);
        popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from the filtered list, so the position matches the row the user saw. Going
                // through setText keeps the watcher from filtering down to this one item and
                // reopening the list.
                setText(adapter.getItemString(position));
                // The cursor moves to the end so typing continues after the picked text.
                editText.setSelection(editText.getText().length());
                popupWindow.dismiss();
            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return;
                }
                // The arrow always offers the whole list, whatever has been typed.
                if (adapter.getEditSpinnerFilter().onFilter("")) {
                    // When there are no items at all, even the empty key matches nothing, so the
                    // arrow opens no list.
                    showPopup();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter is skipped, so shownItems stays as the last filter left it.
                if (settingText) {
                    return;
                }
                // Every edit by the user filters again, including deleting everything; an empty
                // text matches every item and so opens the full list whenever items exist.
                if (adapter.getEditSpinnerFilter().onFilter(s.toString())) {
                    showPopup();
                } else {
                    // With no match the list closes instead of showing empty.
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * A popup needs the window this view is in; before it is attached (as during onCreate or a
     * state restore) nothing is shown.
     */
    private void showPopup() {
        if (getWindowToken() == null) {
            return;
        }
        popupWindow.show();
    }

    public void setText(String text) {
        // The flag is cleared right after because EditText runs its watchers synchronously inside
        // setText.
        settingText = true;
        editText.setText(text);
        settingText = false;
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Replaces the items with a copy of the given list; the list shown is not opened by this.
     */
    public void setItemData(List<String> data) {
        // The open list is closed because setData has just reset the shown items to the full list,
        // which no longer matches what that list was filtered by.
        adapter.setData(data);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    /**
     * The size is in sp, as for TextView.setTextSize.
     */
    public void setTextSize(float size) {
        editText.setTextSize(size);
    }

    /**
     * Passed on to the text field. Text alignment only takes effect in an app with RTL support,
     * so the field's gravity is set to match as well.
     */
    @Override
    public void setTextAlignment(int textAlignment) {
        super.setTextAlignment(textAlignment);
        // Called by View's own constructor paths too, before editText exists.
        if (editText == null) {
            return;
        }
        editText.setTextAlignment(textAlignment);
        switch (textAlignment) {
            case View.TEXT_ALIGNMENT_CENTER:
                editText.setGravity(Gravity.CENTER);
                break;
            case View.TEXT_ALIGNMENT_TEXT_START:
            case View.TEXT_ALIGNMENT_VIEW_START:
                editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case View.TEXT_ALIGNMENT_TEXT_END:
            case View.TEXT_ALIGNMENT_VIEW_END:
                editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A popup still showing when the view leaves its window is closed here first.
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Keeps the whole item list and the part of it that the last filter let through; the
     * drop-down shows the latter.
     */
    private static class ItemAdapter extends BaseEditSpinnerAdapter {
        private Context mContext;
        /**
         * allItems is the full copy from setData, without nulls; shownItems is a subset of it in
         * the same order, rebuilt by setData and by each filter call.
         */
        private ArrayList<String> allItems = new ArrayList<>();
        private ArrayList<String> shownItems = new ArrayList<>();

        /**
         * Keeps the items that contain the text, ignoring case, and tells whether any does. An
         * empty text keeps them all.
         */
        private EditSpinnerFilter filter = new EditSpinnerFilter() {
            @Override
            public boolean onFilter(String s) {
                // Both sides are lowered with Locale.ROOT, so matching does not depend on the
                // device language; the key "ab" matches "LAB-1" and "Abc" but not "a-b".
                String key = s == null ? "" : s.toLowerCase(Locale.ROOT);
                shownItems.clear();
                for (String item : allItems) {
                    if (item.toLowerCase(Locale.ROOT).contains(key)) {
                        shownItems.add(item);
                    }
                }
                // Notifying here lets an open list redraw with the new rows before the caller
                // decides to show or dismiss it.
                notifyDataSetChanged();
                return shownItems.size() > 0;
            }
        };

        ItemAdapter(Context context) {
            this.mContext = context;
        }

        void setData(List<String> data) {
            allItems.clear();
            shownItems.clear();
            if (data != null) {
                for (String item : data) {
                    // Nulls are dropped here so the filter can call toLowerCase on every item.
                    if (item != null) {
                        allItems.add(item);
                    }
                }
            }
            shownItems.addAll(allItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public Object getItem(int position) {
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, and they refer to shownItems, so after a filter the same id
            // can mean a different item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row;
            // Only a TextView row is reused; any other view is replaced by a new row, which is
            // styled once at creation.
            if (convertView instanceof TextView) {
                row = (TextView) convertView;
            } else {
                row = new TextView(mContext);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
                row.setPadding(padding, padding, padding, padding);
                row.setTextSize(16);
                row.setSingleLine(true);
            }
            row.setText(shownItems.get(position));
            return row;
        }

        @Override
        public String getItemString(int position) {
            // The same as getItem, but typed as a String for the item click.
            return shownItems.get(position);
        }

        @Override
        public EditSpinnerFilter getEditSpinnerFilter() {
            return filter;
        }
    }
}
