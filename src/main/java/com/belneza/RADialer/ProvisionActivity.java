package com.belneza.RADialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.ProvisioningRacDeviceEntry;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;

/**
 * Provisioning screen. The user enters the server, user name and password; Provision then runs
 * its two stages in a RAMPRequestTask, with a choice of device in between when the account
 * already has devices. When the server does not answer, the screen offers to provision again
 * through the tunnel to the server's remote address. On success the result is 1, which makes a
 * caller that asked for a result restart the app. Started without a caller waiting for its
 * result (first run, provisioning URL), the screen restarts the service and opens the main
 * screen itself.
 */
public class ProvisionActivity extends RADActivity {

    private static final int DIALOG_PROGRESS = 0;

    private static ProvisionActivity sInstance = null;

    /**
     * Set when settings or the keypad ask for a new provisioning of a provisioned app.
     */
    private boolean mFromAnotherActivity = false;
    /**
     * Set only by a provisioning URL; it stands in for the password.
     */
    private String mTicket = null;
    private Provision mProvision = null;
    private RAMPRequestTask mTask = null;
    /**
     * True when a task was stopped for the certificate prompt, so accepting the certificate runs
     * that step again.
     */
    private boolean mInterrupted = false;
    /**
     * The rows of the device list: null for a new device, else the device to replace.
     */
    private ArrayList<ProvisioningRacDeviceEntry> mChoices = new ArrayList<ProvisioningRacDeviceEntry>();

    private ViewSwitcher mSwitcher;
    private EditText mServer;
    private EditText mUsername;
    private EditText mPassword;
    private ListView mDeviceList;
    private CheckBox mPrimaryDevice;

