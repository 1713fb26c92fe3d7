/*
 * Applies per-app network restrictions two ways: background blocking through NetworkPolicyHelper's
 * uid policy (1 rejects, 0 clears), and foreground or IP-based blocking through TbaseClient rule
 * calls. The *AllUids methods walk every installed package, skip this app's own package and uids
 * outside the application range, and record the outcome in UserState so a repeated call does
 * nothing until the opposite call runs. appendPolicy and removePolicy route a UidRule by its
 * processState; appendIpRule and deleteIpRule expand an IpRule into an input and output pair via
 * buildRules. A SecurityException from TbaseClient is printed and not rethrown.
 */
package com.skt.apra.iptables;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

import com.skt.apra.IpRule;
import com.skt.apra.UidRule;
import com.skt.apra.UserState;
import com.skt.apra.log.AppLog;
import com.skt.tbase.IptableRule;
import com.skt.tbase.TbaseClient;

public class Iptables {
 
    // Name of the iptables binary.
    public static final String sPaths[] = {

        "iptables",
    };
    
    public Iptables() {
    }
    
    /**
     * Turns the TbaseClient firewall off; a SecurityException is printed and the call returns
     * normally, as in resetRules.
     */
    public static void flushRules() {
        try {
            TbaseClient.disableFirewall();
        } catch (SecurityException excep) {
            excep.printStackTrace();
        }
    }
    
    public static void rejectUid(int uid) {
        AppLog.logDebug(null, "reject uid = " + uid);
        // Policy 1 is the value unrejectUid replaces with 0; the uid is passed on unchanged and
        // NetworkPolicyHelper decides whether to convert it.
        NetworkPolicyHelper.getInstance().setPolicy(uid, 1);
    }

