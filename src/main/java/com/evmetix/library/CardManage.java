/*
 * Keeps a CardPackage in memory and persists it as a single entry in the default
 * SharedPreferences. The constructor loads the stored package, or starts an empty one when nothing
 * usable is stored. addCard and updataCard first change the package, then run gen() on the calling
 * thread, and finally write the whole package back. gen() draws an 8-byte random value and passes
 * it with CloudCard.device to a native routine, then writes the result to a private app file;
 * startSingleWork runs the same step on a background thread. The query methods delegate to the
 * package and to its native secure-carrier calls.
 */
package com.evmetix.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evmetix.library.model.Card;
import com.evmetix.library.model.MapCard;
import com.evmetix.library.model.TransportationCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * 管理类-----管理所有卡、卡信息的增删改查
 * 
 */
// CHECKSTYLE IGNORE maintainabilityCheck FOR NEXT 50 LINES
class CardManage implements Serializable {
    
    private static final long serialVersionUID = 95639415864628858L;
    /**
     * Static, so every CardManage instance in the process serialises its preference reads and
     * writes on this one monitor.
     */
    private static Object LOCK = new Object();
    /**
     * Preference key that holds the URL-encoded serialized CardPackage.
     */
    private static String CARDMANAGE = "CARDMANAGE";
    /**
     * Holds the thread started by startSingleWork; gen() sets it back to null when it finishes.
     */
    private Thread work = null;
    private CardPackage mCardPackage;
    private Context context;
    /**
     * Name of the file in the app's private files directory that gen() replaces on each successful
     * run.
     */
    String FILE_NAME = "asttfhgr65e31";

    public CardManage(Context context) {
        this.context = context;
        // getManage returns null when the key is absent or its contents cannot be deserialized, so
        // a damaged entry silently leads to an empty package.
        mCardPackage = getManage(context);
        if (mCardPackage == null) {
            mCardPackage = new CardPackage();
        }
    }

    /**
     * 添加卡
     * 
     * @param card
     * @throws Exception
     */
    protected boolean addCard(Card card, byte[] data) throws Exception {
        try {
            // 添加数据 会初始化
            mCardPackage.addCard(card, data);
            // 数据持久化 更新数据
            gen();
            // Runs only after the package accepted the card, so a rejected card is never
            // persisted; gen() catches its own exceptions and cannot stop this write.
            setManage(context, mCardPackage);
            return true;
        } catch (Exception e) {
            // Rethrows unchanged, so the caller sees the package's validation or native error, or
            // an IOException from persisting.
            throw e;
        }
    }

    /**
     * 更新卡
     * 
     * @param card
     * @throws Exception
     */
    protected boolean updataCard(Card card, byte[] data) throws Exception {
        try {
            // 修改数据
            mCardPackage.updateCard(card, data);
            // 数据持久化 更新数据
            gen();
            setManage(context, mCardPackage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 获取各卡种的默认卡
     * 
     * @param card
     * @return
     */
    protected ArrayList<Card> getDefaultList(Card card) {
        // The argument is ignored; the list has one entry per stored card type.
        return mCardPackage.getDefaults();
    }

    /**
     * 查询安全载体的状态
     * 
     * @return true:安全载体存在，false:安全载体不存在
     */
    protected boolean getTransportationCardState() {
        // True only when the native state check returns 0.
        return mCardPackage != null ? mCardPackage.queryCardState() : false;
    }

    /**
     * 获去安全载体的卡片
     * 
     * @return 安全载体的卡片，没有对应的默认卡或查询失败时为 null
     */
    protected TransportationCard getTransportationCard(Card card) {
        if (card == null) {
            return null;
        }
        if (mCardPackage == null) {
            return null;
        }
        TransportationCard transportationCard = null;
        ArrayList<Card> defaults = mCardPackage.getDefaults();
        if (defaults == null) {
            return transportationCard;
        }
        for (int i = 0; i < defaults.size(); i++) {
            Card defaultCard = defaults.get(i);
            // A match only decides whether to query. The detail is read by device, not from the
            // matched card, so the result is null unless some default card has the same type as
            // the argument.
            if (defaultCard.getCardType().equals(card.getCardType())) {
                transportationCard = mCardPackage.queryCardDetail(card);
            }
        }
        return transportationCard;
    }

    /**
     * 查询所有卡(当卡种传空，查所有卡)
     * 
     * @param card
     * @return
     */
    protected ArrayList<Card> getCardList(Card card) {
        // A null card collects every type. A card whose type is not exactly 4 characters yields an
        // empty list, because CardPackage catches its own exception.
        ArrayList<MapCard> mapCards = mCardPackage.getCardList(card);
        ArrayList<Card> cardList = new ArrayList<>();
        int mapCardsSize = mapCards.size();
        for (int i = 0; i < mapCardsSize; i++) {
            // Cards from each MapCard are appended in HashMap iteration order, so the order of
            // types in the result is not fixed.
            ArrayList<Card> subCard = mapCards.get(i).getCardList(null);
            int subSize = subCard.size();
            for (int sub = 0; sub < subSize; sub++) {
                cardList.add(subCard.get(sub));
            }
        }
        return cardList;
    }

    /**
     * 数据持久化 UTF-8解决中文乱码问题
     * 
     * @param c
     * @param cardPackage
     * @throws IOException
     */
    private void setManage(Context c, CardPackage cardPackage) throws IOException {
        synchronized (LOCK) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
            // commit() writes synchronously under the lock, and its boolean result is not checked.
            preferences.edit().putString(CARDMANAGE, serialize(cardPackage)).commit();
        }
    }

    /**
     * 获取卡片数据
     * 
     * @param c
     * @return
     */
    private CardPackage getManage(Context c) {
        synchronized (LOCK) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
            String info = preferences.getString(CARDMANAGE, "");
            CardPackage pack = null;
            try {
                // Both checked exceptions are swallowed, including InvalidClassException when the
                // stored class version differs, and pack stays null.
                pack = (CardPackage) deSerialization(info);
            } catch (ClassNotFoundException e) {
            } catch (IOException e) {
            }
            return pack;
        }
    }

    /**
     * 序列化对象
     * 
     * @param obj
     * @return
     * @throws IOException
     */
    private String serialize(Object obj) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(obj);
        // ISO-8859-1 maps each byte 0–255 to exactly one char, so the bytes survive the string
        // round trip. URL encoding then stores them as ASCII; for example byte 0xAC becomes char
        // U+00AC, then "%C2%AC".
        String serStr = byteArrayOutputStream.toString("ISO-8859-1");
        serStr = URLEncoder.encode(serStr, "UTF-8");
        objectOutputStream.close();
        byteArrayOutputStream.close();
        return serStr;
    }