    /**
     * The screen while it exists, else null.
     */
    public static Activity getContext() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.provision_activity);
        setTitle(R.string.alert_provision_title);

        mSwitcher = (ViewSwitcher) findViewById(R.id.provision_view_switcher);
        mServer = (EditText) findViewById(R.id.router_edit);
        mUsername = (EditText) findViewById(R.id.username_edit);
        mPassword = (EditText) findViewById(R.id.password_edit);
        mDeviceList = (ListView) findViewById(R.id.replace_device_list);
        mPrimaryDevice = (CheckBox) findViewById(R.id.primary_device_toggle_button);

        Intent intent = getIntent();
        mFromAnotherActivity = intent.getBooleanExtra("provision_from_another_activity", false);
        Uri data = intent.getData();
        if (intent.getBooleanExtra("provision_from_url", false) && data != null) {
            mServer.setText(data.getQueryParameter("server"));
            mUsername.setText(data.getQueryParameter("user"));
            mTicket = data.getQueryParameter("ticket");
        }

        findViewById(R.id.provision_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProvisioning(null, 0);
            }
        });
        findViewById(R.id.provision_device_selection_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mDeviceList.getCheckedItemPosition();
                if (position != ListView.INVALID_POSITION) {
                    configureDevice(mChoices.get(position), mPrimaryDevice.isChecked());
                }
            }
        });

        // Provision reaches the server through the service, which a provisioning URL may find
        // not running yet.
        startService(new Intent(this, RegisterService.class));
    }

    @Override
    protected void onDestroy() {
        stopAllRunningTasks();
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mSwitcher.getDisplayedChild() != 0) {
            mSwitcher.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_PROGRESS) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.alert_dialog_provisioning);
        dialog.setMessage(getString(R.string.alert_dialog_please_wait));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopAllRunningTasks();
                        mInterrupted = false;
                    }
                });
        return dialog;
    }

    /**
     * Stops the running step, if any. The UI engine calls this before it asks whether to trust
     * the server's certificate.
     */
    public void stopAllRunningTasks() {
        if (mTask != null) {
            // Detached first, so the end of the stopped task shows nothing here.
            mTask.setActivity(null);
            mTask.cancel(true);
            mTask = null;
            mInterrupted = true;
            RAMPRequestTask.dismissAndRemoveDialog(this, DIALOG_PROGRESS);
        }
    }

    /**
     * Runs the step that the certificate prompt stopped again, now that the user has accepted
     * the certificate.
     */
    public void continueSMRProvisioning() {
        if (mInterrupted && mProvision != null && mTask == null) {
            run(mProvision.getRequestType());
        }
    }

    /**
     * With a remote address (null for none) the request goes through the tunnel to that address
     * and port.
     */
    private void startProvisioning(String remoteAddress, int remotePort) {
        String server = mServer.getText().toString().trim();
        String username = mUsername.getText().toString().trim();
        if (server.length() == 0 || username.length() == 0
                || (remoteAddress != null && (remoteAddress.length() == 0 || remotePort == 0))) {
            Toast.makeText(this, R.string.provision_fields_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        mProvision = new Provision();
        mProvision.setServerAddr(server);
        mProvision.setEnteredServerAddr(server);
        mProvision.setUsername(username);
        mProvision.setPassword(mPassword.getText().toString());
        mProvision.setTicket(mTicket);
        mProvision.setRemote(remoteAddress != null);
        if (remoteAddress != null) {
            // Provision reads the remote address from the config (a name left in the FQDN would
            // win over it), and the tunnel its port.
            mProvision.setRemoteServerAddr(remoteAddress);
            mProvision.setRemoteServerPort(remotePort);
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS,
                    mProvision.getRemoteServerAddr());
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, "");
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, remotePort);
        }
        // Provision reads the MAC address through the main activity, which a first run has
        // closed; reading it here once keeps it in the config.
        AxDevice.getMacAddress(this);
        run(RAMRRequest.RAMP_REQUEST_PROVISION);
    }

    private void run(int requestType) {
        RegisterService service = RegisterService.getService();
        if (service != null && service.getUIEngine() != null) {
            // A new attempt may ask about the server's certificate again.
            service.getUIEngine().setIsJustRejectCertiicate(false);
        }
        mInterrupted = false;
        mProvision.setRequestType(requestType);
        mTask = new RAMPRequestTask(this);
        mTask.setRequest(mProvision);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mProvision);
    }

    /**
     * Called by the task when a step has finished (not when it was stopped).
     */
    void onProvisionStepDone(boolean ok) {
        mTask = null;
        if (!ok) {
            mSwitcher.setDisplayedChild(0);
            showFailure();
        } else if (mProvision.getRequestType() == RAMRRequest.RAMP_REQUEST_PROVISION) {
            chooseDevice();
        } else {
            onProvisioned();
        }
    }

    /**
     * With no device on the account this phone becomes its first, primary device; otherwise the
     * user picks a new device (while the account has room for one) or a device to replace (when
     * the server allows it).
     */
    private void chooseDevice() {
        ArrayList<ProvisioningRacDeviceEntry> devices = mProvision.getDevList();
        if (devices == null || devices.isEmpty()) {
            configureDevice(null, true);
            return;
        }
        mChoices.clear();
        ArrayList<String> labels = new ArrayList<String>();
        if (mProvision.getDevListSize() < mProvision.getMaxAllowedDeviceCount()) {
            mChoices.add(null);
            labels.add(getString(R.string.provision_new_device));
        }
        if (mProvision.getDeviceOverrideAllowed()) {
            for (ProvisioningRacDeviceEntry device : devices) {
                mChoices.add(device);
                labels.add(TextUtils.isEmpty(device.getDevLabel()) ? device.getDevId() : device.getDevLabel());
            }
        }
        if (mChoices.isEmpty()) {
            showFailure(getString(R.string.provision_no_device_slot));
            return;
        }
        mDeviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        mDeviceList.setItemChecked(0, true);
        mPrimaryDevice.setChecked(false);
        mSwitcher.setDisplayedChild(1);
    }

    /**
     * Runs the second step for a new device (null) or for the device that this phone replaces.
     */
    private void configureDevice(ProvisioningRacDeviceEntry replaced, boolean primary) {
        if (replaced == null) {
            mProvision.setDeviceID(null);
            mProvision.setDeviceLabel(AxDevice.getDeviceModelName());
        } else {
            mProvision.setDeviceID(replaced.getDevId());
            mProvision.setDeviceLabel(replaced.getDevLabel());
        }
        mProvision.setPrimaryDevice(primary);
        RegisterService service = RegisterService.getService();
        if (service != null && service.getAxDevice() != null) {
            mProvision.setMobileNumber(service.getAxDevice().getPhoneNumber());
        }
        run(RAMRRequest.RAMP_REQUEST_PROVISION_CONFIG);
    }

    private void onProvisioned() {
        Provision.setDefaultNetworkSelection();
        Provision.setDefaultReverseDial();
        NewRelicHelpers.recordSuccessfulProvisioning(mProvision.getServerAddr(), mProvision.getRemote(), mFromAnotherActivity);
        setResult(1);
        if (getCallingActivity() == null) {
            // Nobody waits for the result: start the service again with the new configuration
            // and open the main screen.
            stopService(new Intent(this, RegisterService.class));
            Intent main = new Intent(this, RADialer.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(main);
        }
        finish();
    }

    /**
     * A server that did not answer directly is offered the remote way; a failed remote attempt
     * shows what Provision reports (such as a remote address that does not resolve).
     */
    private void showFailure() {
        String message = mProvision.getProvisionReason();
        int result = mProvision.getProvisionResult();
        if (!mProvision.getRemote()
                && (result == -1 || result == TransMgrApi.RAMP_ProvisioningReturnCodeType__Server_No_Response)) {
            promptForRemoteProvisioning();
            return;
        }
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.alert_provision_no_message, result);
        }
        showFailure(message);
    }

    private void promptForRemoteProvisioning() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_provision_title_failed)
                .setMessage(R.string.alert_provision_failed_prompt_for_remote_provision)
                .setPositiveButton(R.string.alert_dialog_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        askRemoteServer();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /**
     * Asks for the remote server's address and port, then provisions through it.
     */
    private void askRemoteServer() {
        final View remote = LayoutInflater.from(this).inflate(R.layout.remote_provisioning, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_remote_provisioning)
                .setView(remote)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String address = ((EditText) remote.findViewById(R.id.remote_server_address_edit)).getText().toString().trim();
                        String port = ((EditText) remote.findViewById(R.id.remote_server_port_edit)).getText().toString().trim();
                        startProvisioning(address, port.length() == 0 ? 0 : Integer.parseInt(port));
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    private void showFailure(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_provision_title_failed)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .show();
    }
}
