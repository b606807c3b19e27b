/*
 * Shows a titled list of options loaded from a string-array resource and passes taps on them to an
 * optional item-click listener. The title, the array resource id and the listener are plain fields
 * set through setters and read in onCreateView. They must therefore be set before the dialog is
 * shown.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;

import nisi.ro.android.auto.rovinieta.R;

public class EditModeDialog extends AppCompatDialogFragment {

    private int resId;
    private String title;
    private AdapterView.OnItemClickListener listener;

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOptionArrayResourceId(int resId){
        this.resId = resId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.dialog_edit_mode_reminder, container);

        // Dialogbox list
        ListView dialogList = dialogView.findViewById(R.id.dialog_list);

        ArrayList<String> dialogManualMode = new ArrayList<>();
        // resId must already name a string-array resource; it is still 0 if
        // setOptionArrayResourceId was never called.
        String[] reminderOptionsArray = getResources().getStringArray(resId);
        Collections.addAll(dialogManualMode, reminderOptionsArray);

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, reminderOptionsArray);

        dialogList.setAdapter(listAdapter);

        // Without a listener the rows still appear, but taps on them do nothing.
        if(listener != null) {
            dialogList.setOnItemClickListener(listener);
        }

        getDialog().setTitle(title);

        return dialogView;
    }

    /**
     * A null manager skips showing; otherwise the fragment is added under the tag "dialog".
     */
    public void show(FragmentManager fragmentManager) {

        if(fragmentManager != null) {
            show(fragmentManager, "dialog");
        }
    }

}
