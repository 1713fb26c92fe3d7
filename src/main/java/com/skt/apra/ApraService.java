/*
 * Runs a started service that queues each incoming intent on its own handler thread and routes it
 * by action to handlers for startup, server registration, push messages, service on/off changes,
 * screen changes and policy fetches. Every handler reads and writes persisted state through a
 * fresh UserState, and changes policies through Policy, usually cancelling the applied policy
 * before applying the next. Pushes, policy fetches and state reports are acted on only after
 * registration has succeeded (state 0). Failed registrations and failed policy fetches reschedule
 * themselves as AlarmManager alarms, with the delay chosen from retryDelays.
 */
package com.skt.apra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.skt.apra.log.AppLog;
import com.skt.apra.log.ToastPoster;

import org.json.JSONException;

public class ApraService extends Service
{

    // Retry delays: 1 min, 10 min, 1 h, 6 h
    private static final long retryDelays[] = {60000L, 600000L, 3600000L, 21600000L};
    /**
     * Created in onCreate and quit in onDestroy; volatile because it is written and read from
     * different callbacks.
     */
    private volatile Looper mServiceLooper;
    /**
     * Receives every start intent as a Message from onStart; it is built on mServiceLooper, so
     * intents are processed off the main thread.
     */
    private volatile ServiceHandler mServiceHandler;
    /**
     * Chooses START_REDELIVER_INTENT over START_NOT_STICKY in onStartCommand.
     */
    private boolean mRedelivery;

    public ApraService()
    {
    }

    /**
     * Runs for the data-usage-changed action and brings the applied policy in line with the stored
     * update state; when both match, nothing is cancelled or applied.
     */
    private void applyStoredPolicies()
    {
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        int appliedState = userState.getAppliedPolicy();
        int updateState = userState.getUpdateState();
        if (appliedState != updateState)
        {
            Policy.cancelPolicy(context, appliedState);
            Policy.applyPolicy(context, updateState);
        }
    }

