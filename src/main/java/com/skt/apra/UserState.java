/*
 * Keeps the app's user and service state in the private "apra" SharedPreferences file and derives
 * update decisions from it. Getters read fixed keys with fixed defaults, and setters write through
 * one editor held by this instance and commit with apply(). Some setters also mirror the value to
 * system settings or send a broadcast so other components notice the change. computeServiceState
 * and getUpdateState turn service state, registration state, data plan and usage into an update
 * code. applyPolicy writes the values from a server push message and reports whether they changed
 * the service picture. Policy versions are read through Policy.getPolicyVersion, not from
 * preferences.
 */
package com.skt.apra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.skt.apra.log.AppLog;

/**
 * 사용자 상태 정보를 가지고 있는 클래스.
 */
public class UserState {

    private static final String TAG = "UserState";

    private Context context = null;
    /**
     * Preferences are read straight from this object. Because apply() updates the in-memory values
     * at once, a read right after a setter sees the new value.
     */
    private SharedPreferences preferences = null;
    /**
     * One editor per instance, shared by every setter. A put left pending by one method is written
     * by the next apply() on this same editor, and applyPolicy depends on this.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * 생성자.
     */
    public UserState(Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences("apra", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    public int getAppVersionCode() {
        int appVersionCode = 0;
        try {
            // If the package lookup fails, 0 is returned.
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionCode;
    }

    public int getAppliedPolicy() {
        int appliedPolicy = this.preferences.getInt("applied_policy", 0);
        return appliedPolicy;
    }

    /**
	 * Application Preference의 AOM 사용자 인증 Token값 리턴
	 * 
	 * @return Token 값
	 */
	public String getAomToken() {
        return this.preferences.getString("token", "");
	}

    /**
     * 정책 버전을 얻어온다.
     * @return 정책 버전
     */
    public int getPcVersion() {
        // This is policy type 0. getPclVersion, getPglVersion and getCcVersion use types 1, 2 and
        // 3, and all four are sent as version headers by HttpsHelper.
        int pcVersion = Policy.getPolicyVersion(context, 0);

        return pcVersion;
    }

    public int getPclVersion() {
        int pclVersion = Policy.getPolicyVersion(context, 1);

        return pclVersion;
    }

    public int getPglVersion() {
        int pglVersion = Policy.getPolicyVersion(context, 2);

        return pglVersion;
    }

    public int getCcVersion() {
        int ccVersion = Policy.getPolicyVersion(context, 3);

        return ccVersion;
    }

    public int getDataUsageState() {
        int dataUsage = this.preferences.getInt("data_usage_state", 0);
        return dataUsage;
    }

    public boolean isBackgroundRejected() {
        boolean isBackgroundRejected = this.preferences.getBoolean("is_background_rejected", false);
        return isBackgroundRejected;
    }

    public boolean isForegroundRejected() {
        boolean isForegroundRejected = this.preferences.getBoolean("is_foreground_rejected", false);
        return isForegroundRejected;
    }

    /**
	 * Application Preference의 BG Traffic 서비스 초기화 여부 값 리턴
	 * 
	 * @return false:서비스 비활성화 or true:서비스 활성화
	 */
	public boolean isServiceInitialized() {
        boolean isServiceInitialized = this.preferences.getBoolean("is_service_initialized", false);
        AppLog.logVerbose("bgcontrol " + TAG, "isServiceInitialized() " + isServiceInitialized);

        return isServiceInitialized;
	}

    public boolean isNetworkConnected() {
        boolean isNetworkConnected = this.preferences.getBoolean("is_network_connected", false);

        return isNetworkConnected;
    }

    public long getNetworkDisconnectingTime() {
        long disconnectingTime = this.preferences.getLong("is_network_disconnecting_time", 0);

        return disconnectingTime;
    }

    public boolean isMobileNetworkConnected() {
        boolean isMobileNetworkConnected = this.preferences.getBoolean("is_mobile_network_connected", false);

        return isMobileNetworkConnected;
    }

    public boolean hasAomRegistered() {
        boolean hasAomRegistered = this.preferences.getBoolean("has_aom_registered", false);
        
        return hasAomRegistered;
    }
    
    public String getCongestionPolicyCellId() {
        // The default is null rather than "". CellLocationListener treats both null and empty as
        // "no saved cell".
        String congestionPolicyCellId = this.preferences.getString("congestion_policy_cell_id", null);
        
        return congestionPolicyCellId;
    }
    
    public int getCongestionPolicyCellCoverage() {
        int congestionPolicyCellCoverage = this.preferences.getInt("congestion_policy_cell_coverage", 0);
        
        return congestionPolicyCellCoverage;
    }

    public String getSimSerialNumber() {
        String simSerialNumber = this.preferences.getString("sim_serial_number", "");
        
        return simSerialNumber;
    }
    
    public String getPhoneNumber() {
        String phoneNumber = this.preferences.getString("phone_number", "");

        return phoneNumber;
    }
    
    public int getCongestionPolicyId() {
        int congestionPolicyId = this.preferences.getInt("congestion_policy_id", 0);

        return congestionPolicyId;
    }
    
    public int getCongestionPolicyRuleGroupId() {
        int congestionPolicyRuleGroupId = this.preferences.getInt("congestion_policy_rule_group_id", 0);

        return congestionPolicyRuleGroupId;
    }
    
    public int getCongestionPolicyDuration() {
        int policyDurationTime = this.preferences.getInt("congestion_policy_duration", 0);
        
        return policyDurationTime;
    }
	
	public int getRegistrationState() {
        // -1 is both the default and the value written back at boot reset. computeServiceState and
        // getUpdateState only act on 0.
        int registrationState = this.preferences.getInt("registration_state", -1);

        return registrationState;
	}

    /**
	 * Application Preference의 AOM session ID 리턴
	 * 
	 * @return AOM session ID
	 */
	public String getSessionId() {
		String sessionId = this.preferences.getString("session_id", "");
		AppLog.logVerbose("bgcontrol " + TAG, "getSessionId() sessionId = " + sessionId);

		return sessionId;
	}
	
	public int getErrorCount() {
        int errorCount = this.preferences.getInt("error_count", 0);

        return errorCount;
	}
	
	public int getNotSktErrorCount() {
        int notSktErrorCount = this.preferences.getInt("not_skt_error_count", 0);

	    return notSktErrorCount;
	}
	
	public int getDataPlan() {
        int dataPlan = this.preferences.getInt("data_plan", 0);

        return dataPlan;
	}
	
    public int getYear() {
        int year = this.preferences.getInt("year", 0);
        
        return year;
    }
    
    public int getMonth() {
        int month = this.preferences.getInt("month", 0);
        
        return month;
    }
    
    public int getServiceState() {
        // The default is -1 when the key was never written.
        int serviceStateOnPreference = this.preferences.getInt("bg_traffic_service_state", -1);
        // The system setting is read only for the log line. The method returns the preference
        // value, so the two can differ; after setServiceState(6), for example, the preference
        // holds 6 and the setting holds 1.
        int serviceStateOnSettings = Settings.System.getInt(context.getContentResolver(), "bg_traffic_service_state", 3);
        AppLog.logVerbose("bgcontrol " + TAG, "getServiceState() serviceStateOnPreference = " + serviceStateOnPreference + ", serviceStateOnSettings = " + serviceStateOnSettings);

        return serviceStateOnPreference;
	}
    
    public boolean hasAomInitialized() {
        boolean hasAomInitialized = this.preferences.getBoolean("has_aom_initialized", false);
        
        return hasAomInitialized;
    }
    
    /**
     * Application Preference의 서비스 사용자 화면 On/Off 값 리턴
     * 
     * @return TRUE:화면 켜짐 상태 or FALSE:화면 꺼짐 상태(화면이 Off일때 기본값)
     */
    public boolean isScreenOn() {
        boolean isScreenOn = this.preferences.getBoolean("is_screen_on", false);
        
        return isScreenOn;
    }
    
    /**
     * 업데이트 상태를 계산해서 리턴하고, 서비스 상태를 저장하는 메서드.
     * 
     * @return 업데이트 상태
     */
    public int computeServiceState(boolean isServiceOn) {
        // Non-zero only when the service is on and the registration state is 0. In that case dataPlan 0
        // gives 1, and dataPlan 1 with usage state 0 gives 1. Anything else gives 2: for example
        // dataPlan 2 always gives 2, and dataPlan 1 with usage 1 gives 2.
        int updateState = 0;
        // Reads the same key and default as getRegistrationState, without calling it.
        int registrationState = this.preferences.getInt("registration_state", -1);

        if (isServiceOn && registrationState == 0) {
            int dataPlan = this.getDataPlan();
            int dataUsageState = this.getDataUsageState();
            if (dataPlan == 0 || (dataPlan == 1 && dataUsageState == 0)) {
                updateState = 1;
            } else {
                updateState = 2;
            }
        }

        // The flag is stored as 3 (on) or 6 (off) directly in preferences, without the
        // system-settings mirror or broadcast that setServiceState performs. The returned code was
        // computed from the flag, not from the stored state.
        this.editor.putInt("bg_traffic_service_state", isServiceOn ? 3 : 6);
        this.editor.apply();

        return updateState;
    }

	public void resetUserStateAtBootCompleted() {
        AppLog.logError("bgcontrol " + TAG, "resetUserStateAtBootCompleted()");

	    String sessionId = "";
        // The same empty string clears both the token and the session id.
        this.setAomToken(sessionId);
        this.setSessionId(sessionId);
        this.setRegistrationState(-1);
        this.setErrorCount(0);
        this.setNotSktErrorCount(0);
        // This must come before setRoaming(false). If roaming was on, setRoaming then reads the
        // service as not initialized and sends START_SERVICE.
        this.setServiceInitialized(false);
        this.setRoaming(false);
        this.setNetworkConnected(false);
        this.setNetworkDisconnectingTime(0);
        this.setMobileNetworkConnected(false);
        this.setAomRegistered(false);
        this.setAomInitialized(false);
        // The congestion cell id becomes null, so cell changes cancel nothing until a new
        // congestion policy is stored.
        this.setCongestionPolicyCellId(null);
        this.setScreenOn(false);

        // After the flags are cleared, a stored state of 0 becomes 6 and a state of 2 becomes 3.
        // Other values, such as 1, 3, 6 or -1, are kept as they are.
        int serviceState = this.getServiceState();
        if (serviceState == 0) {
            this.setServiceState(6);
        } else if (serviceState == 2) {
            this.setServiceState(3);
        }
	}

    /**
     * 서비스 상태와 등록 상태에 따라 처리해야 할 updateState를 계산한다.
     * 
     * @return 상황별로 처리해야 할 updateState가 있으면 return
     */
    public int getUpdateState() {
        // Same table as computeServiceState, but it is gated on a stored service state of 3
        // instead of the service-on flag.
        int updateState = 0;
        int serviceState = this.getServiceState();
        int registrationState = this.getRegistrationState();
        if (serviceState == 3 && registrationState == 0) {
            int dataPlan = this.getDataPlan();
            int dataUsageState = this.getDataUsageState();
            if (dataPlan == 0 || (dataPlan == 1 && dataUsageState == 0)) {
                updateState = 1;
            } else {
                updateState = 2;
            }
        }

        return updateState;
    }
    
    public void setNotSktErrorCount(int hasNotSktErrorCount) {
        this.editor.putInt("not_skt_error_count", hasNotSktErrorCount);
        this.editor.apply();
    }
    
    public void setCongestionPolicyId(int policyId) {
        this.editor.putInt("congestion_policy_id", policyId);
        this.editor.apply();
    }

    /**
     * 서버로부터 전송해서 사용되는 값: sid
     */
    public void setSessionId(String sessionId) {
        AppLog.logVerbose("bgcontrol " + TAG, "setSesseionId() sessionId = " + sessionId);
        
        this.editor.putString("session_id", sessionId);
        this.editor.apply();
    }
    
    /**
     * Application Preference의 서비스 사용자 화면 On/Off 값 설정
     * 
     * @param isScreenOn 사용자 화면 On/Off 값
     */
    public void setScreenOn(boolean isScreenOn) {
        this.editor.putBoolean("is_screen_on", isScreenOn);
        this.editor.apply();
    }

    public void setPhoneNumber(String phoneNumber) {
        this.editor.putString("phone_number", phoneNumber);
        this.editor.apply();
    }

    public void setSimSerialNumber(String simSerialNumber) {
        this.editor.putString("sim_serial_number", simSerialNumber);
        this.editor.apply();
    }

    public void setCongestionPolicyRuleGroupId(int ruleGroupId) {
        this.editor.putInt("congestion_policy_rule_group_id", ruleGroupId);
        this.editor.apply();
    }

    public void setCongestionPolicyDuration(int durationTime) {
        this.editor.putInt("congestion_policy_duration", durationTime);
        this.editor.apply();
    }

    public void setCongestionPolicyCellId(String cellId) {
        this.editor.putString("congestion_policy_cell_id", cellId);
        this.editor.apply();
    }

    public void setCongestionPolicyCellCoverage(int coverage) {
        this.editor.putInt("congestion_policy_cell_coverage", coverage);
        this.editor.apply();
    }
    
    public void setErrorCount(int hasErrorCount) {
        this.editor.putInt("error_count", hasErrorCount);
        this.editor.apply();
    }

    public void setBackgroundRejected(boolean isBackgroundRejected) {
        this.editor.putBoolean("is_background_rejected", isBackgroundRejected);
        this.editor.apply();
    }
    
    public void setForegroundRejected(boolean isForegroundRejected) {
        this.editor.putBoolean("is_foreground_rejected", isForegroundRejected);
        this.editor.apply();
    }

    /**
	 * Application Preference에 서비스 초기화 여부 값 설정
	 * 
	 * @param isEnabled false:서비스 비활성화 or true:서비스 활성화
	 */
	public void setServiceInitialized(boolean isEnabled) {
        AppLog.logVerbose("bgcontrol " + TAG, "setServiceInitialized() " + isEnabled);

		this.editor.putBoolean("is_service_initialized", isEnabled);
		this.editor.apply();
	}
    
    public void setServiceState(int serviceState) {
        AppLog.logVerbose("bgcontrol " + TAG, "setServiceState() serviceState = " + serviceState);

        this.editor.putInt("bg_traffic_service_state", serviceState);
        this.editor.apply();
        // The preference keeps the given value, but 6 is written to system settings as 1. For
        // example, setServiceState(6) stores preference 6 and setting 1.
        if (serviceState == 6) {
            serviceState = 1;
        }
        Settings.System.putInt(this.context.getContentResolver(), "bg_traffic_service_state", serviceState);

        Intent intent = new Intent("com.skt.apra.action.SERVICE_STATE_CHANGED");
        // The broadcast carries no extra. Receivers must read the state themselves.
        this.context.sendBroadcast(intent);
        AppLog.logError(null, "setServiceState() serviceState = " + serviceState);
    }

    public void setRegistrationState(int registrationState) {
        this.editor.putInt("registration_state", registrationState);
        this.editor.apply();

        Intent intent = new Intent("com.skt.apra.action.REGISTRATION_STATE_CHANGED");
        // Unlike the service-state broadcast, this one carries the new registration state as an
        // extra.
        intent.putExtra("extra.REGISTRATION_STATE", registrationState);
        this.context.sendBroadcast(intent);
    }

    public void setDataUsageState(int dataUsage) {
        this.editor.putInt("data_usage_state", dataUsage);
        this.editor.apply();
    }

    /**
     * 집결지 서버로부터 전송해서 사용되는 값: 월
     */
    public void setMonth(int month) {
        this.editor.putInt("month", month);
        this.editor.apply();
    }

    public void setAppliedPolicy(int policy) {
        this.editor.putInt("applied_policy", policy);
        this.editor.apply();

        Intent intent = new Intent("com.skt.apra.action.RULE_CHANGED");
        // RULE_CHANGED is broadcast on every call, even if the value did not change.
        this.context.sendBroadcast(intent);
    }

    public void setNetworkConnected(boolean isNetworkConnected) {
        AppLog.logVerbose("bgcontrol " + TAG, "setNetworkConnected() " + isNetworkConnected);

        this.editor.putBoolean("is_network_connected", isNetworkConnected);
        this.editor.apply();

        if (!isNetworkConnected) {
            // Only a disconnect records the time, in milliseconds since the epoch. Connecting
            // again leaves the last disconnect time in place.
            this.setNetworkDisconnectingTime(System.currentTimeMillis());
        }
    }

    public void setNetworkDisconnectingTime(long disconnectingTime) {
        this.editor.putLong("is_network_disconnecting_time", disconnectingTime);
        this.editor.apply();
    }

    public void setMobileNetworkConnected(boolean isConnected) {
        AppLog.logVerbose("bgcontrol " + TAG, "setMobileNetworkConnected() " + isConnected);

        this.editor.putBoolean("is_mobile_network_connected", isConnected);
        this.editor.apply();
    }

    public void setAomToken(String aomToken) {
        AppLog.logVerbose("bgcontrol " + TAG, "setAomToken()");

        this.editor.putString("token", aomToken);
        this.editor.apply();
    }
    
    public void setAomRegistered(boolean isRegistered) {
        AppLog.logVerbose("bgcontrol " + TAG, "setAomRegistered() " + isRegistered);

        this.editor.putBoolean("has_aom_registered", isRegistered);
        this.editor.apply();
    }

    public void setRoaming(boolean isRoaming) {
        // The old value is read before it is overwritten so that the transition can be detected.
        boolean wasRoaming = this.preferences.getBoolean("is_roaming", false);
        this.editor.putBoolean("is_roaming", isRoaming);
        this.editor.apply();

        // This fires only on a change from roaming to not roaming. Even then START_SERVICE is sent
        // only when the service is not initialized. For example, true→false with an uninitialized
        // service starts it, while false→true does nothing.
        if (wasRoaming && wasRoaming != isRoaming) {
            if (!this.isServiceInitialized()) {
                Intent intent = new Intent("com.skt.apra.action.START_SERVICE");
                this.context.startService(intent);
            }
        }
    }

    /**
     * 집결지 서버로부터 전송해서 사용되는 값: 년
     */
    public void setYear(int year) {
        this.editor.putInt("year", year);
        this.editor.apply();
    }

    public void setUserBlocked(boolean isUserBlocked) {
        this.editor.putBoolean("is_user_blocked", isUserBlocked);
        this.editor.apply();
    }
    
    public void setAomInitialized(boolean isAomInitialized) {
        AppLog.logVerbose("bgcontrol " + TAG, "setAomInitialized() " + isAomInitialized);

        this.editor.putBoolean("has_aom_initialized", isAomInitialized);
        this.editor.apply();
    }
    
    /**
     * 집결지 서버로부터 전송한 값을 설정하는 부분.
     */
    public boolean applyPolicy(AomPushMessage aomPushMessage) {
        boolean isServiceStateChangedOnApplyPolicy = true;
        
        // Left pending; a later apply() in this method writes it.
        this.editor.putString("session_id", aomPushMessage.sessionId);

        // Any type other than 1 updates block, plan and usage. Type 1 only stores the
        // congestion-policy fields.
        if (aomPushMessage.type != 1) {
            int serviceStateBeforeChanged = this.getServiceState();
            // A stored state of 6 is never changed by the block value. For example, block 1 while
            // the state is 6 leaves 6.
            if (serviceStateBeforeChanged != 6) {

                // Block 1 sets state 1 and marks the user blocked, and block 2 or 3 sets state 3
                // and clears the mark. Any other block value changes nothing.
                if (aomPushMessage.block == 1) {
                    /**
                     * 사용자 블로킹(서비스 비활성화)
                     */
                    AppLog.logDebug(null, "user block");

                    // setServiceState calls apply() on the shared editor, so the session id put
                    // above is written here too.
                    this.setServiceState(1);
                    this.setUserBlocked(true);

                } else if (aomPushMessage.block == 3 || aomPushMessage.block == 2) {
                    /**
                     * 사용자 블로킹 해제(서비스 활성화)
                     */
                    AppLog.logDebug(null, "user unblock");

                    this.setServiceState(3);
                    this.setUserBlocked(false);
                }
            }
            // The result starts from whether the service state changed. The plan and usage checks
            // below can only turn it true.
            isServiceStateChangedOnApplyPolicy = serviceStateBeforeChanged != this.getServiceState();

            int dataPlanBeforeChanged = this.getDataPlan();
            // A plan value outside 0 to 2 leaves the stored plan as it was.
            if (aomPushMessage.dataPlan == 0) {
                AppLog.logDebug(null, "unlimited data plan user");
                this.editor.putInt("data_plan", 0);

            } else if (aomPushMessage.dataPlan == 1) {
                AppLog.logDebug(null, "limited data plan user");
                this.editor.putInt("data_plan", 1);

            } else if (aomPushMessage.dataPlan == 2) {
                AppLog.logDebug(null, "always limited data plan user");
                this.editor.putInt("data_plan", 2);
            }
            // The pending puts are applied first, so the comparisons read the new values.
            this.editor.apply();
            if (dataPlanBeforeChanged != this.getDataPlan()) {
                isServiceStateChangedOnApplyPolicy = true;
            }

            int dataUsageStateBeforeChanged = this.getDataUsageState();
            // Usage values 2 and 0 both store 0, and 1 stores 1. For example, a stored 1 with
            // message value 2 becomes 0, which counts as a change; a stored 0 with message 0 is no
            // change.
            if (aomPushMessage.dataUsage == 2) {
                AppLog.logDebug(null, "data charged");
                this.editor.putInt("data_usage_state", 0);

            } else if (aomPushMessage.dataUsage == 1) {
                AppLog.logDebug(null, "data limited");
                this.editor.putInt("data_usage_state", 1);

            } else if (aomPushMessage.dataUsage == 0) {
                AppLog.logDebug(null, "data init");
                this.editor.putInt("data_usage_state", 0);
            }
            this.editor.apply();
            if (dataUsageStateBeforeChanged == this.getDataUsageState()) {
                // When usage did not change, the method returns the result built so far. A usage
                // change instead forces true and falls through to the final apply.
                return applyAndReturn(isServiceStateChangedOnApplyPolicy);
            }
            isServiceStateChangedOnApplyPolicy = true;

        } else {
            // Stores the congestion policy id, rule group, timer, cell id and coverage that
            // CellLocationListener later compares against. This branch always reports no change.
            this.editor.putInt("congestion_policy_id", aomPushMessage.policyId);
            this.editor.putInt("congestion_policy_rule_group_id", aomPushMessage.ruleGroupId);
            this.editor.putInt("congestion_policy_duration", aomPushMessage.timer);
            this.editor.putString("congestion_policy_cell_id", aomPushMessage.cellId);
            this.editor.putInt("congestion_policy_cell_coverage", aomPushMessage.coverage);
            isServiceStateChangedOnApplyPolicy = false;
        }

        this.editor.apply();

        return isServiceStateChangedOnApplyPolicy;
    }

    /**
     * Writes any pending editor changes, then returns the given result unchanged.
     */
    private boolean applyAndReturn(boolean result) {
        this.editor.apply();
        return result;
    }
}
