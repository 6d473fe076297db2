/*
 * Shows the logged-in user's card: it reads the stored name and "ap" value from the "userInfo"
 * preferences, writes both as text and draws "ap" as a CODE_39 barcode image, or sends the user to
 * login when no session is stored. After that, onCreate always asks for the last three months of
 * receptions on a background thread. The list comes back through a Handler on the main thread. If
 * at least one reception is returned, the toolbar title changes to the "activo" string.
 */
package com.fentevio.aeropaq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fentevio.aeropaq.model.Recepciones;
import com.fentevio.aeropaq.webservice.DataFetcherV3;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;

import org.threeten.bp.LocalDate;

public class CardActivity extends AppCompatActivity {
    private TextView barCodeName, barCodeTitle;
    private ImageView barCodeImg;
    private SharedPreferences objUser;

    private static final String RESULT = "result";

    private ArrayList<Recepciones> recepciones;
    /**
     * Created when the activity is built, so it is bound to the main looper and handleMessage runs
     * on the UI thread. It takes the list stored under RESULT and skips any UI update once the
     * activity is finishing.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Bundle objBundle = msg.getData();
            recepciones = objBundle.getParcelableArrayList(RESULT);
            if(!isFinishing()){
                manageReception();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        objUser = getSharedPreferences("userInfo", MODE_PRIVATE);
        //comprobamos si el usuario inicio sesion
        if(objUser.contains("sessionID")){
            String barCodeValue = objUser.getString("ap",""),
                    barCodeName = objUser.getString("name","");

            barCodeImg = findViewById(R.id.ecrImgBarCode);
            barCodeTitle = findViewById(R.id.ecrTitleBarCode);
            barCodeTitle.setText(barCodeValue);
            this.barCodeName = findViewById(R.id.ecrNameBarCode);
            this.barCodeName.setText(barCodeName);
            MultiFormatWriter writer = new MultiFormatWriter();
            try{
                // The barcode is drawn into a 680x200 matrix. If encoding throws WriterException,
                // it is caught and ignored, and the ImageView gets no bitmap.
                BitMatrix matrix = writer.encode(barCodeValue, BarcodeFormat.CODE_39, 680,200);
                BarcodeEncoder encoder = new BarcodeEncoder();
                Bitmap bitmap = encoder.createBitmap(matrix);
                barCodeImg.setImageBitmap(bitmap);
            }catch(WriterException e){
            }
        }else{
            // onCreate keeps running after this call, so the toolbar setup and the reception
            // request below still happen while the activity finishes.
            goLogin();
        }

        mostrarToolbar("",true);
        LocalDate dateNow = LocalDate.now();
        // Both bounds become yyyyMMdd strings built from the year plus the two-digit month and day
        // from upNumber; for example, month 3 and day 9 give a suffix of "0309". The lower bound
        // is exactly three months before today.
        LocalDate dateInit = LocalDate.now().minusMonths(3);
        String dateTo = String.valueOf(dateNow.getYear()) + upNumber(dateNow.getMonthValue()) + upNumber(dateNow.getDayOfMonth());
        String dateFrom = String.valueOf(dateInit.getYear()) + upNumber(dateInit.getMonthValue()) + upNumber(dateInit.getDayOfMonth());
        getReception(dateFrom, dateTo);
    }

    /**
     * Installs the toolbar as the action bar on every call. manageReception calls it a second time
     * to replace the empty title set in onCreate.
     */
    public void mostrarToolbar(String title, Boolean homeAsUp){
        Toolbar toolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Finishing after starting LoginActivity keeps Back from returning to this screen.
     */
    public void goLogin(){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the fetch on a plain thread so the network call stays off the UI thread. The session is
     * checked again here: with no sessionID the request is skipped, and an empty list is still
     * posted to the handler.
     */
    private void getReception(final String dateFrom, final String dateTo){
        Thread objThread = new Thread() {
            public void run() {
                DataFetcherV3 objDataFetcher = new DataFetcherV3();
                ArrayList<Recepciones> result = new ArrayList<>();
                if (objUser.contains("sessionID")) {
                    String sessionID = objUser.getString("sessionID", "");
                    result = objDataFetcher.getRecepciones(sessionID, dateFrom, dateTo);
                }
                Message objMessage = handler.obtainMessage();
                Bundle objBundle = new Bundle();
                objBundle.putParcelableArrayList(RESULT, result);
                objMessage.setData(objBundle);
                handler.sendMessage(objMessage);
            }
        };
        objThread.start();
    }

    /**
     * The list is shared with the handler, which sets it just before calling this method, so both
     * run on the main thread. A null or empty list leaves the toolbar title empty.
     */
    private void manageReception(){
        if(isFinishing()){
            return;
        }

        if(recepciones != null && recepciones.size()>0){
            mostrarToolbar(getString(R.string.activo),true);
        }
    }

    /**
     * Pads values below 10 to two digits, for example 7 becomes "07"; 12 stays "12". This keeps
     * the date strings at a fixed width.
     */
    private String upNumber(int num){
        if(num<10){
            return "0" + String.valueOf(num);
        }else
            return String.valueOf(num);
    }
}
