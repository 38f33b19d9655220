/*
 * A Serializable bean for one bill entry, holding fourteen String fields that are each read and
 * written through a plain getter and setter. No value is parsed, checked or converted, so amounts,
 * balances and date-times stay as the text they were set with. Every field is null until its
 * setter is called. It is the element type of the list in BillResponseModel.
 */
package com.tordano.metrol.model;

import java.io.Serializable;

public class BillDetail implements Serializable {
    /**
     * A fixed UID of 1 lets serialized copies load across builds. Adding or removing fields keeps
     * that UID, and unknown or missing fields are skipped or left null.
     */
    private static final long serialVersionUID = 1L;
    private String CARD_ID;
    /**
     * The amount stays a String; callers must parse it themselves and handle null or non-numeric
     * text.
     */
    private String TRANS_AMOUNT;
    private String TRADE_DATETIME;
    private String CREDIT_LIMIT;
    private String TRADE_NO;
    private String DEVICE_ID;
    private String TRADE_TYPE;
    private String DEVICE_TYPE;
    private String RN;
    /**
     * BALANCE and BALANCE_PRE are separate strings, and nothing here keeps them consistent with
     * TRANS_AMOUNT.
     */
    private String BALANCE;
    private String BALANCE_PRE;
    private String STATE;
    private String TRANSFER_MSG;
    /**
     * This is the one camel-case field; all the others use upper snake case.
     */
    private String rechargeFlag;

    public String getRechargeFlag() {
        return rechargeFlag;
    }

    public void setRechargeFlag(String rechargeFlag) {
        this.rechargeFlag = rechargeFlag;
    }

    public String getTRANSFER_MSG() {
        return TRANSFER_MSG;
    }

    public void setTRANSFER_MSG(String tRANSFER_MSG) {
        this.TRANSFER_MSG = tRANSFER_MSG;
    }

    public String getSTATE() {
        return STATE;
    }

    public void setSTATE(String sTATE) {
        this.STATE = sTATE;
    }

    public String getBALANCE() {
        return BALANCE;
    }

    /**
     * The parameter shadows the field, so the this. qualifier is required; without it the field
     * would stay null.
     */
    public void setBALANCE(String BALANCE) {
        this.BALANCE = BALANCE;
    }
    public String getCARD_ID() {
        return CARD_ID;
    }

    public void setCARD_ID(String CARD_ID) {
        this.CARD_ID = CARD_ID;
    }

    public String getTRANS_AMOUNT() {
        return TRANS_AMOUNT;
    }

    public void setTRANS_AMOUNT(String TRANS_AMOUNT) {
        this.TRANS_AMOUNT = TRANS_AMOUNT;
    }

    public String getTRADE_DATETIME() {
        return TRADE_DATETIME;
    }

    public void setTRADE_DATETIME(String TRADE_DATETIME) {
        this.TRADE_DATETIME = TRADE_DATETIME;
    }

    public String getTRADE_NO() {
        return TRADE_NO;
    }

    public void setTRADE_NO(String TRADE_NO) {
        this.TRADE_NO = TRADE_NO;
    }

    public String getCREDIT_LIMIT() {
        return CREDIT_LIMIT;
    }

    public void setCREDIT_LIMIT(String CREDIT_LIMIT) {
        this.CREDIT_LIMIT = CREDIT_LIMIT;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    public void setDEVICE_ID(String DEVICE_ID) {
        this.DEVICE_ID = DEVICE_ID;
    }

    public String getTRADE_TYPE() {
        return TRADE_TYPE;
    }

    public void setTRADE_TYPE(String TRADE_TYPE) {
        this.TRADE_TYPE = TRADE_TYPE;
    }

    public String getDEVICE_TYPE() {
        return DEVICE_TYPE;
    }

    public void setDEVICE_TYPE(String DEVICE_TYPE) {
        this.DEVICE_TYPE = DEVICE_TYPE;
    }

    public String getRN() {
        return RN;
    }

    public void setRN(String RN) {
        this.RN = RN;
    }

    public String getBALANCE_PRE() {
        return BALANCE_PRE;
    }

    public void setBALANCE_PRE(String BALANCE_PRE) {
        this.BALANCE_PRE = BALANCE_PRE;
    }

}
