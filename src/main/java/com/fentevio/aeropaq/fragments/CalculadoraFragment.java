/*
 * Runs a shipping-cost calculator screen. It reads a weight, a declared value and, when the value
 * is above 200, an article picked from a list that is fetched by POST. On creation it loads that
 * article list with Volley and starts a thread that fetches the exchange rate. The calculate
 * button picks a service id from the weight and starts a worker thread. That thread calls
 * DataFetcherV3, may append the above-200 charges from a blocking POST, and adds a total row.
 * Worker threads post Messages to the handler, which passes the results to manageTasa or
 * manageCalculator. The fields articuloRes, renglonSeleccionado, servicioSeleccionado and up200
 * carry state between the dialog, the button and the requests.
 */
package com.fentevio.aeropaq.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.ChatActivity;
import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.adapters.CalculadoraAdapter;
import com.fentevio.aeropaq.helpers.CheckInternet;
import com.fentevio.aeropaq.model.Calculadora;
import com.fentevio.aeropaq.webservice.DataFetcherV3;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculadoraFragment extends Fragment {

    private TextInputEditText libras;
    private TextInputEditText valor;
    private TextInputEditText queEs;
    private ProgressBar loading;
    private LinearLayout contendor;
    private TextView tasa;
    private TextView masInfo;
    private Button btnCalcular;

    /**
     * Rows from the latest above-200 query. Both getCostoUp200 variants clear and refill this
     * list, and getCalculator appends it to its result, so its contents match the current inputs
     * only right after a successful call.
     */
    private ArrayList<Calculadora> up200 = new ArrayList<>();
    /**
     * The "response" object of the article list: its keys are row ids and its values are display
     * names. It is null until the first successful load, and a Volley error sets it back to null.
     */
    private JSONObject articuloRes = null;
    /**
     * Key of the article chosen in the dialog, sent as "renglon". It stays 0 until a choice is
     * made.
     */
    private int renglonSeleccionado;

    SharedPreferences objSession;
    /**
     * Set by the calculate button before getCalculator runs. getCostoUp200 reads it later from the
     * worker thread.
     */
    private String servicioSeleccionado = "";

    /**
     * TASA and CALCULATOR are Message.what codes, and the *_RESULT strings are Bundle keys. The
     * worker threads and the handler must use the same values.
     */
    private static final int TASA = 1;
    private static final String TASA_RESULT = "tasa";

    private static final int CALCULATOR = 2;
    private static final String CALCULATOR_RESULT = "calculator";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_calculadora, container, false);

        FloatingActionButton objChat = v.findViewById(R.id.ecrShowChat);

        objChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent objChatI = new Intent(getActivity(), ChatActivity.class);
                getActivity().startActivity(objChatI);
            }
        });

        final LinearLayout queEsContent = v.findViewById(R.id.ecrContentQueEs);

        libras = v.findViewById(R.id.ecrInpLibCal);
        valor = v.findViewById(R.id.ecrInpValCal);
        queEs = v.findViewById(R.id.ecrInpQueCal);
        btnCalcular = v.findViewById(R.id.ecrBtnCalcular);
        loading = v.findViewById(R.id.ecrLoading);
        contendor = v.findViewById(R.id.ecrContentCal);
        tasa = v.findViewById(R.id.ecrTasa);
        masInfo = v.findViewById(R.id.ecrMasInfo);

        // With TYPE_NULL the soft keyboard does not open, so this field is filled only through the
        // article dialog.
        queEs.setInputType(InputType.TYPE_NULL);

        // Every exception thrown during setup is caught and ignored. Listeners registered after
        // the step that threw are then not attached, and the view is still returned.
        try{
            objSession = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // The load is asynchronous, so articuloRes is still null when this method returns,
            // even if the request later succeeds.
            if(articuloRes == null) {
                articulos(getActivity());
            }

            valor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence chars, int start, int count, int after){}

                @Override
                public void onTextChanged(CharSequence chars, int start, int before, int count){
                    try{
                        int amount = Integer.parseInt(valor.getText().toString());
                        if(amount > 200){
                            queEsContent.setVisibility(View.VISIBLE);
                        }else {
                            queEsContent.setVisibility(View.GONE);
                        }
                    }catch (NumberFormatException ex)
                    {
                        queEsContent.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable){}
            });

            queEs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retries the list load. Because the request is asynchronous, this click still
                    // sees null and shows the no-internet dialog; a later click may find the
                    // loaded list.
                    if(articuloRes == null){
                        articulos(getActivity());
                    }

                    InputMethodManager inputKey = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputKey != null) {
                        inputKey.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    if(articuloRes != null){
                        // Display names are built in the order given by names(). The dialog index
                        // therefore matches the index in resService, which lets the chosen row map
                        // back to its key.
                        String[] articulos = new String[articuloRes.length()];
                        final JSONArray resService = articuloRes.names();

                        for (int i = 0; i < articuloRes.length(); i++){
                            try {
                                // A failed lookup is ignored and leaves a null entry in the array.
                                articulos[i] = articuloRes.getString((String) resService.get(i));
                            } catch (JSONException ignored) {
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.articulos));

                        builder.setSingleChoiceItems(articulos, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                queEs.setText(articulos[index]);

                                try {
                                    // getInt converts the key string to an int. If the key cannot
                                    // be read as a number, the row falls back to 3.
                                    renglonSeleccionado = resService.getInt(index);
                                } catch (JSONException e) {
                                    renglonSeleccionado = 3;
                                }

                                dialogInterface.dismiss();
                            }
                        });

                        builder.setNegativeButton(getString(R.string.btn_cancel), null);
                        builder.show();
                    }
                    else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.no_internet));
                        builder.setPositiveButton(getString(R.string.btn_ok), null);
                        builder.show();
                    }
                }
            });

            btnCalcular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard(view);
                    objChat.hide();

                    // Disabled so a second calculation cannot start. It is re-enabled by
                    // manageCalculator or by the validation branches that return early.
                    btnCalcular.setEnabled(false);

                    String pesoString = libras.getText().toString().trim();
                    String costoString = valor.getText().toString().trim();
                    String articulo = queEs.getText().toString().trim();

                    // Weight and value are always required. The article is required only while its
                    // row is visible, which means the value is above 200.
                    if (!pesoString.isEmpty() && !costoString.isEmpty()){
                        if(queEsContent.getVisibility() == View.VISIBLE && articulo.isEmpty()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getString(R.string.llenar_campos));
                            builder.setPositiveButton(getString(R.string.btn_ok), null);
                            builder.show();
                            btnCalcular.setEnabled(true);
                            return;
                        }

                        // Service id depends on the package weight
                        double peso = Double.parseDouble(pesoString);
                        // Weights above 70 take the second service id, and 70 or less take the
                        // first. For example, 70.5 gives "P01-000002" and 70 gives "P01-000001".
                        if(peso > 70){
                            servicioSeleccionado = "P01-000002";
                        }else if(peso <= 70){
                            servicioSeleccionado = "P01-000001";
                        }else{
                            servicioSeleccionado = "P01-000001";
                        }

                        // The weight and value are passed as the trimmed text, not as the parsed
                        // double.
                        getCalculator(objSession, servicioSeleccionado, pesoString, costoString);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.llenar_campos));
                        builder.setPositiveButton(getString(R.string.btn_ok), null);
                        builder.show();
                        btnCalcular.setEnabled(true);
                    }

                }
            });

            // Opens the information page through ACTION_VIEW, which hands it to whatever app
            // handles the link.
            masInfo.setOnClickListener(view -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shipco.example/faqs/como-se-calcula-el-peso-volumen/")));
            });

            // The exchange rate is fetched again every time the view is created.
            getTasa(objSession);

        }catch (Exception ignored){ }

        return v;
    }

    /**
     * Posts articulos=1 on a new request queue created for each call, and stops that queue after
     * either outcome. On success it keeps the "response" object. A JSON parse error leaves
     * articuloRes as it was.
     */
    public void articulos(final Activity activity){

        RequestQueue queue = Volley.newRequestQueue(activity);

        StringRequest request = new StringRequest(Request.Method.POST, "https://www.shipco.example/calc/WebService.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            articuloRes = new JSONObject(response).getJSONObject("response");

                        } catch (JSONException ignored) {
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                articuloRes = null;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("articulos", "1");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * Blocking variant that does network I/O on the calling thread; getCalculator calls it from
     * its worker thread. Each item in the response array becomes a Calculadora, with "value"
     * passed as both the second and fourth arguments. It returns up200 on success and null on a
     * protocol, I/O or parse failure.
     */
    public ArrayList<Calculadora> getCostoUp200() {

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://www.shipco.example/calc/WebService.php");

        try {

            // The capacity of 1 is only an initial hint; the list grows to hold the seven pairs.
            List<NameValuePair> data = new ArrayList<>(1);
            data.add(new BasicNameValuePair("DGAPrecios", "1"));
            // Reads the current text of the value and weight fields at the moment of the call, not
            // the values captured when the button was pressed.
            data.add(new BasicNameValuePair("CostoArt", valor.getText().toString()));
            data.add(new BasicNameValuePair("PesoArt", libras.getText().toString()));
            data.add(new BasicNameValuePair("SesionID", objSession.getString("sessionID", "")));
            data.add(new BasicNameValuePair("RutaID", objSession.getString("rutaID", "")));
            data.add(new BasicNameValuePair("idServicio", servicioSeleccionado));
            data.add(new BasicNameValuePair("renglon", String.valueOf(renglonSeleccionado)));

            post.setEntity(new UrlEncodedFormEntity(data));

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            String resultData = "";

            if (entity != null) {
                resultData = EntityUtils.toString(entity);
            }

            try {
                JSONObject jsonObject = new JSONObject(resultData);
                JSONArray jsonArray = jsonObject.getJSONArray("response");

                // Clearing before refilling stops rows from earlier calculations from piling up.
                // If parsing fails midway, the list keeps the rows already added and null is
                // returned.
                up200.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);

                    Calculadora object = new Calculadora(jsonObject.getString("title"),
                            Double.parseDouble(jsonObject.getString("value")), 0.0, Double.parseDouble(jsonObject.getString("value")));

                    up200.add(object);
                }
            } catch (JSONException | NumberFormatException ignored) {
                return null;
            }
        } catch (ClientProtocolException ex) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs whether the method returns from a catch block or normally, so the client's
            // connections are always shut down.
            client.getConnectionManager().shutdown();
        }
        return up200;
    }

    /**
     * Asynchronous variant that sends the same form fields. up200 is filled only in the callback
     * and cleared on error, so the list is not ready when this method returns.
     */
    public void getCostoUp200(final Activity activity){

        RequestQueue queue = Volley.newRequestQueue(activity);

        StringRequest request = new StringRequest(Request.Method.POST, "https://www.shipco.example/calc/WebService.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response");

                        up200.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            Calculadora object = new Calculadora(jsonObject.getString("title"),
                                    Double.parseDouble(jsonObject.getString("value")), 0.0, Double.parseDouble(jsonObject.getString("value")));

                            up200.add(object);
                        }

                    } catch (JSONException ignored) {
                    }
                }

            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                up200.clear();
            }
        }) {
            // Volley calls this when it builds the request body, so the field and preference
            // values are read at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("DGAPrecios", "1");
                params.put("CostoArt", valor.getText().toString());
                params.put("PesoArt", libras.getText().toString());
                params.put("SesionID", objSession.getString("sessionID", ""));
                params.put("RutaID", objSession.getString("rutaID", ""));
                params.put("idServicio", servicioSeleccionado);
                params.put("renglon", String.valueOf(renglonSeleccionado));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        queue.add(request);
    }

    //Calculate in Webservice
    private void getCalculator(final SharedPreferences user, final String idService, final String peso, final String costo){
        // Hidden again in manageCalculator after the result arrives.
        loading.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                // If checkPing fails, an empty message is sent. The handler then reads no list
                // (null), and manageCalculator shows the no-internet toast.
                if (new CheckInternet().checkPing()) {
                    // Without a stored sessionID this stays an empty list rather than null, so the
                    // screen shows an empty result instead of the toast.
                    ArrayList<Calculadora> resService = new ArrayList<>();
                    if (user.contains("sessionID")) {
                        String session = user.getString("sessionID", "");
                        String ruta = user.getString("rutaID", "");

                        resService = new DataFetcherV3().getCalculadora(session, ruta, idService, peso, costo);

                        // Articles above 200 carry extra customs charges; without them there is no total
                        if(resService != null && Integer.parseInt(costo) > 200){
                            if (getCostoUp200() != null) {
                                resService.addAll(up200);
                            } else {
                                resService = null;
                            }
                        }

                        if (resService != null) {
                            // Adds getTotal of every row, including the appended up200 rows. For
                            // example, rows of 10.5 and 4.5 produce a final row with a total of
                            // 15.0, appended last.
                            double total = 0;
                            for(Calculadora item : resService){
                                total = total + item.getTotal();
                            }

                            Calculadora destino = new Calculadora("FLETE AEROPAQ + IMPUESTOS", 0, 0, total);
                            resService.add(destino);
                        }
                    }

                    // The list goes through the handler so that views are updated only on the
                    // handler's thread, not on this worker thread.
                    Message objMessage = handler.obtainMessage();
                    Bundle objBundle = new Bundle();
                    objBundle.putParcelableArrayList(CALCULATOR_RESULT, resService);
                    objMessage.setData(objBundle);
                    objMessage.what = CALCULATOR;
                    handler.sendMessage(objMessage);
                } else {
                    handler.sendEmptyMessage(CALCULATOR);
                }
            }
        }.start();
    }

    private void manageCalculator(ArrayList<Calculadora> resService){
        // The worker can finish after the fragment has left its activity. In that case nothing is
        // updated.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            if (resService != null) {
                // Looks up the list through the activity instead of the fragment view. A new
                // layout manager and adapter are set each time, which replaces the previous
                // results.
                RecyclerView rvContent = getActivity().findViewById(R.id.ecrRowCalContent);

                LinearLayoutManager layout = new LinearLayoutManager(getContext());
                layout.setOrientation(RecyclerView.VERTICAL);
                rvContent.setLayoutManager(layout);

                CalculadoraAdapter adapterCalculadora = new CalculadoraAdapter(resService, R.layout.calculadora_row, getActivity());
                rvContent.setAdapter(adapterCalculadora);
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.no_internet_alt), Toast.LENGTH_LONG).show();
            }
        }catch (Exception ignored){}

        // Runs after success, failure and a caught exception alike, so the button is re-enabled
        // and the container is shown in every case that reaches here.
        loading.setVisibility(View.INVISIBLE);
        btnCalcular.setEnabled(true);
        contendor.setVisibility(View.VISIBLE);
    }

    //Tasa de cambio
    private void getTasa(final SharedPreferences user){
        // Without a stored sessionID, null is sent, and manageTasa shows the tasa_cero text.
        new Thread() {
            public void run() {
                String resService = null;
                if(user.contains("sessionID")){
                    String session = user.getString("sessionID", "");
                    resService = new DataFetcherV3().getTasa(session);
                }

                Message objMessage = handler.obtainMessage();
                Bundle objBundle = new Bundle();
                objBundle.putString(TASA_RESULT, resService);
                objMessage.setData(objBundle);
                objMessage.what = TASA;
                handler.sendMessage(objMessage);
            }
        }.start();
    }

    private void manageTasa(String resService){
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            if (resService != null) {
                // Shows at most the first five characters of the rate: "58.1234" becomes "58.12",
                // and shorter strings are shown whole.
                String valor = getResources().getString(R.string.tasa_string) + " " + resService.substring(0, Math.min(5, resService.length()));
                tasa.setText(valor);
            } else {
                tasa.setText(getResources().getString(R.string.tasa_cero));
            }
        }catch (Exception ignored){}
    }

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that creates the
     * fragment. Both worker threads post here, and what selects the branch.
     */
    private Handler handler =new Handler(){
        public void handleMessage(Message objMessage){
            if (objMessage.what == TASA){
                Bundle objBundle = objMessage.getData();
                String tasaStr = objBundle.getString(TASA_RESULT);
                manageTasa(tasaStr);
            }else if (objMessage.what == CALCULATOR){
                Bundle objBundle = objMessage.getData();
                ArrayList<Calculadora> calculadora = objBundle.getParcelableArrayList(CALCULATOR_RESULT);
                manageCalculator(calculadora);
            }
        }
    };

    /**
     * Hides the soft keyboard of the window that holds the given view, if the input service is
     * available.
     */
    private void hideKeyboard(View view){
        InputMethodManager inputKey = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputKey != null) {
            inputKey.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