    /**
     * Stops retrying once more than 3 "user does not exist" failures have built up; in that case
     * the counts are not saved and no alarm is set. Otherwise the counts are saved, so the next
     * handleRegister sees errorCount > 0 and takes the re-registration path that the
     * IS_REREGISTRATION extra unlocks. Callers must pass an errorCount of at least 1, which
     * performRegister ensures by incrementing first. For example, errorCount 2 fires after
     * retryDelays[1], and errorCount 7 is clamped to 4 and waits retryDelays[3].
     */
    private void scheduleReregistration(int errorCount, int notSktErrorCount)
    {
        if (notSktErrorCount > 3)
        {
            AppLog.logError("bgcontrol ApraService", "setReregistrationAlarm() notSktErrorCount > 3 return");
        } else
        {
            AppLog.logError("bgcontrol ApraService", "setReregistrationAlarm() errorCount = " + errorCount + ", notSktErrorCount = " + notSktErrorCount);
            Context context = getApplicationContext();
            UserState userState = new UserState(context);
            userState.setErrorCount(errorCount);
            userState.setNotSktErrorCount(notSktErrorCount);
            AlarmManager alarmmanager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.skt.apra.action.REGISTER");
            intent.putExtra("extra.IS_REREGISTRATION", true);
            // Uses request code 0 with FLAG_CANCEL_CURRENT, so a newer REGISTER alarm replaces an
            // older one that has not fired yet.
            PendingIntent pendingintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (errorCount > 4)
                errorCount = 4;
            alarmmanager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + retryDelays[errorCount - 1], pendingintent);
        }
    }

    /**
     * Builds the acknowledgement from the push message and the stored state. reset is set when the
     * message asks for init. dataUsage is 2 if the stored data usage state was 0 and 1 otherwise.
     * serviceState is 2 if the stored service state is 3 and 1 otherwise, and ack is also zeroed
     * when the service is off (state 6). The server reply is only logged; a null or unparsable
     * reply is not retried.
     */
    private static void sendUpdateAck(Context context, AomPushMessage aompushmessage)
    {
        UserState userState = new UserState(context);
        AckState ackState = new AckState(1, 0, 0, 0);
        if (aompushmessage.init == 1)
            ackState.reset = 1;
        int dataUsageState = userState.getDataUsageState();
        if (aompushmessage.dataUsage != 0)
            if (dataUsageState == 0)
                ackState.dataUsage = 2;
            else
                ackState.dataUsage = 1;
        int serviceState = userState.getServiceState();
        if (aompushmessage.block != 0)
            if (serviceState == 3)
                ackState.serviceState = 2;
            else
            {
                if (serviceState == 6) {
                    ackState.ack = 0;
                }
                ackState.serviceState = 1;
            }
        // A message version of 0 means that policy type is not checked. For example, versions {3,
        // 0} against a stored version 2 at index 0 zeroes ack and stops the loop at the first
        // mismatch.
        for (int i = 0; i < aompushmessage.versions.length; i++)
        {
            int dbVersion = Policy.getPolicyVersion(context, i);
            if (dbVersion == aompushmessage.versions[i] || aompushmessage.versions[i] == 0)
                continue;
            ackState.ack = 0;
            AppLog.logError("bgcontrol ApraService", "acknowledge FAIL policyType = " + i + ", aom ver = " + aompushmessage.versions[i] + ", db ver = " + dbVersion);
            break;
        }

        HttpsHelper httphelper = new HttpsHelper(context);
        String ackRes = httphelper.sendUpdateAck(ackState.ack
                ,ackState.dataUsage
                ,ackState.reset
                ,ackState.serviceState);
        try
        {
            if (ackRes != null)
            {
                ResponseMessage responsemessage = new ResponseMessage(ackRes);
                AppLog.logVerbose("bgcontrol ApraService", "sendUpdateAck() response = " + responsemessage.toString());
                AppLog.logDebug(null, "ack : "+responsemessage.message);
            } else
            {
                AppLog.logError("bgcontrol ApraService", "httpHelper.sendUpdateAck() == null");
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pending intents are matched on the intent's action and request code 0, not on extras, so
     * this replaces any earlier alarm for the same action, and the new extras (such as
     * RETRY_COUNT) are the ones delivered.
     */
    private void setRetryAlarm(Intent intent, long triggerAtMillis)
    {
        AppLog.logVerbose("bgcontrol ApraService", "setRetryAlarm() intent = " + intent.getAction());
        Context context = getApplicationContext();
        AlarmManager alarmmanager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmmanager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingintent);
    }

    /**
     * Contacts the server only when isSimVariable holds; otherwise regState stays -1 and counts as
     * a failure. With forToken set, the call only refreshes the server side, for example after a
     * token change, and leaves the registration state, error counts and alarms untouched. A
     * missing phone number or SIM serial throws inside the outer try, so no request is sent and
     * regState stays -1.
     */
    private void performRegister(Intent intent, boolean forToken)
    {
        AppLog.logVerbose("bgcontrol ApraService", "register() forToken = " + forToken);
        ResponseMessage response = null;
        int regState = -1;
        Context context = getApplicationContext();
        UserState userState = new UserState(context);

        if (isSimVariable(context))
        {
            try
            {
                // The check short-circuits: when the number has changed, checkPhoneNumberChanged
                // has already saved the new SIM serial, so the SIM check is skipped. Either change
                // clears the stored policies before the new registration.
                if (checkPhoneNumberChanged(userState) || checkSimSerialChanged(userState)) {
                    reset();
                }
                HttpsHelper httpHelper = new HttpsHelper(context);
                String resRegister = httpHelper.register();
                if (resRegister != null) {
                    try {
                        response = new ResponseMessage(resRegister);
                        regState = response.getCode();
                        // Stores the session id from the reply. Later, applyAomPushMessage sends
                        // an acknowledgement when this id is non-empty, and then clears it.
                        userState.setSessionId(response.getSessionId());
                        AppLog.logDebug(null, "register : "+response.message);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response = null;
                    AppLog.logError("bgcontrol ApraService", "httpHelper.register() == null");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A non-zero regState (server error code, parse failure or unusable SIM) takes the else
        // branch and schedules a retry.
        if (!forToken)
        {
            userState.setRegistrationState(regState);
            if (regState == 0)
            {
                userState.setErrorCount(0);
                userState.setNotSktErrorCount(0);
                // response cannot be null here, because regState becomes 0 only from a parsed
                // reply.
                AomPushMessage initMessage = response.getInit();
                if (initMessage != null)
                {
                    AppLog.logVerbose("bgcontrol ApraService", "registration seccess result = " + initMessage.toString());
                    applyAomPushMessage(initMessage);
                } else
                {
                    AppLog.logVerbose("bgcontrol ApraService", "aomPushMessage = null");
                }
            } else
            {
                int errorCount = userState.getErrorCount();
                int notSktErrorCount = userState.getNotSktErrorCount();
                // Code 11 also increments notSktErrorCount, which scheduleReregistration caps at 3
                // before it gives up.
                if (regState == 11)
                {
                    notSktErrorCount++;
                    AppLog.logError("bgcontrol ApraService", "REGISTRATION_STATE_NOT_EXIST_USER notSktErrorCount = " + notSktErrorCount);
                }
                errorCount++;
                AppLog.logDebug(null, "registration fail, set alarm");
                // errorCount has just been incremented, so it is at least 1 and
                // retryDelays[errorCount - 1] is in range.
                scheduleReregistration(errorCount, notSktErrorCount);
            }
        }
    }

    /**
     * Ignored unless registration succeeded. A message with init 1 first clears all stored
     * policies. Non-type-1 messages carry policy updates. While the service is off (state 6) these
     * are downloaded and recorded without being applied; otherwise the current policy is
     * cancelled, the new one is recorded, downloaded and applied, and an acknowledgement is sent.
     * Type-1 messages toggle a congestion policy (policy 3), but only while the service is on
     * (state 3); when the service is off they do nothing.
     */
    private void applyAomPushMessage(AomPushMessage aompushmessage)
    {
        AppLog.logError("bgcontrol ApraService", "applyAomPushMessage() " + aompushmessage.toString());
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        if (userState.getRegistrationState() != 0)
        {
            AppLog.logError("bgcontrol ApraService", "applyAomPushMessage() registration not success return");
        } else
        {
            if (aompushmessage.init == 1)
            {
                AppLog.logDebug(null, "policy reset by push message");
                reset();
            }
            int state = userState.getServiceState();
            // When state is 6, a type-1 message falls into this branch and is dropped, because
            // neither later branch is reached.
            if (state == 6)
            {
                if (aompushmessage.type != 1)
                {
                    Policy.downloadPolicy(context, aompushmessage);
                    userState.applyPolicy(aompushmessage);
                }

            } else if (aompushmessage.type != 1)
            {
                Policy.cancelPolicy(context, userState.getAppliedPolicy());
                boolean updated = userState.applyPolicy(aompushmessage);
                boolean downloaded = Policy.downloadPolicy(context, aompushmessage);
                Policy.applyPolicy(context, userState.getUpdateState());
                // A push that came with a session id is always acknowledged; without one, the
                // acknowledgement depends on whether the record or the download changed anything.
                if (userState.getSessionId().length() > 0 || updated || downloaded)
                {
                    sendUpdateAck(context, aompushmessage);
                }
            } else if ( aompushmessage.type == 1){
                if (state != 3){
                    AppLog.logError(null, "Service is not enabled.");
                    return;
                }

                // The early returns below skip the clearing of the session id at the end of this
                // method.
                ToastPoster.create(context, aompushmessage.toString(), Toast.LENGTH_SHORT).show();

                if (aompushmessage.cellId != null && aompushmessage.cellId.length() > 0)
                {
                    // A null current cell skips the check and the message is applied. The test is
                    // a substring match, so the message's cellId may list several ids in one
                    // string.
                    String cellId = CellIdReceiver.getCellId(context, 0, aompushmessage.coverage);
                    if (cellId != null && !aompushmessage.cellId.contains(cellId))
                    {
                        AppLog.logError("bgcontrol ApraService", "Cell ID is already changed! Cancel applying push message.");
                        ToastPoster.create(context, "Cell ID is already changed! Cancel applying push message.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else{
                    AppLog.logError("bgcontrol ApraService", "aomPushMessage.congestionPolicyCellId == null");
                }

                // Flag 1 forces policy 3. Flag 0 lifts it only if policy 3 is the one applied, by
                // restoring the stored update state. Any other flag value changes nothing.
                if ( aompushmessage.congestionFlag == 1) {
                    Policy.cancelPolicy(context, userState.getAppliedPolicy());
                    userState.applyPolicy(aompushmessage);
                    Policy.applyPolicy(context, 3);
                }else if ( aompushmessage.congestionFlag == 0) {
                    int appliedPolicy = userState.getAppliedPolicy();
                    if ( appliedPolicy == 3) {
                        Policy.cancelPolicy(context, appliedPolicy);
                        userState.applyPolicy(aompushmessage);
                        Policy.applyPolicy(context, userState.getUpdateState());

                    }
                }
            }

            // A policy update has arrived, so any pending GET_POLICY retry alarm is dropped.
            if (aompushmessage.type != 1){
                cancelRetryAlarm(new Intent("com.skt.apra.action.GET_POLICY"));
            }
            // Clearing the session id stops handleGetPolicy retries, which run only while it is
            // non-empty.
            userState.setSessionId("");
        }
    }

    /**
     * Swaps the policy only if computeServiceState returns a different one than the policy
     * applied. It then stores 3 for on or 6 for off, the values the other handlers test, and
     * reports the new state to the server.
     */
    private void applyServiceStateChanged(boolean isServiceOn)
    {
        AppLog.logVerbose("bgcontrol ApraService", "applyServiceStateChanged() isServiceOn = " + isServiceOn);
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        int oldPolicy = userState.getAppliedPolicy();
        int newPolicy = userState.computeServiceState(isServiceOn);
        if (oldPolicy != newPolicy)
        {
            Policy.cancelPolicy(context, oldPolicy);
            Policy.applyPolicy(context, newPolicy);
        }
        if (isServiceOn){
            userState.setServiceState(3);
            AppLog.logDebug(null, "background on");
        } else {
            userState.setServiceState(6);
            AppLog.logDebug(null, "background off");
        }
        sendServiceState();
    }

    private boolean isRoaming(Context context)
    {
        TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager.isNetworkRoaming();
    }

    /**
     * Throws when the platform returns no number, which stops the registration attempt in
     * performRegister. On first use the number is saved without counting as a change. On a change
     * the current SIM serial is saved too, so the SIM check does not report the same swap again.
     */
    private boolean checkPhoneNumberChanged(UserState userState) throws Exception
    {
        boolean isChanged = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = telephonyManager.getLine1Number();
        if (phoneNumber == null || phoneNumber.length() == 0)
            throw new Exception("There is no phone number.");

        String savedPhoneNumber = userState.getPhoneNumber();
        AppLog.logError("bgcontrol ApraService", "savedPhoneNumber = " + savedPhoneNumber);
        if (savedPhoneNumber.length() == 0)
        {
            userState.setPhoneNumber(phoneNumber);
        }
        else if (!savedPhoneNumber.equals(phoneNumber))
        {
            userState.setPhoneNumber(phoneNumber);
            userState.setSimSerialNumber(telephonyManager.getSimSerialNumber());
            isChanged = true;
            AppLog.logError(null, "Phone number is changed! "+phoneNumber);
        }
        return isChanged;
    }

    private void handleReset()
    {
        AppLog.logVerbose("bgcontrol ApraService", "handleReset()");
        reset();
    }

    /**
     * Cancels the applied policy and resets per-boot rule state before deciding whether to
     * register. On a usable SIM while roaming, only update state 2 is reapplied, roaming is
     * recorded and registration is skipped; otherwise a REGISTER intent is started. The
     * initialized flag is set last; handleRegister ignores requests until it is set.
     */
    private void handleStartService(Intent intent)
    {
        AppLog.logVerbose("bgcontrol ApraService", "handleStartService()");
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        Policy.cancelPolicy(context, userState.getAppliedPolicy());
        Intent srsIntent = new Intent("com.skt.apra.action.START_SCREEN_STATE_RECEIVE");
        startService(srsIntent);
        Policy.scheduleNextMonthAlarm(context);
        IpRuleDao.clearAppendedFlags(context);
        userState.setForegroundRejected(false);
        if (isSimVariable(context) && isRoaming(context))
        {
            AppLog.logError("bgcontrol ApraService", "isRoaming() true");
            int updateState= userState.getUpdateState();
            if ( updateState == 2)
                Policy.applyPolicy(context, updateState);
            userState.setRoaming(true);
        } else
        {
            AppLog.logError("bgcontrol ApraService", "handleStartService(), startService(ACTION_REGISTER)");
            context.startService(new Intent("com.skt.apra.action.REGISTER"));
        }
        userState.setServiceInitialized(true);
    }

    /**
     * Returns true only when the SIM operator string equals uSKT and the system setting
     * "passwifion" is not 1; simState and the serial are only logged. An absent setting reads as
     * 0, so it does not block the result.
     */
    private boolean isSimVariable(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String simSerialNum = telephonyManager.getSimSerialNumber();
        String simOp = telephonyManager.getSimOperator();
        String simOpName = telephonyManager.getSimOperatorName();
        int simState = telephonyManager.getSimState();
        AppLog.logError("bgcontrol ApraService", "isSimVariable() " + simOp + ", " + simOpName + ", " + simSerialNum + ", " + simState);
        String uSKT = "45005";
        boolean isSktUsim = simOp.equals(uSKT);
        boolean result = false;
        if (isSktUsim)
        {
            int passWifi = Settings.System.getInt(context.getContentResolver(), "passwifion", 0);
            if (passWifi != 1){
                AppLog.logInfo("bgcontrol ApraService", "USIM is variable");
                result =  true;
            }else{
                AppLog.logError("bgcontrol ApraService", "USIM is not variable, it's for Wi-Fi test");
            }
        } else{
            AppLog.logError("bgcontrol ApraService", "not SKT USIM");
        }
        return result;
    }

    /**
     * Throws when no SIM serial is available. The first serial seen is stored without reporting a
     * change; a different serial later reports one.
     */
    private boolean checkSimSerialChanged(UserState userState) throws Exception
    {
        boolean isChanged = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String simSerial = telephonyManager.getSimSerialNumber();
        if (simSerial == null || simSerial.length() == 0)
            throw new Exception("There is no sim number.");

        String savedSimSerial = userState.getSimSerialNumber();
        if (savedSimSerial.length() == 0)
        {
            userState.setSimSerialNumber(simSerial);
        }
        else if (!savedSimSerial.equals(simSerial))
        {
            userState.setSimSerialNumber(simSerial);
            isChanged = true;
            AppLog.logError(null, "Sim number is changed!");
        }
        return isChanged;
    }

    /**
     * Reports the stored service state only after a successful registration; the reply is logged
     * and nothing is retried.
     */
    private void sendServiceState()
    {
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        int serviceState = userState.getServiceState();
        int registrationState = userState.getRegistrationState();
        if ( registrationState == 0)
        {
            HttpsHelper httpHelper = new HttpsHelper(context);
            String resACK = httpHelper.sendServiceState(serviceState);
            try
            {
                if (resACK != null)
                {
                    ResponseMessage responsemessage = new ResponseMessage(resACK);
                    AppLog.logDebug(null, "hidden ack : "+responsemessage.message);
                    AppLog.logVerbose("bgcontrol ApraService", "sendServiceState() response = " + responsemessage.toString());
                } else
                {
                    AppLog.logError("bgcontrol ApraService", "httpHelper.sendServiceState() == null");
                }
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A token extra is stored at once. The token extra triggers an immediate token-only
     * re-registration only when the token differs and registration has already succeeded. After
     * that, requests are ignored while the service is uninitialized, off mobile data, already
     * registered or roaming.
     */
    private void handleRegister(Intent intent)
    {
        AppLog.logVerbose("bgcontrol ApraService", "handleRegister()");
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        int regiState = userState.getRegistrationState();
        String aomToken;
        String savedAomToken;
        if (intent.hasExtra("extra.AOM_TOKEN"))
        {
            aomToken = intent.getStringExtra("extra.AOM_TOKEN");
            savedAomToken = userState.getAomToken();
            userState.setAomToken(aomToken);
            if (!savedAomToken.equals(aomToken) && regiState == 0)
            {
                AppLog.logVerbose("bgcontrol ApraService", "reregister for aomToken");
                performRegister(intent, true);
                return;
            }
            AppLog.logDebug(null, "token : "+aomToken);
        }
        if (!userState.isServiceInitialized())
        {
            AppLog.logVerbose("bgcontrol ApraService", "service is not initialized, return");
            return;
        }
        if (!userState.isMobileNetworkConnected())
        {
            AppLog.logVerbose("bgcontrol ApraService", "mobile network is not connected.");
            return;
        }
        if (regiState == 0)
        {
            AppLog.logVerbose("bgcontrol ApraService", "already registered REGISTRATION_STATE_SECCESS");
            return;
        }
        if (isRoaming(context))
        {
            AppLog.logVerbose("bgcontrol ApraService", "handleRegister() isRoaming!");
            return;
        }
        aomToken = userState.getAomToken();
        int errorCount = userState.getErrorCount();
        boolean isAomRegistered = userState.hasAomRegistered();
        boolean isAomInitialized = userState.hasAomInitialized();
        // After failures, only alarm-driven intents with IS_REREGISTRATION retry, so other
        // REGISTER intents are ignored until the alarm fires. If the push client was initialized
        // but never registered and has no token, it is initialized again instead of contacting the
        // server.
        if (errorCount > 0)
        {
            if (intent.hasExtra("extra.IS_REREGISTRATION"))
            {
                if (isAomInitialized && !isAomRegistered && aomToken.length() == 0){
                    AppLog.logVerbose("bgcontrol ApraService", "reregister AomPushReceiver.initialize()");
                    AomPushReceiver.initialize(context);
                } else{
                    AppLog.logVerbose("bgcontrol ApraService", "reregister register()");
                    performRegister(intent, false);
                }
            }
        } else
        if (intent.hasExtra("extra.IS_AOM_CONNECTED"))
        {
            AppLog.logVerbose("bgcontrol ApraService", "aom is not connected, register()");
            performRegister(intent, false);
        } else
        if (aomToken.length() == 0 && !isAomInitialized && AomPushReceiver.initialize(context))
        {
            AppLog.logVerbose("bgcontrol ApraService", "aom not initalized, AomPushReceiver.initialize()");
        } else
        {
            AppLog.logVerbose("bgcontrol ApraService", "aom not working register()");
            performRegister(intent, false);
        }
    }

    /**
     * Cancels the applied policy before resetting the stored policies; both the SIM-change check
     * in performRegister and push messages with init 1 call this.
     */
    private void reset()
    {
        AppLog.logDebug(null, "reset()");
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        int policy = userState.getAppliedPolicy();
        Policy.cancelPolicy(context, policy);
        Policy.resetPolicies(context);
    }

    /**
     * Works only after registration. A message that parses fully is applied directly, with its
     * session id stored first so an acknowledgement follows. A message that is only a session id
     * makes this method fetch the policy from the server. If that fetch fails, a GET_POLICY retry
     * is scheduled with RETRY_COUNT 1, so the first retry waits retryDelays[0] and the one after
     * that waits retryDelays[1].
     */
    private void handleSmsPushMessageReceived(Intent intent)
    {
        AppLog.logDebug(null, "SMS Push Message Received");
        AppLog.logVerbose("bgcontrol ApraService", "handleSmsPushMessageReceived()");
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        if (userState.getRegistrationState() != 0)
        {
            AppLog.logVerbose("bgcontrol ApraService", "handleSmsPushMessageReceived() not registered, return");
            return;
        }
        String msg = intent.getStringExtra("extra.MESSAGE");
        try
        {
            AomPushMessage aompushmessage = new AomPushMessage(msg);
            AppLog.logVerbose("bgcontrol ApraService", "aomPushMessage = " + aompushmessage.toString());
            userState.setSessionId(aompushmessage.sessionId);
            applyAomPushMessage(aompushmessage);

        }
        catch (ApraArgumentException e)
        {
            // The message is not a full push message; fetch the policy from the server instead
            userState.setSessionId(msg);
            Intent getIntent = new Intent("com.skt.apra.action.GET_POLICY");
            cancelRetryAlarm(getIntent);
            // Read before applying, so the notification fires only on the change from state 0 to
            // data usage 1.
            int oldState = userState.getDataUsageState();
            HttpsHelper httpHelper = new HttpsHelper(context);
            String resMsg = httpHelper.getAomPushMessage();
            
            try
            {
                if (resMsg != null)
                {
                    ResponseMessage responsemessage = new ResponseMessage(resMsg);
                    AomPushMessage aompushmessage1 = responsemessage.getInit();
                    if (aompushmessage1 != null && responsemessage.code == 0)
                    {
                        AppLog.logVerbose("bgcontrol ApraService", "handleSmsPushMessageReceived() aomPushMessage = " + aompushmessage1.toString());
                        applyAomPushMessage(aompushmessage1);
                        if (aompushmessage1.dataUsage == 1 && oldState == 0)
                            notifyDataExhausted();
                        return;
                    } else
                    {
                        AppLog.logVerbose("bgcontrol ApraService", "aomPushMessage = null");
                    }
                } else
                {
                    AppLog.logError("bgcontrol ApraService", "httpHelper.getAomPushMessage() == null");
                }
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }
            // The session id here is the raw message stored above, so a non-empty message always
            // schedules the retry.
            if (userState.getSessionId().length() > 0)
            {
                AppLog.logVerbose("bgcontrol ApraService", "handleSmsPushMessageReceived() getPolicyver fail");
                getIntent.putExtra("extra.RETRY_COUNT", 1);
                setRetryAlarm(getIntent, System.currentTimeMillis() + retryDelays[0]);
            }
            return;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            AppLog.logVerbose(null, "NumberFormatException");
        }
    }

    /**
     * Posts a notification only when Build.MANUFACTURER matches the fixed string, registration
     * succeeded and the service is on (3). The fixed id 5000 means a repeated post replaces the
     * earlier one instead of stacking.
     */
    private void notifyDataExhausted()
    {
        AppLog.logVerbose("bgcontrol ApraService", "notifyDataExhausted()");
        if (Build.MANUFACTURER.equals("samsung"))
        {
            Context context = getApplicationContext();
            UserState userState = new UserState(context);
            int registrationState = userState.getRegistrationState();
            int serviceState = userState.getServiceState();
            if (registrationState == 0 && serviceState == 3)
            {
                NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(context, NotificationActivity.class);
                PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, 0);
                String appName = context.getString(R.string.app_name);
                notificationmanager.notify(5000, new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification).setContentTitle(appName).setContentText(appName).setAutoCancel(true).setContentIntent(pendingintent).build());
                AppLog.logError("bgcontrol ApraService", "notify()");
            }
        }
    }

    /**
     * Mirrors the SMS handler for full messages, including the check that data usage has just
     * become exhausted. A message that is only a session id is passed to the SMS handler, which
     * checks registration again and parses the message a second time.
     */
    private void handleAomPushMessageReceived(Intent intent)
    {
        AppLog.logDebug(null, "AOM Push Message Received");
        AppLog.logVerbose("bgcontrol ApraService", "handleAomPushMessageReceived()");
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        if (userState.getRegistrationState() != 0)
        {
            AppLog.logVerbose("bgcontrol ApraService", "handleSmsPushMessageReceived() not registered, return");
            return;
        }
        int state = userState.getDataUsageState();
        String msg = intent.getStringExtra("extra.MESSAGE");
        try
        {
            AomPushMessage aompushmessage = new AomPushMessage(msg);
            applyAomPushMessage(aompushmessage);
            if (aompushmessage.dataUsage == 1 && state == 0)
                notifyDataExhausted();
        }
        catch (ApraArgumentException e)
        {
            // Only a session id: the policy is fetched from the server, as for an SMS push
            handleSmsPushMessageReceived(intent);
        }
        catch (NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
        }
    }

    private void handleServiceStateChanged(Intent intent)
    {
        AppLog.logVerbose("bgcontrol ApraService", "handleServiceStateChanged()");
        // A missing extra counts as the service being on.
        applyServiceStateChanged(intent.getBooleanExtra("extra.IS_SERVICE_ON", true));
    }

    /**
     * The screen being on appends the return rule and the screen being off clears it; a missing
     * extra counts as off.
     */
    private void handleScreenStateChanged(Intent intent)
    {
        Context context = getApplicationContext();
        if (intent.getBooleanExtra("extra.IS_SCREEN_ON", false))
            Rule.appendReturnRule(context);
        else
            Rule.clearReturnRule(context);
    }

    /**
     * Fetches the current push message from the server and applies it when the reply code is 0. On
     * failure it reschedules only for alarm-driven intents that carry RETRY_COUNT, while a session
     * id is still pending. For example, count 1 waits retryDelays[1] and stores 2, and count 5 is
     * clamped to 3, waits retryDelays[3] and stores 4.
     */
    private void handleGetPolicy(Intent intent)
    {
        AppLog.logVerbose("bgcontrol ApraService", "handleGetPolicy()");
        Context context = getApplicationContext();
        UserState userState = new UserState(context);
        if (userState.getRegistrationState() != 0)
        {
            AppLog.logError("bgcontrol ApraService", "handleGetPolicy() registration not success return");
            return;
        }
        HttpsHelper httpHelper = new HttpsHelper(context);
        String resMessage = httpHelper.getAomPushMessage();
        if (resMessage != null)
        {
            try{
                ResponseMessage responsemessage = new ResponseMessage(resMessage);
                AomPushMessage aompushmessage = responsemessage.getInit();
                if (aompushmessage != null && responsemessage.code == 0)
                {
                    AppLog.logVerbose("bgcontrol ApraService", "handleSmsPushMessageReceived() aomPushMessage = " + aompushmessage.toString());
                    applyAomPushMessage(aompushmessage);
                    return;
                } else
                {
                    AppLog.logVerbose("bgcontrol ApraService", "aomPushMessage = null");
                }
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }
        } else
        {
            AppLog.logError("bgcontrol ApraService", "httpHelper.getAomPushMessage() == null");
        }
        if (intent.hasExtra("extra.RETRY_COUNT") && userState.getSessionId().length() > 0)
        {
            int retryCount = intent.getIntExtra("extra.RETRY_COUNT", 0);
            AppLog.logVerbose("bgcontrol ApraService", "handleGetPolicy() retryCount = " + retryCount);
            if (retryCount > 3)
                retryCount = 3;
            intent.putExtra("extra.RETRY_COUNT", retryCount + 1);
            setRetryAlarm(intent, System.currentTimeMillis() + retryDelays[retryCount]);
        }
    }

    /**
     * Builds a pending intent that matches the one from setRetryAlarm (same action, request code
     * 0) so the alarm for that action is removed.
     */
    private void cancelRetryAlarm(Intent intent)
    {
        AppLog.logVerbose("bgcontrol ApraService", "cancelRetryAlarm() intent = " + intent.getAction());
        Context context = getApplicationContext();
        AlarmManager alarmmanager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmmanager.cancel(pendingintent);
    }

    /**
     * Routes an intent by its action string; actions not listed here are ignored.
     */
    protected void dispatchIntent(Intent intent)
    {
        AppLog.logError("bgcontrol ApraService", "onHandleIntent() " + intent);
        String actionName = intent.getAction();
        if (actionName.equals("com.skt.apra.action.START_SERVICE"))
            handleStartService(intent);
        else if (actionName.equals("com.skt.apra.action.REGISTER"))
            handleRegister(intent);
        else if (actionName.equals("com.skt.apra.action.SMS_PUSH_RECEIVED"))
            handleSmsPushMessageReceived(intent);
        else if (actionName.equals("com.skt.apra.action.AOM_PUSH_RECEIVED"))
            handleAomPushMessageReceived(intent);
        else if (actionName.equals("com.skt.apra.action.SERVICE_STATE_CHANGE"))
            handleServiceStateChanged(intent);
        else if (actionName.equals("com.skt.apra.action.SCREEN_STATE_CHANGED"))
            handleScreenStateChanged(intent);
        else if (actionName.equals("com.skt.apra.action.DATA_USAGE_STATE_CHARGED"))
            applyStoredPolicies();
        else if (actionName.equals("com.skt.apra.action.RESET"))
            handleReset();
        else if (actionName.equals("com.skt.apra.action.GET_POLICY"))
            handleGetPolicy(intent);
    }


    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        
        return null;
    }

    /**
     * Starts the worker thread whose looper backs mServiceHandler; it must run before onStart
     * posts anything.
     */
    @Override
    public void onCreate()
    {
        
        super.onCreate();
        AppLog.logVerbose("bgcontrol ApraService", "onCreate()");
        HandlerThread handlerthread = new HandlerThread("IntentService[ApraService]");
        handlerthread.start();
        mServiceLooper = handlerthread.getLooper();
        mServiceHandler = new ServiceHandler(this, mServiceLooper);
    }

    /**
     * Quitting the looper ends the worker thread, and messages still queued are discarded.
     */
    @Override
    public void onDestroy()
    {
        AppLog.logVerbose("bgcontrol ApraService", "onDestroy()");
        mServiceLooper.quit();
    }

    /**
     * Push intents are parsed here first. Type-1 messages are posted as what 10, after removing
     * any queued what-10 messages, so only the newest congestion push waits in the queue. A
     * message that is only a session id (ApraArgumentException) falls through as an ordinary what
     * 0 message. A NumberFormatException drops the intent entirely.
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        String actionName = intent.getAction();
        if (actionName.equals("com.skt.apra.action.AOM_PUSH_RECEIVED") || actionName.equals("com.skt.apra.action.SMS_PUSH_RECEIVED"))
        {
            String msg = intent.getStringExtra("extra.MESSAGE");
            try
            {
                AomPushMessage aompushmessage = new AomPushMessage(msg);
                // Type-1 push messages replace any still-pending message of the same kind
                if (aompushmessage.type == 1)
                {
                    AppLog.logVerbose("bgcontrol ApraService", "onStart() message = " + msg);
                    android.os.Message message = mServiceHandler.obtainMessage(10);
                    message.arg1 = startId;
                    message.obj = intent;
                    mServiceHandler.removeMessages(10);
                    mServiceHandler.sendMessage(message);
                    return;
                }
            }
            catch (ApraArgumentException e){
            }catch (NumberFormatException numberformatexception) {
                numberformatexception.printStackTrace();
                return;
            }
        }
        android.os.Message message = mServiceHandler.obtainMessage(0);
        message.arg1 = startId;
        message.obj = intent;
        mServiceHandler.sendMessage(message);
    }

    /**
     * Every start goes through onStart, so a start is always queued before a value is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        
        onStart(intent, startId);
        int result;
        if (mRedelivery)
            result = START_REDELIVER_INTENT;
        else
            result = START_NOT_STICKY;
        return result;
    }


}
