/*
 * Response holder with shop number, response code, message and transaction code, plus a list of
 * BankInfo entries. BankInfo is unqualified and not imported, so it lives in this same package.
 */
package com.tordano.metrol.model;

import java.util.List;

public class QueryBankInfoList {
    public String shopNo;
    public String resp_code;
    public String resp_msg;
    public String tranCode;
    /**
     * Unlike the public fields, this one is private and reachable only through getiBankYLList and
     * setiBankYLList; it is null until set.
     */
    private List<BankInfo> iBankYLList;

    public String getShopNo() {
        return shopNo;
    }

    public void setShopNo(String shopNo) {
        this.shopNo = shopNo;
    }

    public String getResp_code() {
        return resp_code;
    }

    public void setResp_code(String resp_code) {
        this.resp_code = resp_code;
    }

    public String getResp_msg() {
        return resp_msg;
    }

    public void setResp_msg(String resp_msg) {
        this.resp_msg = resp_msg;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public List<BankInfo> getiBankYLList() {
        return iBankYLList;
    }

    public void setiBankYLList(List<BankInfo> iBankYLList) {
        this.iBankYLList = iBankYLList;
    }
}
