// Second page of MainActivity's option pager: layout, select, history and file buttons.
package ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.epaste.printer.R;

public class MainPageTwoFragment extends Fragment implements View.OnClickListener {
    private static final int[] BUTTONS = {
            R.id.main_option_scale_button, R.id.main_option_aligin_button,
            R.id.main_option_select_button, R.id.main_option_undo_button,
            R.id.main_option_recovery_button, R.id.main_option_save_read_button,
            R.id.main_option_cloud_button, R.id.main_option_help_button};
    /**
     * Same callback type as page one, so a single listener can serve both pager pages.
     */
    private MainPageOneFragment.OptionClickListener listener;
    private View selectButton;
    /**
     * Holds the select state apart from the view, because setSelected may be called before
     * onCreateView has made selectButton.
     */
    private boolean selected;

    public void setListener(MainPageOneFragment.OptionClickListener listener) {
        this.listener = listener;
    }

    // Marks the select button while MainActivity is in select mode.
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Before the view exists only the field is stored; onCreateView applies it once the button
        // is found.
        if (selectButton != null) {
            selectButton.setSelected(selected);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_page_two, container, false);
        for (int id : BUTTONS) {
            view.findViewById(id).setOnClickListener(this);
        }
        selectButton = view.findViewById(R.id.main_option_select_button);
        // Carries over a state set while there was no view, or before the view was inflated again.
        selectButton.setSelected(selected);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Like page one, the listener must already be set, and the id it gets is one of the R.id
        // values in BUTTONS.
        listener.onOptionClick(view.getId());
    }
}
