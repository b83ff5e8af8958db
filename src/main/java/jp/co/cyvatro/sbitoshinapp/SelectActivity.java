/*
 * Lets the user pick a server, a main site and an on/off status from three spinners, then saves
 * the choice as JSON in shared preferences and opens MainActivity. Server names come from the URL
 * list passed to start(), main sites from ContentsHtml.getMainSites, and status labels from two
 * fixed beans. onCreate must fill the lists before initView builds adapters over them, and must
 * open preferences before setSelectedData restores the last saved choice. When OK is pressed, the
 * chosen server name is mapped back to its URL by searching the intent's raw list again.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyvatro.sbitoshinapp.bean.EnvironmentBean;
import jp.co.cyvatro.sbitoshinapp.bean.EversafeStatusBean;
import jp.co.cyvatro.sbitoshinapp.util.NoDoubleClickListener;

public class SelectActivity extends BaseActivity {
    private static final String KEY_FOR_HTML_URL_ARRAY = "key_for_html_url_array";
    /**
     * Status codes stored in EnvironmentBean; ON is also the fallback when a label is not found.
     */
    private static final int KEY_FOR_STATUS_ON = 0;
    private static final int KEY_FOR_STATUS_OFF = 1;

    private Spinner spinnerServer;
    private Spinner spinnerMainSite;
    private ImageView ivMainSite;
    private Spinner spinnerEversafe;
    private Button btnOK;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor spEditor;

    /**
     * Raw entries from the intent, kept so the OK handler can turn a displayed name back into a
     * URL; listServer holds the names in the same order.
     */
    private List<String> listServerTemp = new ArrayList<>();
    private final List<String> listServer = new ArrayList<>();
    private final List<String> listMainSit = new ArrayList<>();
    private final List<String> listEversafe = new ArrayList<>();
    private final List<EversafeStatusBean> listEversafeStatus = new ArrayList<>();
    private final String KEY_FOR_ENVIRONMENT = "environment";

    /**
     * The caller is finished after the launch, so it does not stay on the back stack.
     */
    public static void start(AppCompatActivity activity, ArrayList<String> list) {
        Intent intent = new Intent(activity, SelectActivity.class);
        intent.putStringArrayListExtra(KEY_FOR_HTML_URL_ARRAY, list);
        activity.startActivity(intent);

        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // Lists are filled first because initSpinner binds adapters to them, and initData runs
        // after initView because setSelectedData needs the spinners.
        initPreviousData();
        initView();
        initData();
        initOnclickListener();
    }

    private void initPreviousData() {
        getServerList();
        getMainSiteList();
        getEversafeList();
    }

    private void initView() {
        spinnerServer = findViewById(R.id.spinner_Server);
        spinnerMainSite = findViewById(R.id.spinner_MainSite);
        ivMainSite = findViewById(R.id.iv_MainSite);
        spinnerEversafe = findViewById(R.id.spinner_Eversafe);
        btnOK = findViewById(R.id.btn_OK);

        initSpinner();
    }

    private void initData() {
        sharedPreferences = getSharedPreferences("EnvironmentConfig", MODE_PRIVATE);
        spEditor = sharedPreferences.edit();

        setSelectedData();
    }

    private void initOnclickListener() {
        spinnerServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String server = parent.getSelectedItem().toString();
                // For these two servers the main site list is replaced with an empty one and
                // disabled, so no main site is chosen.
                if (server.equals(getString(R.string.common_product)) || server.equals(getString(R.string.common_azzurri))) {
                    spinnerMainSite.setAdapter(getAdapter(new ArrayList<>()));
                    ivMainSite.setVisibility(View.GONE);
                    spinnerMainSite.setEnabled(false);
                } else {
                    // The list is restored only when it was emptied before, so switching between
                    // two other servers keeps the current main site selection.
                    if (spinnerMainSite.getAdapter().getCount() == 0) {
                        spinnerMainSite.setAdapter(getAdapter(listMainSit));
                        ivMainSite.setVisibility(View.VISIBLE);
                        spinnerMainSite.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnOK.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void noDoubleClick(View v) {
                String serverName = spinnerServer.getSelectedItem().toString();
                // Stays null when the main site spinner is empty, and that null is both saved and
                // passed on to MainActivity.
                String mainSiteName = null;
                if (spinnerMainSite.getSelectedItem() != null) {
                    mainSiteName = spinnerMainSite.getSelectedItem().toString();
                }
                int eversafeStatus = getEversafeStatus(spinnerEversafe.getSelectedItem().toString());

                saveEnvironment(new EnvironmentBean(serverName, mainSiteName, eversafeStatus));

                // Code 0 sets the application-wide flag to true; any other code sets it false.
                SbiToshinApplication.getInstance().isEversafeOn = isEversafeOn(eversafeStatus);
                navigateToMainActivity(serverName, mainSiteName);
            }
        });
    }

    /**
     * Finds the code for a label, e.g. the off label gives 1; an empty or unknown label falls
     * through to ON.
     */
    private int getEversafeStatus(String selectedItem) {
        for (EversafeStatusBean eversafeStatusBean : listEversafeStatus) {
            if (!TextUtils.isEmpty(selectedItem) && selectedItem.equals(eversafeStatusBean.getName())) {
                return eversafeStatusBean.getCode();
            }
        }
        return KEY_FOR_STATUS_ON;
    }

    private void initSpinner() {
        this.spinnerServer.setAdapter(getAdapter(listServer));
        this.spinnerMainSite.setAdapter(getAdapter(listMainSit));
        this.spinnerEversafe.setAdapter(getAdapter(listEversafe));
    }

    private SpinnerAdapter getAdapter(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void getServerList() {
        // A missing extra leaves listServerTemp as an empty list, so the later search in
        // getServerUrlByName finds nothing instead of looping over null.
        if (getIntent() == null) return;
        listServerTemp = getIntent().getStringArrayListExtra(KEY_FOR_HTML_URL_ARRAY);
        if (listServerTemp == null) {
            listServerTemp = new ArrayList<>();
            return;
        }
        for (String url : listServerTemp) {
            listServer.add(ContentsHtml.getName(url));
        }
    }

    private void getMainSiteList() {
        ArrayList<String> mainSiteList = ContentsHtml.getMainSites(this);
        listMainSit.addAll(mainSiteList);
    }

    private void getEversafeList() {
        this.initEversafeStatus();
        for (EversafeStatusBean everStatus : listEversafeStatus) {
            this.listEversafe.add(everStatus.getName());
        }
    }

    private void initEversafeStatus() {
        // ON is added first, so it sits at position 0, which is also where getListPosByKey falls
        // back.
        this.listEversafeStatus.add(new EversafeStatusBean(getString(R.string.common_on), KEY_FOR_STATUS_ON));
        this.listEversafeStatus.add(new EversafeStatusBean(getString(R.string.common_off), KEY_FOR_STATUS_OFF));
    }

    private void setSelectedData() {
        EnvironmentBean environmentBean = getEnvironment();
        // With nothing saved, or unreadable JSON, each spinner keeps position 0.
        if (environmentBean == null) return;

        this.spinnerServer.setSelection(getListPosByKey(this.listServer, environmentBean.getServer()));
        // A saved null main site gives position 0.
        this.spinnerMainSite.setSelection(getListPosByKey(this.listMainSit, environmentBean.getMainSit()));
        this.spinnerEversafe.setSelection(getListPosByKey(this.listEversafe, getSelectEverStatus(environmentBean.getEversafeStatus())));
    }

    private void navigateToMainActivity(String serverName, String mainSiteName) {
        MainActivity.start(this, getServerUrlByName(serverName), mainSiteName, getString(R.string.build_type));
    }

    /**
     * Returns the URL of the first entry whose name equals serverName, or an empty string when
     * none matches.
     */
    private String getServerUrlByName(String serverName) {
        for (String url : listServerTemp) {
            if (serverName.equals(ContentsHtml.getName(url))) {
                return ContentsHtml.getURL(url);
            }
        }
        return "";
    }

    private void saveEnvironment(EnvironmentBean environmentBean) {
        Gson gson = new Gson();
        String json = gson.toJson(environmentBean);
        this.spEditor.putString(KEY_FOR_ENVIRONMENT, json);
        // commit writes synchronously, so the saved choice is on disk before MainActivity is
        // started.
        this.spEditor.commit();
    }

    private EnvironmentBean getEnvironment() {
        // Returns null when nothing was ever saved; Gson yields null for a null string.
        String jsonString = this.sharedPreferences.getString(KEY_FOR_ENVIRONMENT, null);
        return getEnvironmentFromString(jsonString);
    }

    private EnvironmentBean getEnvironmentFromString(String jsonString) {
        Gson gson = new Gson();
        EnvironmentBean environmentBean = null;
        try {
            // Malformed JSON is swallowed and treated as if nothing were saved.
            environmentBean = gson.fromJson(jsonString, EnvironmentBean.class);
        } catch (Exception e) {
            // ignore errors.
        }
        return environmentBean;
    }

    /**
     * Returns the index of the first equal entry, e.g. list [A, B] with key B gives 1; a null or
     * empty list, an empty key or no match all give 0.
     */
    private int getListPosByKey(List<String> list, String key) {
        if (list == null || list.isEmpty()) return 0;
        if (TextUtils.isEmpty(key)) return 0;
        for (int i = 0; i < list.size(); i++) {
            if (key.equals(list.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reverse of getEversafeStatus: code 1 gives the off label; an unknown code gives an empty
     * string, which getListPosByKey maps to position 0.
     */
    private String getSelectEverStatus(int status) {
        for (EversafeStatusBean eversafeStatusBean : listEversafeStatus) {
            if (status == eversafeStatusBean.getCode()) {
                return eversafeStatusBean.getName();
            }
        }
        return "";
    }

    private boolean isEversafeOn(int status) {
        return (status == KEY_FOR_STATUS_ON);
    }
}
