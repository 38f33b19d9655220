/*
 * Stores cards grouped by card type in a HashMap from type string to MapCard, and the whole object
 * is Java-serialized by CardManage. addCard and updateCard first hand the raw data to a native
 * create or update call. Only when that call returns 0 do they store the card and make it the
 * default of its type. Queries either read the map (getCardList, getDefaults, queryCard) or ask
 * native code about the secure carrier using CloudCard.device. The static device field is not part
 * of the serialized state.
 */
package com.evmetix.library;

import android.text.TextUtils;

import com.evmetix.library.model.Card;
import com.evmetix.library.model.MapCard;
import com.evmetix.library.model.TransportationCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 卡管理类 (卡片信息管理)，按卡种保存卡片及默认卡
 */
public class CardPackage implements Serializable {

    /**
     * Fixed so that stored packages keep deserializing; a change makes stored data fail to load,
     * and CardManage then starts empty.
     */
    private static final long serialVersionUID = -6760054277511660060L;
    // 新增默认 印花的设备号
    private static byte[] device = null;
    /**
     * 数据包
     */
    private HashMap<String, MapCard> map = new HashMap<String, MapCard>();

    /**
     * 添加卡数据
     * 
     * @param card
     * @throws Exception
     */
    protected void addCard(Card card, byte[] data) throws Exception {
        // A null card, or one with an empty type or code, is rejected before any native call.
        if (card == null || TextUtils.isEmpty(card.getCardType())
                || TextUtils.isEmpty(card.getCardCode())) {
            throw new NullPointerException("Card异常");
        }
        // The native create runs before the map is touched, so a nonzero code leaves the cards and
        // defaults unchanged.
        int ret = create(data);
        if (ret != 0) {
            throw new NullPointerException("生成卡信息失败" + ret);
        }
        MapCard mapCard = map.get(card.getCardType());
        // The first card of a type creates its MapCard under that type key.
        if (mapCard == null) {
            mapCard = new MapCard(card.getCardType());
        }
        mapCard.addCard(card);
        mapCard.setDefault(card);
        // Needed for a newly created MapCard; for an existing one it re-puts the same object.
        map.put(card.getCardType(), mapCard);
    }

    /**
     * 更新已有卡种的卡，并设为默认卡
     * 
     * @param card
     * @throws Exception
     */
    protected void updateCard(Card card, byte[] data) throws Exception {
        if (card == null || TextUtils.isEmpty(card.getCardType())
                || TextUtils.isEmpty(card.getCardCode())) {
            throw new NullPointerException("Card异常");
        }
        // As in addCard, a nonzero native code leaves the stored cards and the default unchanged.
        int ret = update(data);
        if (ret != 0) {
            throw new NullPointerException("生成卡信息失败" + ret);
        }
        MapCard mapCard = map.get(card.getCardType());
        // Requires that addCard has already stored this card type, since nothing here creates a
        // MapCard.
        mapCard.updataCard(card);
        mapCard.setDefault(card);
        map.put(card.getCardType(), mapCard);
    }

    /**
     * 查询所有卡列表
     * 
     * @return
     */
    protected ArrayList<MapCard> getCardList(Card card) {
        ArrayList<MapCard> list = new ArrayList<MapCard>();
        Iterator<Map.Entry<String, MapCard>> iter = map.entrySet().iterator();
        Map.Entry<String, MapCard> entry = null;
        while (iter.hasNext()) {
            entry = iter.next();
            try {
                if (card == null) {// 卡为null，查询所有
                    list.add(entry.getValue());
                } else {
                    // The type must be exactly 4 characters. Otherwise the exception is caught per
                    // entry and printed, so a type like "AB" returns an empty list.
                    if (card.getCardType() == null || card.getCardType().length() != 4) {
                        throw new NullPointerException("card.getCardType() is null");
                    } else {
                        if (card.getCardType().equals(entry.getKey())) {
                            list.add(entry.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * 查询卡
     * 
     * @param card
     * @return
     */
    protected Card queryCard(Card card) {
        // Requires the card's type to be present in the map.
        return map.get(card.getCardType()).getCard(card);
    }

    /**
     * 查询安全载体的卡信息
     * 
     * @param card
     * @return
     */
    protected TransportationCard queryCardDetail(Card card) {
        CardUtils.print("Device:" + CardUtils.toHexString(CloudCard.device));
        TransportationCard t = null;
        // The argument is not used; the data depends only on CloudCard.device, and a null result
        // returns null instead of an empty TransportationCard.
        byte[] data = query(CloudCard.device);
        if (data == null) {
            CardUtils.print("query is null");
            return t;
        }
        CardUtils.print("query:" + CardUtils.toHexString(data));
        t = new TransportationCard();
        t.setData(data);
        return t;
    }

    /**
     * 查询安全载体的状态
     * 
     * @return true存在，false不存在
     */
    protected boolean queryCardState() {
        int state = state(CloudCard.device);
        System.out.println("query card status --" + state);
        // Native code 0 means the card exists; any other code means it does not.
        return state == 0 ? true : false;
    }

    /**
     * 取缺省卡
     * 
     * @return
     */
    protected ArrayList<Card> getDefaults() {
        ArrayList<Card> list = new ArrayList<Card>();
        Iterator<Map.Entry<String, MapCard>> iter = map.entrySet().iterator();
        Map.Entry<String, MapCard> entry = null;
        MapCard mapCard = null;
        while (iter.hasNext()) {
            entry = iter.next();
            try {
                mapCard = entry.getValue();
                // Each entry is guarded separately, so one failing entry is printed and skipped
                // while the rest are still collected.
                list.add(mapCard.getDefault());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Counts card types, not individual cards.
     */
    protected int size() {
        return map.size();
    }

    /**
     * @param data
     *            卡数据
     * @return 0 成功，其他失败
     */
    private native int create(byte[] data);

    // query
    /**
     * @param rand
     *            设备号
     * @return
     */
    private native byte[] query(byte[] rand);

    /**
     * 
     * @return 0 卡片存在 ，其他 卡 不存在。
     */
    private native int state(byte[] rand);

    /**
     * 
     * @param data
     *            下载的数据包，解包。写
     * @return
     */
    private native int update(byte[] data);
}
