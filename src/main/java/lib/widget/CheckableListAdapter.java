package lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of check boxes, one per item; subclasses give each item's text and may style its box.
 */
public abstract class CheckableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<Object> items = new ArrayList<>();
    private final ArrayList<Boolean> checked = new ArrayList<>();
    private TextUtils.TruncateAt ellipsize;

    protected abstract String getItemText(Context context, Object item);

    protected void onBindCheckBox(Object item, CheckBox checkBox) {
    }

    public void addItem(Object item, boolean isChecked) {
        items.add(item);
        checked.add(isChecked);
    }

    public void addItems(List<?> list, boolean isChecked) {
        for (Object item : list) {
            addItem(item, isChecked);
        }
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    public ArrayList getCheckedItems() {
        return collect(true);
    }

    public ArrayList getUncheckedItems() {
        return collect(false);
    }

    private ArrayList<Object> collect(boolean state) {
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checked.get(i) == state) {
                result.add(items.get(i));
            }
        }
        return result;
    }

    public boolean hasCheckedItems() {
        return checked.contains(Boolean.TRUE);
    }

    public void setAllChecked(boolean isChecked) {
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, isChecked);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox checkBox = ViewUtils.createCheckBox(parent.getContext());
        checkBox.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        checkBox.setMinHeight(ViewUtils.getMinHeight(parent.getContext()));
        if (ellipsize != null) {
            checkBox.setSingleLine(true);
            checkBox.setEllipsize(ellipsize);
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(checkBox) {
        };
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    checked.set(position, ((CheckBox) view).isChecked());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckBox checkBox = (CheckBox) holder.itemView;
        Object item = items.get(position);
        checkBox.setText(getItemText(checkBox.getContext(), item));
        checkBox.setChecked(checked.get(position));
        onBindCheckBox(item, checkBox);
    }
}
