/*
 * Bottom sheet offering two actions for a car: adding an expense or updating its alarms. Each
 * button reports its action constant to the listener set through setListener and then dismisses
 * the sheet. If no listener is set, taps are ignored and the sheet stays open. The listener is
 * dropped in onDetach, so callers must set it again whenever the sheet is attached anew.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import nisi.ro.android.auto.rovinieta.R;

public class BottomCarDetailsActions extends BottomSheetDialogFragment {

    /**
     * Codes handed to Listener.onSelected; they identify the button, not a list position.
     */
    public static final int ACTION_ADD_EXPENSE = 0;
    public static final int ACTION_UPDATE_ALARMS = 1;
    private Context ctx;

    /**
     * A plain field, not saved in arguments or state, so a sheet recreated by the system has no
     * listener.
     */
    private Listener mListener;

    public static BottomCarDetailsActions newInstance() {
        return new BottomCarDetailsActions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_car_details_actions, container, false);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        view.findViewById(R.id.action_new_expense).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet closes only after a listener has received the action.
                        if (mListener != null) {
                            mListener.onSelected(ACTION_ADD_EXPENSE);
                            dismiss();
                        }
                    }
                });
        view.findViewById(R.id.action_update_alarm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onSelected(ACTION_UPDATE_ALARMS);
                            dismiss();
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ctx = context;
    }

    @Override
    public void onDetach() {
        // Released so the sheet no longer refers to its caller once detached.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * Receives ACTION_ADD_EXPENSE or ACTION_UPDATE_ALARMS.
     */
    public interface Listener {
        void onSelected(int position);
    }
}