    /**
     * 反序列化对象
     * 
     * @param str
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unused")
    private Object deSerialization(String str) throws IOException, ClassNotFoundException {
        // An empty string means nothing is stored yet, which getManage reads as the "" default.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String redStr = URLDecoder.decode(str, "UTF-8");
        // Reverses serialize: URL-decode first, then map each char back to its ISO-8859-1 byte.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        Object obj = objectInputStream.readObject();
        objectInputStream.close();
        byteArrayInputStream.close();
        return obj;
    }

    // 大端序转换为 8 字节
    private byte[] long2Bytes(long num) {
        byte[] byteNum = new byte[8];
        for (int ix = 0; ix < 8; ++ix) {
            // The shift drops by 8 per byte: 56 for ix=0 and 0 for ix=7, so the most significant
            // byte comes first; for example 0x0102 gives 00 00 00 00 00 00 01 02.
            int offset = 64 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /**
     * 在后台线程中重新计算并写入密钥参数，已有任务时先中断
     */
    protected void startSingleWork() {
        try {
            // interrupt only sets the old thread's flag, and the reference is dropped whether or
            // not that thread has finished.
            if (work != null) {
                try {
                    if (work.isAlive()) {
                        work.interrupt();
                    }
                } catch (Exception e) {
                } finally {
                    work = null;
                }
            }
            if (work == null) {
                // Always true after the block above, so every call creates and starts a fresh
                // thread.
                work = new Thread(new workRunnable());
            }
            // Any exception from creating or starting the thread is swallowed.
            work.start();
        } catch (Exception e) {
        }
    }

    /**
     * Runs gen() on the thread created by startSingleWork.
     */
    class workRunnable implements Runnable {
        @Override
        public void run() {
            gen();
        }
    }

    private void gen() {
        try {
            CardUtils.print("startWork__startSingleWork_start");
            // Masking with Long.MAX_VALUE clears the sign bit, so the first of the 8 big-endian
            // bytes is at most 0x7F.
            byte[] random = long2Bytes(new SecureRandom().nextLong() & Long.MAX_VALUE);
            CardUtils.print("随机数值：" + CardUtils.toHexString(random));
            // A null result skips the file step, so the previously written file stays in place.
            byte[] result = calProcessKeyParams(random, CloudCard.device);
            if (result != null) {
                FileOutputStream fout = null;
                try {
                    // The old file is deleted first; openFileOutput with MODE_PRIVATE then
                    // recreates it, visible only to this app.
                    File file = new File(context.getFilesDir(), FILE_NAME);
                    if (file.exists()) {
                        file.delete();
                    }
                    fout = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                } catch (Exception e) {
                    CardUtils.print("startWork___FileOutputStream_Exception" + e.toString());
                }
                try {
                    fout.write(result);
                    CardUtils.print("startWork___计算结束");
                    fout.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            CardUtils.print("Exception>> " + e.toString());
        } finally {
            // Runs on every path, including the synchronous calls from addCard and updataCard, so
            // work is null after any gen() returns.
            work = null;
        }
    }

    /**
     * Takes the 8 random bytes and the device bytes, and returns the bytes that gen() stores, or
     * null.
     */
    private native byte[] calProcessKeyParams(byte[] rand, byte[] device);

    /***
     * 
     * @return 0,有历史条数,<br>
     *         1~N历史数据,
     */
    protected native int getHistoryCount();

    /**
     * 
     * @return 历史数据
     */
    protected native byte[] getHistory();

    /**
     * write
     * 
     * @param data
     * 
     * @return 0, write success ;
     */
    protected native int update(byte[] data);

    /**
     * 只有在安全载体损坏时，或需要回收时，畟掉方法
     * 
     */
    protected native void delete();

}
