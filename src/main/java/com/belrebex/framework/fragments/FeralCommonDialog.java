/*
 * Builds configurable dialogs from a title, message, url, up to three buttons and an optional list
 * of components (progress bar, spinner, text box, checkbox grid), whose views are stacked into one
 * custom view. Each Component creates its view when the dialog is built and later reports its
 * current value through getValue. When a button gives a nonzero result, onButtonClicked collects
 * every component's value in order and passes them with the request id to the Callback. The dialog
 * is dismissed unless the callback returns true. A selectable checkbox row acts like a positive
 * button press and goes through the same path.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belrebex.framework.R;
import com.belrebex.framework.Utilities;

import java.util.ArrayList;

@com.google.android.gms.common.annotation.KeepName
public class FeralCommonDialog extends BaseDialog
{
    @Keep
    public static abstract class Component
    {
        /**
         * Type code set by each subclass constructor: 1 progress bar, 2 checkboxes, 3 text, 4
         * spinner. showComponentDialog checks for 3 to find the last text box.
         */
        int kind;
        /**
         * May return null, in which case showComponentDialog leaves the component out of the
         * layout but still asks it for a value.
         */
        abstract View createView(LayoutInflater inflater, ViewGroup parent, FeralCommonDialog dialog, Activity activity);
        /**
         * Called on each button press that reaches the callback; the returned object fills the
         * same index of the array passed to onDialogResult.
         */
        abstract Object getValue();
    }
    
    @Keep public static class ComponentProgressBar extends Component
    {
        @com.google.android.gms.common.annotation.KeepName
        public float mPercent;       

        ComponentProgressBar()
        {
            kind = 1;
        }

        @Override
        final View createView(LayoutInflater inflater, ViewGroup parent, FeralCommonDialog dialog, Activity activity)
        {
            View progressView = inflater.inflate(R.layout.alert_progress, parent, false);
            ProgressBar progressBar = progressView.findViewById(R.id.progressBar);
            progressBar.setProgress((int)(mPercent * 100f));
            return progressView;
        }

        @Override
        final Object getValue()
        {
            // Contributes null to the callback's array, which keeps indexes aligned with the
            // components.
            return null;
        }
    }

    @Keep public static class ComponentSpinner extends Component
    {
        @com.google.android.gms.common.annotation.KeepName
        public String[] mOptions;
        @com.google.android.gms.common.annotation.KeepName
        public int mValue;
        @Keep @com.google.android.gms.common.annotation.KeepName
        public String mLabel;

        private Spinner spinner;
        private ArrayAdapter<String> adapter;
        
        ComponentSpinner()
        {
            kind = 4;
        }

        @Override
        final View createView(LayoutInflater inflater, ViewGroup parent, FeralCommonDialog dialog, Activity activity) {
            View spinnerAlert = inflater.inflate(R.layout.alert_spinner, parent, false);
            spinner = spinnerAlert.findViewById(R.id.selectionSpinner);
            // With no options, the adapter, selection and label are all left unset and the bare
            // layout is returned.
            if (mOptions.length > 0)
            {
                adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, mOptions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Index 0 is skipped because a spinner with an adapter starts on its first item.
                if (mValue != 0)
                    spinner.setSelection(mValue);
                TextView spinnerLabel = spinnerAlert.findViewById(R.id.spinnerLabel);
                if(mLabel != null && mLabel.length() > 0)
                {
                    spinnerLabel.setVisibility(View.VISIBLE);
                    spinnerLabel.setText(mLabel);   
                } 
                else
                {
                    spinnerLabel.setVisibility(View.GONE);
                }
                
            }
            return spinnerAlert;
        }

        @Override
        final Object getValue()
        {
            // Returns the selected index as an Integer; with no options, that is
            // Spinner.INVALID_POSITION.
            return spinner.getSelectedItemPosition();
        }
    }

    @Keep public static class ComponentText extends Component
    {
        @com.google.android.gms.common.annotation.KeepName
        public String mValue;
        @com.google.android.gms.common.annotation.KeepName
        public String mHint;
        @com.google.android.gms.common.annotation.KeepName
        public String mLabel;
        
        /**
         * Mode and flags are turned into an Android input type by InputTypes.getInputType; mode 5
         * also hides the cursor.
         */
        @com.google.android.gms.common.annotation.KeepName
        public int mKeyboardMode;
        @com.google.android.gms.common.annotation.KeepName
        public int mKeyboardFlags;
        
        ComponentText()
        {
            kind = 3;
            // Defaults used when the caller sets neither field: mode 1 and no flags.
            mKeyboardMode = 1;
            mKeyboardFlags = 0;
            editText = null;
        }
        
        /**
         * Set by createView so that getValue can read what the user typed; it stays null until
         * then.
         */
        EditText editText;

        @Override
        final View createView(LayoutInflater inflater, ViewGroup parent, FeralCommonDialog dialog, Activity activity) {
            View textView = inflater.inflate(R.layout.alert_textbox, parent, false);
            boolean bLabelIsPresent = mLabel != null && !mLabel.isEmpty();

            TextView label = textView.findViewById(R.id.editTextLabel);
            label.setText(mLabel);
            label.setVisibility(bLabelIsPresent ? View.VISIBLE : View.GONE);
            
            EditText editText = textView.findViewById(R.id.editText);
            editText.setHint(mHint);
            editText.setText(mValue);
            
            final int inputType = InputTypes.getInputType(mKeyboardMode, mKeyboardFlags);
            editText.setInputType(inputType);

            // Keyboard flag 1 enables multi-line input.
            boolean multilineDisabled = (mKeyboardFlags & 1) == 0;
            // Every text box starts with the Next action, and showComponentDialog later swaps it
            // for Done on the last text box.
            int imeOptions = editText.getImeOptions() | EditorInfo.IME_ACTION_NEXT;
            if (!multilineDisabled)
            {
                // For multi-line input the no-fullscreen flag is cleared, which allows the
                // fullscreen editor.
                imeOptions &= ~EditorInfo.IME_FLAG_NO_FULLSCREEN;
            }
            editText.setImeOptions(imeOptions);
            // Single-line fields select all their text on focus, so typing replaces the old value.
            editText.setSelectAllOnFocus(multilineDisabled);
            if (mKeyboardMode == 5)
            {
                editText.setCursorVisible(false);
            }
            // The length filter is derived from the same input type, and setFilters replaces any
            // filters the layout set.
            InputFilter filter = new Utilities.InputLengthFilter(inputType);
            editText.setFilters(new InputFilter[] {filter});
            
            this.editText = editText;
            
            return textView;
        }

        @Override
        final Object getValue()
        {
            // Before createView runs, the caller's value is returned unchanged; after it, the
            // field's text is written back to mValue first.
            if(editText != null)
            {
                mValue = editText.getText().toString();
            }            
            return mValue;
        }
    }
    @Keep public static class ComponentCheckboxes extends Component
    {
        /**
         * mLabels, mIDs and mValues are parallel arrays indexed by row, so mIDs and mValues must
         * be at least as long as mLabels.
         */
        @com.google.android.gms.common.annotation.KeepName
        public String[] mLabels;        
        @com.google.android.gms.common.annotation.KeepName
        public String[] mIDs;
        @com.google.android.gms.common.annotation.KeepName
        public boolean[] mValues;
        /**
         * When true, every row is drawn as selectable text that accepts the dialog on click,
         * instead of as a switch.
         */
        @com.google.android.gms.common.annotation.KeepName
        public boolean mTableItemsAllowSelection;

        ComponentCheckboxes()
        {
            kind = 2;
        }

        @Override
        final View createView(LayoutInflater inflater, ViewGroup parent, FeralCommonDialog dialog, Activity activity) {
            if (mLabels != null && mLabels.length > 0)
            {
                // Rows are text-only when every ID is null or empty, and then the grid is forced
                // to one column. Example: IDs [null, ""] give one column, while IDs [null, "a"]
                // keep the layout's column count.
                boolean showAsText = true;
                for (int i = 0; i < mLabels.length; i++)
                    showAsText &= ((mIDs[i] == null) || mIDs[i].isEmpty());
                
                View switchesAlert = inflater.inflate(R.layout.alert_switches, parent, false);
                GridView gridSwitches = switchesAlert.findViewById(R.id.gridSwitches);
                if (showAsText)
                    gridSwitches.setNumColumns(1);
                
                gridSwitches.setFocusable(false);
                gridSwitches.setAdapter(new CheckboxAdapter(inflater, this, dialog));
                return switchesAlert;
            }
            
            // With no labels there is no view, so the component is left out of the layout, yet
            // getValue still returns mValues.
            return null;
        }

        @Override
        final Object getValue()
        {
            // Returns the same array the adapter writes into, so it reflects every toggle and
            // selection.
            return mValues;
        }
    }

    /**
     * Feeds the checkbox grid and writes user changes straight into the component's mValues. It
     * serves as both the switches' change listener and the selectable texts' click listener.
     */
    private final static class CheckboxAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Set as the row view's tag. The listeners read the tag of the view they receive and skip
         * the update when that tag is null.
         */
        private final class ViewHolder {
            Switch switchView;
            TextView textView;
            int position;
        }

        private LayoutInflater inflater;
        private ComponentCheckboxes component;
        private FeralCommonDialog dialog;

        CheckboxAdapter(LayoutInflater inflater, ComponentCheckboxes component, FeralCommonDialog dialog) {
            this.inflater = inflater;
            this.component = component;
            this.dialog = dialog;
        }

        @Override
        public final int getCount() {
            // The row count follows mLabels, which createView has already checked to be non-empty.
            return component.mLabels.length;
        }

        @Override
        public final Object getItem(int pos) {
            // Rows are bound by position straight from the component arrays, so no item object is
            // needed.
            return null;
        }

        @Override
        public final long getItemId(int pos) {
            return pos;
        }

        @Override
        public final View getView(int pos, View v, ViewGroup vg) {
            final String id = component.mIDs[pos];
            // A row shows text when selection mode is on or its ID is null or empty; otherwise it
            // shows a switch. This is decided per row, so one grid can mix both kinds.
            final boolean showText = (component.mTableItemsAllowSelection || id == null || id.isEmpty());

            ViewHolder viewHolder;
            if (v == null) {
                viewHolder = new ViewHolder();
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            if (showText) {
                // A recycled view is reused only if it holds a view of the needed kind; otherwise
                // a fresh layout is inflated. The holder's reference to the other kind is nulled
                // so later checks see only the current one.
                if (v == null || viewHolder.textView == null) {
                    v = inflater.inflate(
                        component.mTableItemsAllowSelection ? R.layout.grid_item_selectable_text : R.layout.grid_item_text, vg, false);
                    viewHolder.textView = v.findViewById(R.id.textItem);
                }
                viewHolder.switchView = null;
                if (component.mTableItemsAllowSelection) {
                    viewHolder.textView.setOnClickListener(this);
                } else {
                    viewHolder.textView.setOnClickListener(null);
                }
            } else {
                if (v == null || viewHolder.switchView == null) {
                    v = inflater.inflate(R.layout.grid_item_switch, vg, false);
                    viewHolder.switchView = v.findViewById(R.id.switchItem);
                    // The change listener is attached once per inflated switch. setChecked below
                    // can fire it, and that write stores the same value just read from mValues.
                    viewHolder.switchView.setOnCheckedChangeListener(this);
                }
                viewHolder.textView = null;
            }

            v.setTag(viewHolder);

            // Updated on every bind so a recycled row's listeners write to its new index.
            viewHolder.position = pos;

            if (viewHolder.switchView != null) {
                viewHolder.switchView.setText(component.mLabels[pos]);
                viewHolder.switchView.setChecked(component.mValues[pos]);
            }

            if (viewHolder.textView != null) {
                viewHolder.textView.setText(component.mLabels[pos]);
            }

            return v;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final ViewHolder viewHolder = (ViewHolder) buttonView.getTag();
            if (viewHolder != null)
                component.mValues[viewHolder.position] = buttonView.isChecked();
        }

        @Override
        public void onClick(View v) {
            final ViewHolder viewHolder = (ViewHolder) v.getTag();
            if (viewHolder != null) {
                // Selecting sets the row to true without clearing earlier selections, then acts as
                // a press of the positive button with result 1.
                component.mValues[viewHolder.position] = true;
                dialog.onButtonClicked(DialogInterface.BUTTON_POSITIVE, 1);
            }
        }
    }

    /**
     * Builds a dialog whose custom view is a progress bar, with an optional cancel button in slot
     * 2, the slot that the second title gets in showComponentDialog. A negative percentComplete
     * makes the bar indeterminate; otherwise the value is scaled by 100, so 0.25 gives progress
     * 25. No components are set, so the callback receives a null array.
     */
    public static FeralCommonDialog showProgressDialog(int requestId, Activity activity, Callback callback, float percentComplete, String title, String message, String url, String cancelButtonTitle, int cancelButtonRequestId)
    {
        View progressView = activity.getLayoutInflater().inflate(R.layout.alert_progress, null);

        FeralCommonDialog dlg = new FeralCommonDialog();

        dlg.setRequestId(requestId);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setUrl(url);

        dlg.setCustomView(progressView);

        if (cancelButtonTitle != null)
            dlg.setButton(2, cancelButtonTitle, cancelButtonRequestId, true);

        ProgressBar progressBar = progressView.findViewById(R.id.progressBar);
        if (percentComplete >= 0.0f)
        {
            progressBar.setIndeterminate(false);
            progressBar.setProgress((int)(percentComplete * 100.0f));
        }
        else
        {
            progressBar.setIndeterminate(true);
        }

        dlg.listener = callback;
        dlg.show(activity.getFragmentManager(), null);

        return dlg;
    }

    /**
     * Button slots are 1-based: title i goes to slot i+1, with buttonIds[i] as its result, or 0
     * when no id exists for that index. Titles past the third are ignored, and null or empty
     * titles leave their slot unset. Example: titles ["OK", "", "Later"] with ids [5, 6] give slot
     * 1 OK with 5, no slot 2, and slot 3 Later with 0.
     */
    public static FeralCommonDialog showComponentDialog(int requestId, Activity activity, Callback callback, String title, String message, String url, String[] buttonTitles, int[] buttonIds, Component[] components)
    {
        FeralCommonDialog dlg = new FeralCommonDialog();

        dlg.setRequestId(requestId);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setUrl(url);

        if (buttonTitles != null && buttonTitles.length > 0)
        {
            for (int i = 0; i < buttonTitles.length && i < 3; i++)
            {
                String buttonTitle = buttonTitles[i];
                if (buttonTitle == null || buttonTitle.isEmpty())
                    continue;

                // Positive, negative and neutral pass button IDs to a dialog result.

                // This allows us to pass an arbitrary value to a specified button instead.

                int buttonId = buttonIds != null && buttonIds.length > i ? buttonIds[i] : 0;
                dlg.setButton(i + 1, buttonTitle, buttonId, true);
            }
        }

        ArrayList<View> componentsViews = new ArrayList<>();
        // Created in every case as the parent used when inflating, but used as the container only
        // when two or more views are produced.
        View customView = new LinearLayout(activity);
        EditText lastEditText = null;

        if (components != null)
        {
            final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (Component component : components)
            {
                View currentView = component.createView(inflater, ((LinearLayout) customView), dlg, activity);
                if (currentView == null)
                    continue;

                componentsViews.add(currentView);

                // Kind 3 is a text component; the last one found gets the Done action below.
                if (component.kind == 3)
                    lastEditText = currentView.findViewById(R.id.editText);
            }
        }

        if (componentsViews.size() > 0)
        {
            if (lastEditText != null)
            {
                int imeOptions = lastEditText.getImeOptions();
                // The Next action is cleared and Done is set, so the final text box offers Done
                // instead of Next.
                imeOptions &= ~EditorInfo.IME_ACTION_NEXT;
                imeOptions |= EditorInfo.IME_ACTION_DONE;
                lastEditText.setImeOptions(imeOptions);
            }

            if (componentsViews.size() > 1)
            {
                ((LinearLayout) customView).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ((LinearLayout) customView).setOrientation(LinearLayout.VERTICAL);

                for (View view : componentsViews)
                    ((LinearLayout)customView).addView(view);

            }
            else
            {
                // A single view is used directly, without the wrapping LinearLayout.
                customView = componentsViews.get(0);
            }

            dlg.setCustomView(customView);
        }

        dlg.listener = callback;
        // Stored so onButtonClicked can read the values; with null components the callback gets a
        // null array.
        dlg.components = components;

        dlg.show(activity.getFragmentManager(), null);

        return dlg;
    }

    /**
     * Two-button shortcut with request id 0, no title and no components. The first button reports
     * result 1 and the second result 2, and a null or empty title drops that button.
     */
    public static FeralCommonDialog showDialog(Activity activity, Callback callback, String message, String url, String okTitle, String cancelTitle)
    {
        return showComponentDialog(0, activity, callback, null, message, url,
                new String[]{okTitle, cancelTitle},
                new int[]{1, 2},
                null);
    }


    /**
     * Updates the first progressBar found in the custom view, as built by showProgressDialog or a
     * progress component; for example, 0.75 sets progress 75. It does nothing when there is no
     * custom view or no such bar in it.
     */
    public final void setProgress2(float percentComplete)
    {
        View view = getCustomView();
        if (view == null)
            return;

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        if (progressBar == null)
            return;

        progressBar.setProgress((int)(percentComplete * 100.0f));
    }


    public interface Callback
    {
        /**
         * Returning true keeps the dialog open. componentObjects is null when there are no
         * components; otherwise it holds one value per component, in order.
         */
        boolean onDialogResult(FeralCommonDialog dialog, int requestId, int resultId, Object[] componentObjects);
    }


    private Component[] components = null;
    private Callback listener;

    /**
     * The result is recorded with setResult first, even when no callback runs. Only a nonzero
     * result with a listener gathers values and asks the listener. A result of 0, a missing
     * listener or a false return all end in dismiss.
     */
    @Override
    protected final void onButtonClicked(int which, int resultId)
    {
        setResult(resultId);

        if (listener != null && resultId != 0)
        {
            Object[] objects = null;
            if (components != null && components.length > 0)
            {
                objects = new Object[components.length];
                for (int i = 0; i < components.length; i++)
                    objects[i] = components[i].getValue();
            }

            if (listener.onDialogResult(this, getRequestId(), resultId, objects))
                return;
        }

        dismiss();
    }

    public final void setListener(Callback callback)
    {
        listener = callback;
    }
}
