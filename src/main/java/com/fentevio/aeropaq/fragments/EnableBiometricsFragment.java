package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.content.DialogInterface;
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
import com.fentevio.aeropaq.helpers.Helpers;
import com.fentevio.aeropaq.helpers.SaveData;

import java.util.Map;

public class EnableBiometricsFragment extends Fragment {

    private SwitchCompat switchBiometrics;
    private Button btnEnableLater;
    private int position;
    private Handler handler;

    private static final int REQUEST_CODE = 1;
    private static final int BIOMETRIC_STRONG = 15;

    //region Fragment Events

    /**
     * Class constructor; it just instances the position and a handler passed as parameters
     * @param h the handler of the parent class
     * @param p position
     */
    public EnableBiometricsFragment(Handler h, int p) {

        handler = h;
        position = p;
    }

    /**
     * For the system, which makes the page again after a rotation or a process restore; the
     * handler then comes from the host.
     */
    public EnableBiometricsFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        handler = ((InitActivity) context).getHandler();
    }

    /**
     * Manages the creation of the fragment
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

        View mView = inflater.inflate(R.layout.fragment_enable_biometrics, container, false);

        switchBiometrics = mView.findViewById(R.id.ecrSwitchBio);
        btnEnableLater = mView.findViewById(R.id.ecrBtnEnableBio);

        //Listener of the Switch; manage the change of status and it save the current status to the Shared Preferences
        switchBiometrics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Map<String, Object> status = Helpers.checkBiometrics(getContext());

                if ((Boolean) status.get("status")) {

                    SaveData.setBoolean(getContext(), "biometrics", isChecked);
                    setHandler(2, 300);

                } else if (isChecked) {

                    SaveData.setBoolean(getContext(), "biometrics", false);
                    switchBiometrics.setChecked(false);
                    String message = (String) status.get("message");

                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {setHandler(2, 300);}
                    };

                    Helpers.showDialogMessage(getContext(), onClickListener, message,
                            getContext().getResources().getString(R.string.st_error));

                }
            }
        });

        //Listener of the Button Next; turns biometrics off and sends the Handler to select the next Fragment
        btnEnableLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchBiometrics.setChecked(false);
                SaveData.setBoolean(getContext(), "biometrics", false);
                setHandler(2,0);
            }
        });

        setHandler(101, 0);
        return mView;
    }
    //endregion

    //region Handler Management
    private void setHandler(int v, int delay) {
        Message m = handler.obtainMessage();
        m.what = v;
        handler.sendMessageDelayed(m, delay);
    }
    //endregion
}
