/*
 * Base screen that other activities extend: it keeps a static list of open screens, wraps one
 * shared-preferences file for login, token, customer id, pay way and a per-customer JSON card
 * list, and offers dialogs, a loading indicator, toasts and animated navigation. onCreate must run
 * before any preference accessor, because it creates sp and editor. The card list is a JSON array
 * stored under the value returned by getCustomerId(), so setCustomerId decides which list the card
 * methods read and write. On each resume the screen checks NFC presence, enablement and HCE
 * support, then may ask the system to make HceService the default payment service.
 */
package com.tordano.metrol.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synenor.metrolpay.R;
import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.model.Card;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.ModifyUserReq;
import com.tordano.metrol.Utils.PermissionHelper;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.config.CardType;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;
import com.tordano.metrol.service.HceService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
    /**
     * Created lazily by showLoading and reused for the life of this screen, so settings such as
     * cancelable carry over between calls.
     */
    Dialog loadingDialog;
    /**
     * Holds whichever confirm dialog was built last; each show method replaces it, and
     * dimissDialog and onPause cancel only this latest one.
     */
    Dialog doubleDialog;
    /**
     * Refreshed by chkNFC on every resume.
     */
    NfcAdapter nfcAdapter;
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    protected final String TABLENAME = "Account";
    /**
     * Static, so one list is shared by every subclass; a screen stays referenced here from
     * onCreate until its own onDestroy removes it.
     */
    public static List<Activity> activityStack = new ArrayList<Activity>();
    // Set once the user has been asked to make the app the default payment service, so that a
    // declined prompt is not opened again on each resume.
    private static boolean defaultAsked = false;
    protected final String USER_INFO_PRE = "user_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every created screen is recorded until it is destroyed, so that removeActivity and
        // removeAllActivity can finish all open ones.
        activityStack.add(this);
        if (sp == null) {
            // All screens share one preference file, USER_INFO_PRE, and each setter commits
            // synchronously.
            sp = getSharedPreferences(USER_INFO_PRE, Context.MODE_PRIVATE);
        }
        // One editor is kept and reused by every setter below; each setter puts one key and
        // commits it before returning.
        editor = sp.edit();
    }

    public void setCloudCards(String cards) {
        // Stored as the raw string passed in; getCloudCards returns null until this has been
        // called once.
        editor.putString("cloudcards", cards);
        editor.commit();
    }

    public String getCloudCards() {
        return sp.getString("cloudcards", null);
    }

    /**
     * 申请云卡，成功后按卡位置记入卡列表（0→类型3，1→类型2，2→类型1）
     *
     * @param cardtype 云卡列表中的位置
     */
    public void getCloudCard(final int cardtype) {
        Utils.print("cardtype---" + cardtype);
        CloudCard cloud = GlobalAppliction.instance.getCloudCard();
        if (cloud == null) {
            showToast("cloud is null");
        } else {
            // The catalogue comes from the application object, not from preferences; each element
            // must have "card_code" and "card_type", or JSONException ends the method before
            // anything is applied.
            String cardlist = GlobalAppliction.instance.getCards();
            if (cardlist == null) {
                showToast("cardlist is null");
            } else {
                ArrayList<Card> cards = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(cardlist);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Card card = new Card();
                        card.setCardCode(jsonObject.getString("card_code"));
                        card.setCardType(jsonObject.getString("card_type"));
                        cards.add(card);
                    }
                    // cardtype indexes the parsed catalogue, so a value outside 0..size-1 throws
                    // IndexOutOfBoundsException, which the generic catch logs without applying any
                    // card.
                    cloud.applyCard(
                            cards.get(cardtype),
                            new CardCallback() {
                                @Override
                                public void onSuccess(Card card) {
                                    GlobalAppliction.instance.setCard(card);
                                    // Builds the text "<logicId> ¥ <balance>" from the
                                    // transportation card just applied, for example "1234 ¥
                                    // 10.00", and broadcasts it with status 0 to receivers of
                                    // "com.metropay.update".
                                    String balance = String.format("%s ¥ %s",
                                            GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getLogicId(),
                                            GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getBalance());
                                    Intent intent = new Intent("com.metropay.update");
                                    intent.putExtra("status", 0);
                                    intent.putExtra("balance", balance);
                                    sendBroadcast(intent);
                                    // Maps the catalogue position to a card type and records the
                                    // card id as its number through addCard(int, String);
                                    // positions other than 0, 1 and 2 still broadcast but record
                                    // nothing.
                                    switch (cardtype) {
                                        case 0:
                                            addCard(CardType.GUANGZDT, card.getId());
                                            break;
                                        case 1:
                                            addCard(CardType.JIANGXITONG, card.getId());
                                            break;
                                        case 2:
                                            addCard(CardType.WUHANTONG, card.getId());
                                            break;
                                    }
                                }

                                @Override
                                public void onProcess(float progress, String message) {

                                }

                                @Override
                                public void onError(CloudError error, String message) {
                                    // Failures are only logged; the user gets no toast and
                                    // receivers get no broadcast.
                                    Utils.print("s---" + message);
                                    Utils.print("cloudError--" + error.name());
                                }

                                @Override
                                public void onFinished() {
                                }
                            }
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns true as soon as any stored entry has "cardtype" equal to CardType.GUANGZDT; a
     * missing or empty list gives false. An entry without "cardtype" throws JSONException, which
     * ends the scan with false.
     */
    public boolean hasGZ() {
        boolean has = false;
        String apply_cards = getCards();
        Utils.print("cards ---" + apply_cards);
        if (!TextUtils.isEmpty(apply_cards)) {
            try {
                JSONArray jsonArray = new JSONArray(apply_cards);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (CardType.GUANGZDT == jsonObject.getInt("cardtype")) {
                        has = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    /**
     * 将银联卡添加进列表
     */
    public void initBankCardList() {
        // Rebuilds the bound bank list from scratch on each call and replaces the one on userInfo,
        // so an empty or missing card list leaves userInfo with an empty list.
        String apply_cards = getCards();
        ArrayList<BankInfo> banklist = new ArrayList<>();
        Utils.print("cards ---" + apply_cards);
        if (TextUtils.isEmpty(apply_cards)) {
            GlobalAppliction.instance.userInfo.setBindcardnos(banklist);
        } else {
            try {
                JSONArray jsonArray = new JSONArray(apply_cards);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each BANKCARD entry becomes a BankInfo with fixed name and type labels and
                    // its stored "cardno"; if parsing fails midway, the entries read before the
                    // failure are still set.
                    if (jsonObject.getInt("cardtype") == CardType.BANKCARD) {
                        BankInfo bankInfo = new BankInfo();
                        bankInfo.setBankName("银联卡");
                        bankInfo.setBankNo(jsonObject.getString("cardno"));
                        bankInfo.setBankType("储蓄卡");
                        banklist.add(bankInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Utils.print("banklist---" + banklist.size());
            GlobalAppliction.instance.userInfo.setBindcardnos(banklist);
        }

    }

    /**
     * @return 获取类型为3的卡的卡号
     */
    public String getGZCardNo() {
        // Returns the "cardno" of the first GUANGZDT entry, or "" when the list is missing, empty,
        // unreadable or has no such entry.
        String cardNo = "";
        String apply_cards = getCards();
        if (!TextUtils.isEmpty(apply_cards)) {
            try {
                JSONArray jsonArray = new JSONArray(apply_cards);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (CardType.GUANGZDT == jsonObject.getInt("cardtype")) {
                        cardNo = jsonObject.getString("cardno");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cardNo;
    }

    /**
     * 是否有类型为2的卡
     */
    public boolean hasJX() {
        // Same scan as hasGZ, but for CardType.JIANGXITONG.
        boolean has = false;
        String apply_cards = getCards();
        if (!TextUtils.isEmpty(apply_cards)) {
            try {
                JSONArray jsonArray = new JSONArray(apply_cards);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (CardType.JIANGXITONG == jsonObject.getInt("cardtype")) {
                        has = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    /**
     * @return 卡列表数量减一
     */
    public int getCloudCardNum() {
        // Returns the array length minus one: three stored entries give 2, a stored "[]" gives -1,
        // and a missing or empty string gives 0.
        int num = 0;
        String apply_cards = getCards();
        if (!TextUtils.isEmpty(apply_cards)) {
            try {
                JSONArray jsonArray = new JSONArray(apply_cards);
                num = jsonArray.length() - 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    /**
     * Same scan as hasGZ, but for CardType.WUHANTONG.
     */
    public boolean hasWH() {
        boolean has = false;
        String apply_cards = getCards();
        if (!TextUtils.isEmpty(apply_cards)) {
            try {
                JSONArray jsonArray = new JSONArray(apply_cards);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (CardType.WUHANTONG == jsonObject.getInt("cardtype")) {
                        has = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes to the front, so a user who comes back from the NFC
        // settings page is checked again.
        chkNFC();
    }

    private void chkPermission() {
        PermissionHelper mPermissionHelper = new PermissionHelper(this);

        mPermissionHelper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            @Override
            public void onAfterApplyAllPermission() {
                // All requested permissions were granted by the user, continue with the app logic.
                GlobalAppliction.instance.initCloud();
            }
        });

        // Below Android M neither branch runs, so initCloud is not reached from here on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check that all of requested permissions have been granted or not.
            if (mPermissionHelper.isAllRequestedPermissionGranted()) {
                Utils.print("All of requested permissions has been granted, so run app logic directly.");
                GlobalAppliction.instance.initCloud();
            } else {
                Utils.print("Some of requested permissions hasn't been granted, so apply permissions first.");
                mPermissionHelper.applyPermissions();
            }
        }

    }

    /**
     * 长度超过15位时按4位分组，只保留前16位，如1234567890123456变换成1234 5678 9012 3456
     *
     * @param str
     * @return
     */
    public String filerSplit(String str) {
        // null and "" both give ""; strings of 15 characters or fewer come back unchanged.
        if ("".equals(str) || str == null) {
            return "";
        }
        if (str.length() > 15) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(str.substring(0, 4)).append(" ").append(str.substring(4, 8)).append(" ").append(str.substring(8, 12)).append(" ").append(str.substring(12, 16));
            str = buffer.toString();
        }
        return str;
    }

    public boolean isBindBankCard() {
        // True only when userInfo's bound-card list is non-null and has at least one element.
        return GlobalAppliction.instance.userInfo.getBindcards() != null && GlobalAppliction.instance.userInfo.getBindcards().size() > 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide-right animation on the way back, the reverse of the slide-left used by
        // starttargetActivity.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * The View-only signature matches an android:onClick handler in a layout.
     */
    public void goBack(View v) {
        onBackPressed();
    }

    public void setLoginStatus(boolean status) {
        editor.putBoolean("login_status", status);
        editor.commit();
    }

    public void setUserId(String userID) {
        editor.putString("userId", userID);
        editor.commit();
    }

    public void setToken(String token) {
        editor.putString("token", token);
        editor.commit();
    }

    public String getToken() {
        return sp.getString("token", "");
    }

    public String getUserId_2() {
        // Reads the key written by setUserId, which is separate from the "CustomerId" key behind
        // getCustomerId.
        return sp.getString("userId", "");
    }

    public boolean isLogined() {
        return sp.getBoolean("login_status", false);
    }

    public void setCurrentId(int currentId) {
        editor.putInt("currentId", currentId);
        editor.commit();
    }

    public int getCurrentId() {
        // -1 means setCurrentId has never been called.
        return sp.getInt("currentId", -1);
    }

    public void setBalance(String amount) {
        editor.putString("balance", amount);
        editor.commit();
    }

    public void setCardInfo(String cardNo) {
        editor.putString("cardinfo", cardNo);
        editor.commit();
    }

    public String getCardInfo() {
        return sp.getString("cardinfo", "");
    }

    public String getBalance() {
        return sp.getString("balance", "");
    }

    /*更新手势密码*/
    public void updateGesturePasswd(String value) {
        // Stored as given under "gesture_pwd"; no reader of this key appears in this class.
        editor.putString("gesture_pwd", value);
        editor.commit();
    }

    /**
     * 添加卡到应用卡列表，viewId已存在时不添加
     *
     * @param viewId
     * @param bgId
     * @param isBankCard
     * @param bankNo
     */
    public void addCard(int viewId, int bgId, boolean isBankCard, String bankNo) {
        try {
            JSONArray jsonArray;
            String store_cards = getCards();
            if (!TextUtils.isEmpty(store_cards)) {
                jsonArray = new JSONArray(store_cards);
                //如果已经存在，不允许添加
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each stored entry must have "viewId"; entries written by addCard(int,
                    // String) have none, so getInt throws, the catch logs it, and nothing is
                    // added.
                    if (viewId == jsonArray.getJSONObject(i).getInt("viewId")) {
                        return;
                    }
                }
                JSONObject obj = new JSONObject();
                obj.put("viewId", viewId);
                obj.put("bgId", bgId);
                // index is 1-based and equals the entry's position after the append: with two
                // stored entries the new one gets index 3.
                obj.put("index", jsonArray.length() + 1);
                obj.put("isBankCard", isBankCard);
                obj.put("bankno", bankNo);
                jsonArray.put(obj);
                // This toast appears only when appending to an existing list, not when the first
                // card starts a new list.
                showToast("添加成功");
            } else {
                jsonArray = new JSONArray();

                JSONObject obj = new JSONObject();
                obj.put("viewId", viewId);
                obj.put("bgId", bgId);
                obj.put("index", 1);
                obj.put("isBankCard", isBankCard);
                obj.put("bankno", bankNo);
                jsonArray.put(obj);
            }
            Utils.print("apply_cards－－－" + jsonArray.toString());
            // Written under the customer id held by userInfo, while getCards reads under the
            // "CustomerId" preference, so the entry is seen only when the two ids match.
            editor.putString(GlobalAppliction.instance.userInfo.getCustomerId(), jsonArray.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 按卡类型添加卡到应用卡列表
     *
     * @param cardtype 卡类型，0为银联卡
     */
    public void addCard(int cardtype, String bankno) {
        // When isGZMetrol is set, JIANGXITONG and WUHANTONG cards are ignored and the stored list
        // is not touched.
        if (GlobalAppliction.instance.isGZMetrol && (cardtype == CardType.JIANGXITONG || cardtype == CardType.WUHANTONG)) {
            return;
        }


        try {
            JSONArray jsonArray;
            String store_cards = getCards();
            if (TextUtils.isEmpty(store_cards)) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(store_cards);
                //如果已经存在，不允许添加
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Non-bank types keep at most one entry each: a repeated type overwrites the
                    // stored number in place and saves. Bank cards may repeat with different
                    // numbers, so with "111" stored, adding "222" appends a second bank entry,
                    // while adding "111" again returns without change.
                    if (cardtype == jsonObject.getInt("cardtype")) {
                        if (cardtype != CardType.BANKCARD) {
                            //替换已有同类型卡的卡号
                            jsonArray.getJSONObject(i).put("cardno", bankno);
                            // This replace path writes under userInfo's customer id, while the
                            // append path below writes under getCustomerId().
                            editor.putString(GlobalAppliction.instance.userInfo.getCustomerId(), jsonArray.toString());
                            editor.commit();
                            return;
                        }
                        //银联卡已存在时不重复添加
                        else if (bankno.equals((jsonObject.get("cardno")))) {
                            return;
                        }
                    }
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("cardtype", cardtype);
            obj.put("cardno", bankno);
            jsonArray.put(obj);
            Utils.print("添加成功");
            // A new entry holds only "cardtype" and "cardno", unlike the viewId-based entries of
            // the four-argument addCard.
            editor.putString(getCustomerId(), jsonArray.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 清除卡列表
     */
    public void clearCards() {
        // Stores "" rather than removing the key; every reader here treats "" as no cards through
        // TextUtils.isEmpty.
        editor.putString(getCustomerId(), "");
        editor.commit();
    }

    /**
     * 获取已绑定卡列表
     */
    public String getCards() {
        // The preference key is the customer id string itself; null means no list has ever been
        // saved for that id.
        String cards = sp.getString(getCustomerId(), null);
        Utils.print("cards--" + cards);
        return cards;
    }

    /**
     * @param position 设置卡点击位置
     */
    public void setCurrentPosition(int position) {
        // Kept per customer as "position_<customerId>", with -1 returned by getCurrentPosition
        // when unset.
        editor.putInt("position_" + GlobalAppliction.instance.userInfo.getCustomerId(), position);
        editor.commit();
    }

    public int getCurrentPosition() {
        return sp.getInt("position_" + GlobalAppliction.instance.userInfo.getCustomerId(), -1);
    }

    /**
     * @return 获取默认支付方式
     */
    public String getPayWay() {
        // The stored value is either one of the three fixed labels or a bank card number saved by
        // setPayWay.
        String pay_way = sp.getString("payway_" + getCustomerId(), "云账户");
        Utils.print("get payway---" + pay_way);
        if (!pay_way.equals("云账户") && !pay_way.equals("支付宝") && !pay_way.equals("微信")) {
            if (GlobalAppliction.instance.userInfo.getBindcards() != null) {
                for (BankInfo bankInfo : GlobalAppliction.instance.userInfo.getBindcards()) {
                    Utils.print("bankno---" + bankInfo.getBankNo());

                    // A stored number that matches a bound card is shown masked:
                    // "1234567890123456" becomes "银联卡 (**** 3456)".
                    if (bankInfo.getBankNo().equals(pay_way)) {
                        return String.format("%s (**** %s)", "银联卡", pay_way.substring(pay_way.length() - 4, pay_way.length()));
                    }
                }
            }
            // A number with no matching bound card, or no bound-card list at all, falls back to
            // the cloud-account label; the fallback is not written back.
            pay_way = "云账户";
        }
        return pay_way;
    }

    /**
     * 设置支付方式
     */
    public void setPayWay(String bankno) {
        Utils.print("set pay way--" + bankno);
        // Stored as given; getPayWay does the mapping to a display label when it is read.
        editor.putString("payway_" + getCustomerId(), bankno);
        editor.commit();
    }

    /**
     * @return 获取用户ID
     */
    public String getCustomerId() {
        // "" until setCustomerId has been called; the card list, pay way, position and avatar keys
        // are all derived from this value.
        return sp.getString("CustomerId", "");
    }

    public void setUserImg(String bitmapStr) {
        // The avatar string is kept per customer as "<customerId>_img".
        editor.putString(getCustomerId() + "_img", bitmapStr);
        editor.commit();
    }

    public String getUserImg() {
        return sp.getString(getCustomerId() + "_img", "");
    }

    public void setCustomerId(String customerId) {
        editor.putString("CustomerId", customerId);
        editor.commit();
    }

    /**
     * @return 卡号按4位分组显示
     */
    public String subCardHide(String cardNo) {
        // Unlike filerSplit, every character after the twelfth stays in the last group:
        // "1234567890123456789" becomes "1234 5678 9012 3456789". null and strings of 15
        // characters or fewer are returned unchanged.
        if (cardNo != null && cardNo.length() > 15) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(cardNo.substring(0, 4)).append(" ").append(cardNo.substring(4, 8)).append(" ").append(cardNo.substring(8, 12)).append(" ").append(cardNo.substring(12, cardNo.length()));
            cardNo = buffer.toString();
        }
        return cardNo;
    }

    protected void starttargetActivity(Class targetActivity, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, targetActivity);
        // The bundle is optional; with null the target starts with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        // Slide-left animation going forward, paired with the slide-right used on back.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 移除缓存activity（SplashActivity除外）
     */
    public void removeActivity() {
        try {
            // finish only asks each screen to close; each one leaves activityStack later in its
            // own onDestroy, not inside this loop. SplashActivity instances are kept, which goHome
            // relies on.
            for (Activity activity : activityStack) {
                if (activity != null) {
                    if (!(activity instanceof SplashActivity)) {
                        activity.finish();
                    }
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    public void removeAllActivity() {
        try {
            // Same as removeActivity, but SplashActivity instances are finished too.
            for (Activity activity : activityStack) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
    }


    /**
     * 显示加载数据的会话框
     */
    public void showLoading(boolean cancelable) {
        // Shows first, so that the dialog exists, and then applies the flag; since the dialog is
        // reused, the flag also holds for later plain showLoading calls.
        showLoading();
        loadingDialog.setCancelable(cancelable);
    }

    public void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this, R.style.loadingdialog);
                loadingDialog.setContentView(R.layout.loading_layout);
            }

            Window mWindow = loadingDialog.getWindow();
            mWindow.setGravity(Gravity.CENTER_VERTICAL);
            mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // A finishing screen is skipped because its window can no longer show a dialog; show
            // runs through runOnUiThread so callers on other threads can use it.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show();
                    }
                });
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    /**
     * 结束显示加载数据的会话框
     */
    public void stopLoading() {
        // Requires showLoading to have been called on this screen first, because loadingDialog is
        // created there.
        loadingDialog.dismiss();
    }


    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 确定或取消对话框
     */
    public void showDoubleDialog(String title, String content, String nagtive, String positive, OnClickListener nagativeListener, OnClickListener positiveListener) {
        // Builds a new dialog on each call, replacing the previous doubleDialog reference.
        doubleDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        doubleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        doubleDialog.setContentView(R.layout.double_dialog);

        Button nagativeBtn = (Button) doubleDialog.findViewById(R.id.btn_cancel);
        Button posiiveBtn = (Button) doubleDialog.findViewById(R.id.btn_confirm);
        // An empty negative label keeps whatever text the layout gives the cancel button.
        if (!TextUtils.isEmpty(nagtive)) {
            nagativeBtn.setText(nagtive);
        }
        if (!TextUtils.isEmpty(positive)) {
            posiiveBtn.setText(positive);
        }
        posiiveBtn.setText(positive);

        nagativeBtn.setOnClickListener(nagativeListener);
        posiiveBtn.setOnClickListener(positiveListener);

        TextView tv_dialog_title = (TextView) doubleDialog.findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText(title);

        TextView tv_dialog_content = (TextView) doubleDialog.findViewById(R.id.tv_dialog_content);
        tv_dialog_content.setText(content);

        doubleDialog.show();
    }

    /**
     * 激活确定对话框，需勾选协议后才能继续
     *
     * @param title
     * @param content
     * @param card    卡类型（1、2、3）
     */
    public void showActiveDialog(String title, String content, final int card) {
        // Asks the user to tick the agreement box before continuing; tapping the content text
        // opens CreditLicenceActivity with the title "metro".
        doubleDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        doubleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        doubleDialog.setContentView(R.layout.active_dialog);

        TextView tv_dialog_content = (TextView) doubleDialog.findViewById(R.id.tv_dialog_content);
        tv_dialog_content.setText(content);
        tv_dialog_content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "metro");
                starttargetActivity(CreditLicenceActivity.class, bundle);
            }
        });

        TextView tv_dialog_title = (TextView) doubleDialog.findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText(title);

        final CheckBox cb = (CheckBox) doubleDialog.findViewById(R.id.cb_xieyi);
        Button posiiveBtn = (Button) doubleDialog.findViewById(R.id.btn_confirm);

        posiiveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb.isChecked()) {
                    Bundle bundle = new Bundle();
                    // Cards 1, 2 and 3 open VoucherOrderActivity with amounts "25", "20" and "14",
                    // and card 3 also sets isVoucher. Any other value closes the dialog without
                    // opening a screen.
                    switch (card) {
                        case 1:
                            bundle.putInt("cardtype", card);
                            bundle.putString("amount", "25");
                            starttargetActivity(VoucherOrderActivity.class, bundle);
                            break;
                        case 2:
                            bundle.putInt("cardtype", card);
                            bundle.putString("amount", "20");
                            starttargetActivity(VoucherOrderActivity.class, bundle);
                            break;
                        case 3:
                            bundle.putInt("cardtype", card);
                            bundle.putString("amount", "14");
                            bundle.putBoolean("isVoucher", true);
                            starttargetActivity(VoucherOrderActivity.class, bundle);
                            break;
                    }
                    doubleDialog.cancel();
                } else {
                    showToast("请先勾选协议");
                }
            }
        });

        ImageView iv = (ImageView) doubleDialog.findViewById(R.id.iv_close);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleDialog.cancel();
            }
        });
        doubleDialog.show();
    }

    /**
     * 消失对话框
     */
    public void dimissDialog() {
        // Requires one of the show methods to have run first, because doubleDialog is null until
        // then.
        doubleDialog.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the confirm dialog when the screen loses the foreground, for example the NFC
        // prompt once the settings page opens.
        if (doubleDialog != null && doubleDialog.isShowing()) {
            doubleDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this screen from the shared list that removeActivity and removeAllActivity walk
        // through.
        activityStack.remove(this);
    }

    /*============================ 倒计时的处理 =============================*/

    /**
     * 倒计时，显示在按钮或文本上，结束后恢复可点击
     */
    public static class TimeCount extends CountDownTimer {
        /**
         * The factories set exactly one of textView or button, and the callbacks below update
         * whichever one is set; the private constructor makes the factories the only way to create
         * one.
         */
        private TextView textView;
        private Button button;

        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        static public TimeCount TimeCountConstruct(long millisInFuture, long countDownInterval, Button button) {
            TimeCount timeCount = new TimeCount(millisInFuture, countDownInterval);
            timeCount.button = button;
            return timeCount;
        }

        static public TimeCount TimeCountConstruct(long millisInFuture, long countDownInterval, TextView textView) {
            TimeCount timeCount = new TimeCount(millisInFuture, countDownInterval);
            timeCount.textView = textView;
            return timeCount;
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            if (button == null) {
                textView.setText("重新获取");
                textView.setClickable(true);
            } else {
                button.setText("重新获取");
                button.setClickable(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            if (button == null) {
                textView.setClickable(false);
                // Whole seconds, truncated: 59500 ms left shows "59秒后获取". The view stays
                // unclickable until onFinish.
                textView.setText(millisUntilFinished / 1000 + "秒后获取");
            } else {
                button.setClickable(false);
                button.setText(millisUntilFinished / 1000 + "秒后获取");
            }
        }

    }

    public void goHome(View v) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 ms vibration, then every screen except SplashActivity is finished and a new
        // SplashActivity is started.
        vibrator.vibrate(50);
        removeActivity();
        starttargetActivity(SplashActivity.class, null);
    }

    private void chkNFC() {
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(BaseActivity.this);
            // No adapter means the device has no NFC, so this screen closes. A disabled adapter
            // leads to the settings prompt, and missing HCE support also closes the screen.
            if (nfcAdapter == null) {
                Toast.makeText(BaseActivity.this, "未发现NFC设备!设备不支持NFC功能！", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (!nfcAdapter.isEnabled()) {
                Toast.makeText(BaseActivity.this, "未开启NFC设备!请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show();
                setNFC();
            } else {
                boolean isNFCHCE = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
                if (!isNFCHCE) {
                    Toast.makeText(BaseActivity.this, "该设备不支持HCE模式", Toast.LENGTH_LONG).show();
                    finish();

                    return;
                } else {
                    checkIsDefaultApp();
                }
            }
        } catch (Exception e) {
            // Any failure during the checks only shows a toast; the screen stays open.
            Toast.makeText(BaseActivity.this, "检查NFC设备出现异常！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 判断是否是默认的NFC支付应用，不是则请求设为默认
     */
    public void checkIsDefaultApp() {
        try {
            // Only reached from chkNFC once NFC is on and HCE is supported.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(BaseActivity.this);
            CardEmulation cardEmulationManager = CardEmulation.getInstance(adapter);
            ComponentName serviceName = new ComponentName(getApplicationContext(), HceService.class.getCanonicalName());
            // If HceService is not the default payment service, the system is asked once to let
            // the user make it the default.
            if (!defaultAsked && !cardEmulationManager.isDefaultServiceForCategory(serviceName, CardEmulation.CATEGORY_PAYMENT)) {
                // Set before the request starts, so the request is not repeated for the rest of
                // the process, even if the user declines or starting it throws.
                defaultAsked = true;
                Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT);
                intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
                intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, serviceName);
                startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
        }
    }

    public void setNFC() {
        try {
            // "退出应用" finishes only this screen, not the whole list of screens; "设置" opens the
            // system NFC or wireless settings.
            showDoubleDialog("NFC设置提示", "NFC设备未开启,是否进行设置?", "退出应用", "设置", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dimissDialog();
                    finish();
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent;
                    // On SDK levels above 10 the standard NFC settings action is used; older
                    // levels open the Settings app's wireless screen by explicit component.
                    if (Build.VERSION.SDK_INT > 10) {
                        mIntent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                    } else {
                        mIntent = new Intent();
                        ComponentName comp = new ComponentName(
                                "com.android.settings",
                                "com.android.settings.WirelessSettings");
                        mIntent.setComponent(comp);
                        mIntent.setAction("android.intent.action.VIEW");
                    }
                    dimissDialog();
                    startActivity(mIntent);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 设置默认支付方式
     */
    protected void savePayWay(final String bankNo) {
        // Sends a modify-user request that carries the chosen bank number as tranAccount and the
        // current customer id.
        ModifyUserReq req = new ModifyUserReq();
        req.actionType = "05";
        req.tranWay = "1001";
        req.tranAccount = bankNo;
        req.customerId = getCustomerId();
        req.tranCode = ApiCode.USER_MODIFY;
        NetRequestUtils.callNetRequestPost(req.getJsonParams(), new NetRequestLisener() {
            @Override
            public void success(String result) {
                showToast("设置成功");
                // The pay way is saved locally only after the server reports success, so the
                // stored choice changes only when the request succeeds; on error the server's
                // message is shown and nothing local changes.
                setPayWay(bankNo);
            }

            @Override
            public void error(String message) {
                //保存失败
                showToast(message);
            }
        });
    }
}
