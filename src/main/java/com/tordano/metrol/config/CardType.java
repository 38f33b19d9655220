/*
 * Six int constants, numbered 0 through 5, identify card kinds; being static final primitives,
 * they can serve as switch labels.
 */
package com.tordano.metrol.config;

public class CardType {
    public final static int BANKCARD =0;//银行卡
    public final static int WUHANTONG =1;//武汉通
    public final static int JIANGXITONG =2;//江西通
    public final static int GUANGZDT =3;//广州地铁通
    public final static int ZHONGYINTONG =4;//中盈通
    public final static int JIADUBAO =5;// 家读宝
}
