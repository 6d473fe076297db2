package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.fentevio.aeropaq.InitActivity;
import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.helpers.SaveData;

public class EnablePreviewFragment extends Fragment {

    private SwitchCompat switchPreview;
    private Button btnViewPackages;
    private int position;
    private Handler handler;

    //region Fragment Events

    /**
     * Class constructor; it just instances the position and a handler passed as parameters
     * @param h the handler of the parent class
     * @param p position
     */
    public EnablePreviewFragment(Handler h, int p) {

        handler = h;
        position = p;
    }

    /**
     * For the system, which makes the page again after a rotation or a process restore; the
     * handler then comes from the host.
     */
    public EnablePreviewFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        handler = ((InitActivity) context).getHandler();
    }

    /**
     * Override method; manages the creation of the fragment
     * @param savedInstanceState the bundle with the saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Manages the creation of the view for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_enable_preview, container, false);

        switchPreview = mView.findViewById(R.id.ecrSwitchPreview);
        btnViewPackages = mView.findViewById(R.id.ecrBtnViewPackages);

        //Listener of the Switch; manage the change of status and it save the current status to the Shared Preferences
        switchPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SaveData.setBoolean(getContext(), "preview", isChecked);
                if (!SaveData.getBoolean(getContext(), "biometrics")) {

                    SaveData.setBoolean(getContext(), "biometrics", false);
                }

                setHideSessionModal();
                setHandler(300);
            }
        });

        //Listener of the Button Next; stores the unset preferences as false and sends the Handler to select the next Fragment
        btnViewPackages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!SaveData.getBoolean(getContext(), "biometrics")) {

                    SaveData.setBoolean(getContext(), "biometrics", false);
                }
                if (!SaveData.getBoolean(getContext(), "preview")) {

                    SaveData.setBoolean(getContext(), "preview", false);
                }

                setHideSessionModal();
                setHandler(0);
            }
        });

        return mView;
    }
    //endregion

    //region Handler Management
    private void setHandler(int delay) {
        Message m = handler.obtainMessage();
        m.what = -1;
        handler.sendMessageDelayed(m, delay);
    }
    //endregion

    private void setHideSessionModal() {

        SaveData.setBoolean(getContext(), "biometrics_hide_vp", true);
        SaveData.setBoolean(getContext(), "preview_hide_vp", true);
    }
}