    public static void rejectBackgroundAllUids(Context context) {
        AppLog.logVerbose("bgcontrol Iptables", "rejectBackgroundAllUidRule()");
        long start = System.currentTimeMillis();
        UserState userState = new UserState(context);
        // The stored flag makes this a no-op on a second call until unrejectBackgroundAllUids
        // clears it, even if packages were installed in between.
        if (false == userState.isBackgroundRejected()) {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> packages = manager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                // The app's own package is never rejected, so it keeps its network access.
                if (packageInfo.packageName.equals("com.skt.apra"))
                    continue;
                
                // Only regular application uids are affected.
                int uid = packageInfo.applicationInfo.uid;
                // System uids below FIRST_APPLICATION_UID, such as 1000, are left alone; packages
                // sharing one application uid cause the same call to repeat.
                if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                    rejectUid(uid);
                }
            }
            // Set after the loop whether or not the individual setPolicy calls took effect.
            userState.setBackgroundRejected(true);
        }
        long time = System.currentTimeMillis() - start;
        // Milliseconds divided by 1000 in integer arithmetic, so 1999 ms logs as 1.
        AppLog.logVerbose("bgcontrol Iptables", "rejectBackgroundAllUidRule() time = " + time / 1000);
    }

    public static void appendPolicy(UidRule uidRule) {
        // processState 0 selects the background rules, action 1 rejects.
        if (uidRule.processState == 0) {
            if (uidRule.action == 1) {
                Iptables.rejectUid(uidRule.uid);
            } else {
                Iptables.unrejectUid(uidRule.uid);
            }
        } else if (uidRule.action == 1) {
            Iptables.rejectForegroundUid(uidRule.interfaceName, uidRule.uid);
        } else {
            Iptables.unrejectForegroundUid(uidRule.interfaceName, uidRule.uid);
        }
    }

    public static void appendIpRule(IpRule ipRule) {
        AppLog.logVerbose(null, "append ipRule = " + ipRule.toString());
        IptableRule[] iptableRules = buildRules(ipRule);
        for (int i = 0; i < iptableRules.length; i++) {
            try {
                // Results 0 and -1 are not logged; any other value is logged with the rule's
                // direction.
                int ret = TbaseClient.addRule(iptableRules[i]);
                if (ret != 0 && ret != -1) {
                    String errLog = "appendIpRule() result = " + ret + ", IP : " + ipRule.ipAddress;
                    // Index 0 is the input rule and index 1 the output rule, as buildRules orders
                    // them.
                    errLog += ((i == 0) ? " input" : " output");
                    AppLog.logError("bgcontrol Iptables", errLog);
                }
            } catch (SecurityException excep) {
                excep.printStackTrace();
            }
        }
    }
    
    public static void rejectForegroundUid(String networkInterface, int uid) {
        AppLog.logVerbose("bgcontrol Iptables", "rejectForegroundUidRule() networkInterface = " + networkInterface + ", uid = " + uid);
        try {
            // "all" adds one entry with no interface; any other value, null included, adds two
            // entries, with the value first as the first interface argument and then as the
            // second.
            if ("all".equals(networkInterface)) {
                TbaseClient.addRuleEntry(uid, null, null, 1);
            } else {
                TbaseClient.addRuleEntry(uid, networkInterface, null, 1);
                TbaseClient.addRuleEntry(uid, null, networkInterface, 1);
            }
        } catch (SecurityException excep) {
            excep.printStackTrace();
        }
    }

    public static void resetRules() {
        try {
            TbaseClient.enableFirewall();
        } catch (SecurityException excep) {
            excep.printStackTrace();
        }
    }

    public static void unrejectUid(int uid) {
        AppLog.logDebug(null, "unreject uid = " + uid);
        NetworkPolicyHelper.getInstance().setPolicy(uid, 0);
    }

    public static void unrejectBackgroundAllUids(Context context) {
        AppLog.logVerbose("bgcontrol Iptables", "unrejectBackgroundAllUidRule()");
        long start = System.currentTimeMillis();
        UserState userState = new UserState(context);
        // Runs only while the background flag is set, so it undoes exactly what
        // rejectBackgroundAllUids recorded.
        if (true == userState.isBackgroundRejected()) {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> packages = manager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equals("com.skt.apra"))
                    continue;
                
                int uid = packageInfo.applicationInfo.uid;
                if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                    unrejectUid(uid);
                }
            }
            userState.setBackgroundRejected(false);
        }
        long time = System.currentTimeMillis() - start;
        AppLog.logVerbose("bgcontrol Iptables", "unrejectBackgroundAllUidRule() time = " + time / 1000);
    }
    
    public static void removePolicy(UidRule uidRule) {
        // Unlike appendPolicy, the action is ignored: removal always clears, with uid policy 0 for
        // background or by removing the foreground entries.
        if (uidRule.processState == 0) {
            unrejectUid(uidRule.uid);
        } else {
            unrejectForegroundUid(uidRule.interfaceName, uidRule.uid);
        }
    }
    
    public static void deleteIpRule(IpRule ipRule) {
        AppLog.logVerbose(null, "delete ipRule = " + ipRule.toString());
        IptableRule[] iptableRules = buildRules(ipRule);
        for (int i = 0; i < iptableRules.length; i++) {
            try {
                int ret = TbaseClient.deleteRule(iptableRules[i]);
                // Same result handling as appendIpRule: 0 and -1 are not logged.
                if (ret != 0 && ret != -1) {
                    String errLog = "deleteIpRule() result = " + ret + ", IP : " + ipRule.ipAddress;
                    errLog += ((i == 0) ? " input" : " output");
                    AppLog.logError("bgcontrol Iptables", errLog);
                }
            } catch (SecurityException excep) {
                excep.printStackTrace();
            }
        }
    }

    public static void unrejectForegroundUid(String networkInterface, int uid) {
        AppLog.logVerbose("bgcontrol Iptables", "unrejectForegroundUidRule() networkInterface = " + networkInterface + ", uid = " + uid);
        try {
            // Mirrors the argument pattern of rejectForegroundUid so the removed entries match the
            // added ones.
            if ("all".equals(networkInterface)) {
                TbaseClient.removeRuleEntry(uid, null, null, 1);
            } else {
                TbaseClient.removeRuleEntry(uid, networkInterface, null, 1);
                TbaseClient.removeRuleEntry(uid, null, networkInterface, 1);
            }
        } catch (SecurityException excep) {
            excep.printStackTrace();
        }
    }

    public static void rejectForegroundAllUids(Context context) {
        AppLog.logVerbose("bgcontrol Iptables", "rejectForegroundAllUidRule()");
        long start = System.currentTimeMillis();
        UserState userState = new UserState(context);
        if (false == userState.isForegroundRejected()) {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> packages = manager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equals("com.skt.apra"))
                    continue;
                
                int uid = packageInfo.applicationInfo.uid;
                if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                    // Always uses "rmnet+", so each uid gets the two-entry form;
                    // unrejectForegroundAllUids passes the same name to remove those entries.
                    rejectForegroundUid("rmnet+", uid);
                }
            }
            userState.setForegroundRejected(true);
        }
        long time = System.currentTimeMillis() - start;
        AppLog.logVerbose("bgcontrol Iptables", "rejectForegroundAllUidRule() time = " + time / 1000);
    }

    // Builds the input rule (index 0) and the output rule (index 1) for an IP rule.
    public static IptableRule[] buildRules(IpRule ipRule) {
        // Each IpRule field goes to a different setter on the input rule than on the output rule:
        // address to setTable or setChain, mask to setFlags or setPosition, interface to setSource
        // or setDestination, port to setInInterface or setOutInterface; protocol is shared.
        IptableRule iptableRules[] = new IptableRule[2];
        for (int i = 0; i < iptableRules.length; i++) {
            IptableRule iptableRule = new IptableRule();
            if (ipRule.ipAddress != null) {
                if (i == 0) {
                    iptableRule.setTable(ipRule.ipAddress);
                } else {
                    iptableRule.setChain(ipRule.ipAddress);
                }
            }
            if (ipRule.mask != null) {
                if (i == 0) {
                    // The mask must be a decimal integer string such as "24"; anything else throws
                    // NumberFormatException out of this method and out of appendIpRule or
                    // deleteIpRule, which catch only SecurityException.
                    iptableRule.setFlags(Integer.parseInt(ipRule.mask));
                } else {
                    iptableRule.setPosition(Integer.parseInt(ipRule.mask));
                }
            }
            // networkInterface and chain are dereferenced without null checks, so both must be
            // non-null; "all" leaves the interface unset.
            if (!ipRule.networkInterface.equals("all")) {
                if (i == 0) {
                    iptableRule.setSource(ipRule.networkInterface);
                } else {
                    iptableRule.setDestination(ipRule.networkInterface);
                }
            }
            if (ipRule.protocol != null) {
                iptableRule.setProtocol(ipRule.protocol);
            }
            if (ipRule.port != null) {
                if (i == 0) {
                    iptableRule.setInInterface(ipRule.port);
                } else {
                    iptableRule.setOutInterface(ipRule.port);
                }
                // A port with no protocol gets TCP, so port "80" alone yields TCP on both rules.
                if (ipRule.protocol == null) {
                    iptableRule.setProtocol("TCP");
                }
            }
            // The three chain names map to actions 0, 2 and 1; any other chain leaves the action
            // at IptableRule's default.
            if (ipRule.chain.equals("apra_accept")) {
                iptableRule.setAction(0);
            } else if (ipRule.chain.equals("apra_drop_background")) {
                iptableRule.setAction(2);
            } else if (ipRule.chain.equals("apra_drop_foreground")) {
                iptableRule.setAction(1);
            }
            iptableRules[i] = iptableRule;
        }
        return iptableRules;
    }

    public static void unrejectForegroundAllUids(Context context) {
        AppLog.logVerbose("bgcontrol Iptables", "unrejectForegroundAllUidRule()");
        long start = System.currentTimeMillis();
        UserState userState = new UserState(context);
        // Runs only while the foreground flag is set, so it pairs with rejectForegroundAllUids.
        if (true == userState.isForegroundRejected()) {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> packages = manager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equals("com.skt.apra"))
                    continue;
                
                int uid = packageInfo.applicationInfo.uid;
                if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                    unrejectForegroundUid("rmnet+", uid);
                }
            }
            userState.setForegroundRejected(false);
        }
        long time = System.currentTimeMillis() - start;
        AppLog.logVerbose("bgcontrol Iptables", "unrejectForegroundAllUidRule() time = " + time / 1000);
    }
}
