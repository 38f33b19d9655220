/*
 * Answers NFC card-emulation commands by handing each APDU to the cloud-card runtime and reacting
 * to the outcome. On a successful transaction it vibrates, deducts the amount from the cached
 * balance and broadcasts the new balance and last-transaction text on "com.metropay.update". It
 * also brings SplashActivity forward if another app is on top and asks the cloud card for a fresh
 * balance. For a nonzero amount it tells JDService to begin fast polling. On failure it broadcasts
 * an error status and runs at most one cloud update at a time, guarded by isUpdating. Creating the
 * service also makes sure JDService is running.
 */
package com.tordano.metrol.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Vibrator;

import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.PaymentCallback;
import com.evmetix.library.model.Card;
import com.evmetix.library.model.TransactionInfo;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.Utils.DateUtil;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.activity.SplashActivity;

import java.text.ParseException;
import java.util.List;

public class HceService extends HostApduService {

    /**
     * The runtime is fetched while the service object is constructed, so GlobalAppliction.instance
     * and its cloud card must already exist before the system binds this service.
     */
    com.evmetix.library.Runtime rt = GlobalAppliction.instance.getCloudCard().getRuntime();
    /**
     * True while the failure-path cloud update is in flight. The update's finish, error and
     * success callbacks all reset it to false, so a burst of failed APDUs starts only one update.
     */
    boolean isUpdating;

    @Override
    public void onCreate() {
        super.onCreate();
        // When JDService is not running, the splash screen is shown and JDService is started from
        // a background thread.
        if (!Utils.isServiceRunning(this, JDService.class.getName())){
            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            startService();
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // The byte array returned by the runtime becomes the response APDU. The callback below
        // only handles side effects of the transaction result.
        return rt.process(commandApdu, new PaymentCallback() {
            @Override
            public void onSuccess(TransactionInfo transactionInfo) {
                String transTime = "";
                try {
                    // getDatetime is parsed as epoch milliseconds. If it is not a number or
                    // formatting fails, transTime stays empty and the rest still runs.
                    transTime = DateUtil.longToDate(Long.valueOf(transactionInfo.getDatetime()), "yyyy-MM-dd HH:mm:ss");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String amount = transactionInfo.getAmount();
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // This is a provisional balance from cached values: for example, cached "20.00"
                // minus amount "2.00" gives 18.0. The cloud update further down replaces it with
                // the card's real balance. Both strings must parse as floats.
                Float cardbalance = Float.valueOf(GlobalAppliction.instance.getCardBalance()) - Float.valueOf(amount);
                GlobalAppliction.instance.setCardBalance(String.valueOf(cardbalance));
                // Keeps the card-info text up to its first "¥". That text must contain "¥";
                // otherwise indexOf returns -1 and substring throws.
                String cardInfo = GlobalAppliction.instance.getCardInfo().substring(0, GlobalAppliction.instance.getCardInfo().indexOf("¥"));
                Intent lasttrans = new Intent("com.metropay.update");
                lasttrans.putExtra("status",3);
                // Status 3 carries the prefix followed by the provisional balance rounded to two
                // decimals, for example "…¥18.00".
                lasttrans.putExtra("balance", String.format("%s¥%.2f",cardInfo,cardbalance));
                String lastResult = String.format("最近交易：%s  %s元",transTime,amount);
                lasttrans.putExtra("lasttrans", lastResult);
                // Built here but sent only at the end, and only for a nonzero amount. Actiontype 4
                // makes JDService restart its polling cycle at 8-second intervals.
                Intent update_interval_intent = new Intent("com.synenor.service");
                update_interval_intent.putExtra("actiontype",4);
                update_interval_intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(lasttrans);
                GlobalAppliction.instance.setLastTrans(lastResult);
                // If another app's activity is on top, the splash screen is opened over it.
                if (isApplicationBroughtToBackground(getApplicationContext())){
                    Intent mainIntent = new Intent("com.metropay.main");
                    mainIntent.setClass(HceService.this, SplashActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }

                Utils.print("启动 splash---");
                    Utils.print("processCommandApdu---success");
                    GlobalAppliction.instance.getCloudCard().update(new CardCallback() {
                        @Override
                        public void onSuccess(Card card) {
                            // Status 1 carries "logicId ¥ balance" read from the card returned by
                            // the cloud, and the cached balance is overwritten with the same
                            // value.
                            String balance = String.format("%s ¥ %s",GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getLogicId(), GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getBalance());
                            GlobalAppliction.instance.setCardBalance(GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getBalance());
                            Utils.print("balance--" + balance);
                            Intent intent = new Intent("com.metropay.update");
                            intent.putExtra("status",1);
                            intent.putExtra("balance",balance);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onError(CloudError error, String message) {
                            // A failed balance refresh reopens the splash screen.
                            Intent intent = new Intent();
                            intent.setClass( HceService.this, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            Utils.print("update failed---");
                        }

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onProcess(float progress, String message) {

                        }
                    });
                // A zero-amount transaction leaves JDService's polling alone.
                if (Float.valueOf(amount) != 0f){
                    sendBroadcast(update_interval_intent);
                }
            }

            @Override
            public void onError(CloudError error, final String message) {
                // Skipped when an update started by an earlier failure is still running.
                if (!isUpdating) {
                    isUpdating = true;
                    Utils.print("processCommandApdu---failed" + message);
                    Intent intent = new Intent("com.metropay.update");
                    // Status 7 with an empty balance tells the UI the transaction failed.
                    intent.putExtra("status", 7);
                    intent.putExtra("balance", "");
                    sendBroadcast(intent);
                    Utils.print("update---");
                    GlobalAppliction.instance.getCloudCard().update(new CardCallback() {
                        @Override
                        public void onFinished() {
                            isUpdating = false;
                        }

                        @Override
                        public void onError(CloudError error, String message) {
                            isUpdating = false;
                        }

                        @Override
                        public void onSuccess(Card card) {
                            isUpdating = false;
                        }

                        @Override
                        public void onProcess(float progress, String message) {

                        }
                    });
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onDeactivated(int reason) {
        // Passes the deactivation reason to the runtime so it can close its session.
        rt.onDeactivated(reason);
    }


    /**
     * Starts JDService from a new thread. The catch only covers creating and starting that thread.
     */
    private void startService() {

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent service = new Intent(HceService.this, JDService.class);
                    startService(service);

                }
            }).start();
        } catch (Exception e) {

        }
    }

    /**
     * Returns true only when the top activity of the most recent task belongs to another package.
     * An empty task list counts as being in the foreground.
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
