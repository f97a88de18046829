/*
 * Backs a dialog list of ConfigurationSetting checkboxes, with the check state kept in a boolean
 * array indexed like options. The array is stored as given, so the caller sees every change.
 * Changes go through setChecked, which invalidates the list so rows redraw; getView only shows the
 * state and leaves toggling to the caller.
 */
package com.on.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.on.android.Configuration.ConfigurationSetting;
import com.on.android.R;

import java.util.ArrayList;
import java.util.List;

public class CheckableDialogOptionsAdapter extends BaseAdapter {

    /**
     * Must be as long as options, since getCheckedKeys looks up options by array index.
     */
    private boolean[] checkedStatus;
    private Context context;
    private List<ConfigurationSetting> options;

    public CheckableDialogOptionsAdapter(Context context, List<ConfigurationSetting> options, boolean[] checkedStatus) {
        this.context = context;
        this.options = options;
        this.checkedStatus = checkedStatus;
    }

    public ArrayList<String> getCheckedKeys() {
        ArrayList<String> checked = new ArrayList<String>();
        for (int i = 0; i < checkedStatus.length; i++) {
            if (checkedStatus[i]) checked.add(options.get(i).key);
        }
        return checked;
    }

    public boolean areAllChecked() {
        for (boolean b : checkedStatus) {
            // An empty array counts as all checked.
            if (!b) return false;
        }
        return true;
    }

    public void setChecked(int i, boolean check) {
        checkedStatus[i] = check;
        notifyDataSetInvalidated();
    }

    public boolean getChecked(int i) {
        return checkedStatus[i];
    }

    public void setAllChecked(boolean check) {
        for (int i = 0; i < checkedStatus.length; i++) {
            // Each entry invalidates the list separately, once per option.
            setChecked(i, check);
        }
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public ConfigurationSetting getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) row = View.inflate(context, R.layout.edit_search_options_row, null);

        ConfigurationSetting item = getItem(position);

        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(item.display);

        CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
        // Rows are recycled, so the checkbox is always set from the stored state rather than left
        // as the reused view had it.
        checkbox.setChecked(getChecked(position));

        return row;
    }
}
