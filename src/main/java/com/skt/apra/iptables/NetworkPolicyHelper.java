/*
 * Reaches the system network policy service through reflection and sets a per-uid network policy
 * on it. The single instance looks up the "netpolicy" binder and wraps it with the stub's
 * asInterface once, on the first getInstance call. If any reflective step fails, the error is
 * printed and policyService stays null, so every later setPolicy returns without doing anything.
 * getInstance is not synchronized, so concurrent first calls can each build an instance.
 */
package com.skt.apra.iptables;

import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkPolicyHelper {

    private final static Class<?>[] singleIntSignature = {
        int.class,
    };
    private final static Class<?>[] intPairSignature = {
        int.class, int.class,
    };
    private final static Class<?>[] appIdSignature = singleIntSignature;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NetworkPolicyHelper instance = null;
    private Class<?> policyServiceClass = null;
    private Object policyService = null;

    private NetworkPolicyHelper() {
        try {
            IBinder binderNetworkPolicy = ServiceManager.getService("netpolicy");
            policyServiceClass = Class.forName("android.net.INetworkPolicyManager$Stub");
            Method method = policyServiceClass.getMethod("asInterface", IBinder.class);
            // asInterface is static, so the first argument to invoke is ignored.
            policyService = method.invoke(policyServiceClass, binderNetworkPolicy);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static NetworkPolicyHelper getInstance() {
        if (instance == null) {
            instance = new NetworkPolicyHelper();
        }
        return instance;
    }

    public void setPolicy(int uid, int policy) {
        // The service was not reached in the constructor; there is nothing to set the policy on.
        if (policyService == null) {
            return;
        }
        try {
            Method setPolicyMethod = null;
            // The ints autobox to Integer; on API 16 slot 0 is replaced by the converted app id.
            Object[] object = {uid, policy};
            // On Jelly Bean (API 16) the call is setAppPolicy with the uid converted through
            // UserId.getAppId; at every other level it is setUidPolicy with the raw uid.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                setPolicyMethod = policyServiceClass.getMethod("setAppPolicy", intPairSignature);
                Class<?> userIdClass = Class.forName("android.os.UserId");
                Method getAppIdMethod = userIdClass.getMethod("getAppId", appIdSignature);
                object[0] = getAppIdMethod.invoke(userIdClass, object[0]);
            } else {
                setPolicyMethod = policyServiceClass.getMethod("setUidPolicy", intPairSignature);
            }
            // A failure inside the service arrives as InvocationTargetException and is only
            // printed, so the caller cannot tell whether the policy was applied.
            setPolicyMethod.invoke(policyService, object);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
