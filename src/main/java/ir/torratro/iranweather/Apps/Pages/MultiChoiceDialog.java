/*
 * Presents labelled choices in a dialog that either returns one pick on a tap or collects several
 * through checkboxes and an accept button. After dismissal, callers read selected and cancelled:
 * close clears selected and sets cancelled, while accept keeps the checked items. Rows are
 * recycled through a ViewHolder whose position is rewritten on every bind, so the listeners
 * attached once per inflated row act on the item the row currently shows.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.torratro.iranweather.R;
import ir.torratro.iranweather.image.ErrorLog;

import java.util.Vector;

public class MultiChoiceDialog extends Dialog {

    /**
     * Choice does not override equals, so selected.contains and selected.remove match only the
     * same Choice object that is in items.
     */
    public static class Choice {
        String label;
        Object data = null;

        public Choice(String label, Object data) {
            this.label = label;
            this.data = data;
        }
    }

    private ListView listView;
    private Vector<Choice> items = new Vector<Choice>();
    public Vector<Choice> selected = new Vector<Choice>();
    /**
     * Stays false when a single tap picks an item, so only the close button marks the dialog as
     * cancelled.
     */
    public boolean cancelled = false;

    private LayoutInflater inflater;
    private boolean multiSelect;

    private class ViewHolder {
        CheckBox checkBox;
        ImageView acceptIcon;
        TextView nameView;
        int position;
    }

    public class ChoiceAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view == null) {
                ViewHolder holder = new ViewHolder();

                view = inflater.inflate(R.layout.layout_dialog_multi_choice_item, null);

                holder.acceptIcon = (ImageView) view.findViewById(R.id.icon_accept);
                holder.checkBox = (CheckBox) view.findViewById(R.id.icon_checkbox);
                holder.nameView = (TextView) view.findViewById(R.id.textName);

                view.setTag(holder);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHolder tagHolder = null;
                        try {
                            tagHolder = (ViewHolder) v.getTag();
                            // In multi-select mode a row tap toggles the checkbox, and the
                            // checked-change listener then updates selected.
                            if (multiSelect)
                                tagHolder.checkBox.performClick();
                            else {
                                // Single-pick mode adds exactly the tapped item and closes at
                                // once.
                                selected.add(items.get(tagHolder.position));
                                dismiss();
                            }
                        } catch (Exception e) {
                            ErrorLog.log("click", e);
                        }
                    }
                });

                holder.checkBox.setTag(holder);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            ViewHolder viewHolder = (ViewHolder) buttonView.getTag();
                            // Removing before adding keeps at most one entry per item, even if the
                            // box reports checked twice.
                            selected.remove(items.get(viewHolder.position));

                            if (isChecked)
                                selected.add(items.get(viewHolder.position));

                        } catch (Exception e) {
                            ErrorLog.log("click", e);
                        }
                    }
                });

            }
            try {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // The position must be stored before setChecked below, because setChecked can fire
                // the listener, which reads this position.
                viewHolder.position = position;

                Choice c = items.get(position);

                viewHolder.nameView.setText(c.label);
                // Restores the box from selected, so a recycled row never carries another item's
                // checked state.
                viewHolder.checkBox.setChecked(selected.contains(c));

                // Checkboxes appear only in multi-select mode, and the accept icon only in
                // single-pick mode.
                viewHolder.checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
                viewHolder.acceptIcon.setVisibility(multiSelect ? View.GONE : View.VISIBLE);

            } catch (Exception ex) {

            }


            return view;
        }
    }

    public void setup(String title, Vector<Choice> items, boolean multiSelect, LayoutInflater inflater) {
        this.items = items;
        this.multiSelect = multiSelect;

        setTitle("");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_dialog_multi_choice);

        // The dialog is not cancelable, so the back key does not close it and it closes only
        // through close, accept or a single pick.
        setCancelable(false);

        this.inflater = inflater;

        ((TextView) findViewById(R.id.text1)).setText(title);

        // Close discards any checked items, so callers see an empty selected together with
        // cancelled set to true.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelled = true;
                selected.clear();
                dismiss();
            }
        });

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelled = false;
                dismiss();
            }
        });

        // The accept button is only needed when several items can be picked.
        findViewById(R.id.accept).setVisibility(multiSelect ? View.VISIBLE : View.GONE);

        listView = (ListView) findViewById(R.id.listView1);

        ChoiceAdapter choiceAdapter = new ChoiceAdapter();
        listView.setAdapter(choiceAdapter);

    }

    public MultiChoiceDialog(Context context) {
        super(context);
    }

}
