// First page of MainActivity's option pager: the main editing buttons.
package ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.epaste.printer.R;

public class MainPageOneFragment extends Fragment implements View.OnClickListener {
    /**
     * Every id here gets this fragment as its click handler in onCreateView, so each must exist in
     * fragment_main_page_one; a missing one makes findViewById return null and the
     * setOnClickListener call throw.
     */
    private static final int[] BUTTONS = {
            R.id.main_option_text_button, R.id.main_option_code_button,
            R.id.main_option_graphics_button, R.id.main_option_image_button,
            R.id.main_option_scan_button, R.id.main_option_excel_button,
            R.id.main_option_rotation_button, R.id.main_option_delete_button};
    private OptionClickListener listener;

    public interface OptionClickListener {
        void onOptionClick(int id);
    }

    /**
     * Must run before the first tap: onClick calls listener with no null check.
     */
    public void setListener(OptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_page_one, container, false);
        for (int id : BUTTONS) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Hands on the raw view id, so the listener tells the buttons apart by comparing it with
        // the R.id values in BUTTONS.
        listener.onOptionClick(view.getId());
    }
}
