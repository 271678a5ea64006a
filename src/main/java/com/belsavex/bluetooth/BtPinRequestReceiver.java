/*
 * Handles system Bluetooth broadcasts for the app: ACL connect, disconnect, disconnect-request and
 * bond-state events are only logged, while pairing requests may be answered. A single receiver is
 * registered on the application context by create(), and ChangeState switches whether pairing
 * requests are acted on. PIN requests are answered with a PIN from native code via onPinRequest.
 * Consent and passkey-confirmation requests are accepted automatically, but only for the address
 * BtRCTransport puts in m_strBondingAddress while it bonds. Each acceptance runs after a
 * one-second delay on a single background thread.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BtPinRequestReceiver extends BroadcastReceiver {

    /**
     * The one registered receiver, shared by every caller; ChangeState writes through it, so
     * create() must already have run.
     */
    private static BtPinRequestReceiver instance;
    /**
     * Gates only the pairing-request branch; ACL and bond-state broadcasts are logged whether or
     * not it is set.
     */
    private boolean m_bIsEnabled = false;
    /**
     * Matched against the pairing-variant extra alongside the two BluetoothDevice variant
     * constants.
     */
    static final int PAIRING_VARIANT_CONSENT = 3;
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    public static final String EXTRA_PAIRING_KEY = "android.bluetooth.device.extra.PAIRING_KEY";
    public static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON";

    static final int DELAY_FOR_CONSENT_CONFIRMATION = 1000;

    /**
     * A single worker thread, so delayed confirmations run one at a time, in the order they were
     * scheduled.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    // the device BtRCTransport is bonding with: consent and passkey confirmation are given to it alone
    static volatile String m_strBondingAddress = null;

    /**
     * The filter is rebuilt on every call, but registration happens only the first time; later
     * calls leave the existing instance and its filter unchanged.
     */
    public static void create(Context context) {
        Logger.str("BtPinRequestReceiver::create");
        IntentFilter intentFilter = new IntentFilter(ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (instance == null) {
            instance = new BtPinRequestReceiver();
            context.getApplicationContext().registerReceiver(instance, intentFilter);
        }
    }

    public static void ChangeState(boolean bEnable) {
        Logger.str("BtPinRequestReceiver::" + (bEnable ? "Enable()" : "Disable()"));
        instance.m_bIsEnabled = bEnable;
    }

    /**
     * Native code supplies the PIN for the named device; returning null declines, and the request
     * is then left unanswered here.
     */
    static native String onPinRequest(String strName, String strAddress);

    @SuppressWarnings("deprecation")
    public void onReceive(Context context, final Intent intent) {

        String strAction = intent.getAction();
        if (strAction == null) {
            Logger.str("BtPinRequestReceiver::onReceive(), action = NULL");
            return;
        }

        Logger.str("BtPinRequestReceiver::onReceive(), action = " + strAction);
        // The four ACL and bond actions below each log the device and its bond state, then return
        // without touching pairing.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(strAction)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            ParcelUuid uuids[] = device.getUuids();
            Logger.str("ACTION_ACL_CONNECTED " + device.getName() + ", state: " + Utils.bondStateToString(device.getBondState()));
            if (uuids != null) {
                for (ParcelUuid u : uuids) {
                    Logger.str("UUID found: " + u.toString());
                }
            }
            else {
                Logger.str("UUIDs are null");
            }
            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(strAction)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.str("ACTION_ACL_DISCONNECTED " + device.getName() + ", state: " + Utils.bondStateToString(device.getBondState()));
            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(strAction)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.str("ACTION_ACL_DISCONNECT_REQUESTED " + device.getName() + ", state: " + Utils.bondStateToString(device.getBondState()));
            return;
        }
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(strAction)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.str("ACTION_BOND_STATE_CHANGED " + device.getName() + ", state: " + Utils.bondStateToString(device.getBondState()));
            return;
        }

        // Any other action except a pairing request is logged by name and ignored.
        if (!ACTION_PAIRING_REQUEST.equals(strAction)) {
            Logger.str(strAction);
            return;
        }

        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // If the extra is absent the value is -1, which is logged as "Unknown pairing variant -1"
        // and matches none of the branches below.
        final int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
        String strPairingVariant = "Unknown pairing variant " + pairingVariant;
        if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN)
            strPairingVariant = "PAIRING_VARIANT_PIN";
        else if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
            strPairingVariant = "PAIRING_VARIANT_PASSKEY_CONFIRMATION";
        else if (pairingVariant == PAIRING_VARIANT_CONSENT)
            strPairingVariant = "PAIRING_VARIANT_CONSENT";
        Logger.str("BtPinRequestReceiver::pairing request: " + strPairingVariant);

        // The variant is logged before the null check, so a request with no device still appears
        // in the log.
        if (device == null)
            return;
        Logger.str("name = \"" + device.getName() + "\" address = \"" + device.getAddress() + "\"");
        if (!m_bIsEnabled) {
            Logger.str("BtPinRequestReceiver::Not enabled");
            return;
        }

        // This branch does not return, but the confirmation branch below cannot also run because
        // it needs a different variant.
        if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
            try {
                String pin = onPinRequest(device.getName(), device.getAddress());
                if (pin == null)
                    return;
                Logger.str("pin received");

                // setPin(byte[]) is looked up and called via reflection
                Method setPin = device.getClass().getMethod("setPin", byte[].class);
                Logger.str("BtPinRequestReceiver: after setPin getMethod");
                // The PIN is sent as its UTF-8 bytes, so "1234" becomes four bytes; the Boolean
                // returned by setPin is only logged.
                Boolean result = (Boolean) setPin.invoke(device, (Object) pin.getBytes("UTF-8"));
                Logger.str("BtPinRequestReceiver: after setPin invoke, result = " + result);
            } catch (UnsupportedEncodingException e) {
                Logger.err("BtPinRequestReceiver: UnsupportedEncodingException", e);
            } catch (NoSuchMethodException e) {
                Logger.err("BtPinRequestReceiver: NoSuchMethodException", e);
            } catch (InvocationTargetException e) {
                // The wrapped cause carries the real error from setPin, so its message is logged
                // when present.
                if (e.getCause() != null)
                    Logger.err("BtPinRequestReceiver: InvocationTargetException" + e.getCause().getMessage());
                else
                    Logger.err("BtPinRequestReceiver: InvocationTargetException" + e);
            } catch (IllegalAccessException e) {
                Logger.err("BtPinRequestReceiver: IllegalAccessException", e);
            }
        }

        // Confirmation is given only while BtRCTransport is bonding and only to that exact
        // address; requests from any other device get no answer from this receiver.
        if (((pairingVariant == PAIRING_VARIANT_CONSENT) ||
                (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)) &&
                device.getAddress().equals(m_strBondingAddress)) {

            // The confirmation is deferred by DELAY_FOR_CONSENT_CONFIRMATION milliseconds instead
            // of being sent inside onReceive; device is final so that the Runnable can use it.
            executor.schedule(new Runnable() {
                                  public void run() {
                                      try {
                                          // setPairingConfirmation is looked up and called via
                                          // reflection, the same way as setPin; any failure is
                                          // logged and the request is left as it is.
                                          Method setPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                                          Logger.str("BtPinRequestReceiver: after setPairingConfirmation getMethod");
                                          setPairingConfirmation.invoke(device, true);
                                          Logger.str("BtPinRequestReceiver: after setPairingConfirmation invoke");
                                      } catch (NoSuchMethodException nsme) {
                                          Logger.str("[E]BtPinRequestReceiver: NoSuchMethodException "+ nsme.getMessage());
                                          nsme.printStackTrace();
                                      } catch (InvocationTargetException ite) {
                                          if (ite.getCause() != null) {
                                              Logger.str("[E]BtPinRequestReceiver: InvocationTargetException "+ ite.getCause().getMessage());
                                              ite.getCause().printStackTrace();
                                          }
                                          else {
                                              Logger.str("[E]BtPinRequestReceiver: InvocationTargetException "+ ite.getMessage());
                                              ite.printStackTrace();
                                          }
                                      } catch (IllegalAccessException iae) {
                                          Logger.str("[E]BtPinRequestReceiver: IllegalAccessException "+ iae.getMessage());
                                          iae.printStackTrace();
                                      }
                                  }
                              },
                    DELAY_FOR_CONSENT_CONFIRMATION, TimeUnit.MILLISECONDS);
        }
    }
}
