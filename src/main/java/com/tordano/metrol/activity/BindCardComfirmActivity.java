/*
 * Collects the account holder's name, ID number, phone number and card number for binding a card,
 * then validates them and hands a serialized add-card request to CheckCodeActivity instead of
 * sending it from here. When the screen is created it hides some layout rows, attaches a
 * formatting watcher to the card-number field and requests the bank list from the server. The
 * first returned bank is preselected into tv_cardType, and choosebank lets the user pick another
 * entry from the same list. next, choosebank and gowebview are public handlers that each take the
 * clicked View.
 */
package com.tordano.metrol.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.RequestModel.AddCardRequest;
import com.tordano.metrol.RequestModel.QueryRequest;
import com.tordano.metrol.Utils.ParamUtil;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.config.SMSType;
import com.tordano.metrol.model.BankCardType;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;
import com.wintone.bankcard.camera.BankCardEditTextWatcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindCardComfirmActivity extends BaseActivity{

    EditText et_certNum;//身份证号
    EditText et_name;//姓名
    /**
     * Not an input field: next fills this from et_bankno with the spaces removed.
     */
    String bankNo;//银行卡号
    EditText et_phonenum;//手机号
    EditText et_bankno;//卡号
    private String bankname;
    private String bankType;
    private String bankTypeNo;
    /**
     * Filled only by queryBankInfoRequest's success callback; choosebank builds its dialog rows
     * from this list by position, so row i always refers to banklist.get(i).
     */
    ArrayList<BankCardType> banklist;
    String[] banktypes;
    private String accountType;
    boolean isCreditCard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_card_comfirm);
        initView();
    }
    private void initView() {
        // Created before the request goes out so the callback and choosebank always have a list;
        // until the response arrives the dialog has no rows.
        banklist=new ArrayList<BankCardType>();
        
        findViewById(R.id.l_cvn).setVisibility(View.GONE);
        findViewById(R.id.l_validate).setVisibility(View.GONE);
        findViewById(R.id.ly_cvn).setVisibility(View.GONE);
        findViewById(R.id.ly_validate).setVisibility(View.GONE);
        
        et_certNum=(EditText)findViewById(R.id.et_certNum);
        et_name=(EditText)findViewById(R.id.et_name);
        et_phonenum=(EditText)findViewById(R.id.et_phonenum);
        et_bankno=(EditText)findViewById(R.id.et_bankno);
        // The field text may contain spaces, which is why next strips them before using the
        // number.
        BankCardEditTextWatcher bankNoWatcher=new BankCardEditTextWatcher(et_bankno);
        et_bankno.addTextChangedListener(bankNoWatcher);
        queryBankInfoRequest();
    }
    
    public void next(View v){
        CheckBox cb=(CheckBox)findViewById(R.id.cb_xieyi);
        // The agreement checkbox is checked before any field is read, so nothing is validated
        // until it is ticked.
        if(!cb.isChecked()){
            showToast("请先阅读并勾选协议");
            return;
        }
        String certNum=et_certNum.getText().toString();//身份证号
        String name=et_name.getText().toString();//姓名
        // Spaces are removed, e.g. "1234 5678" becomes "12345678", so the empty check and the
        // request both use the bare digits.
        bankNo=et_bankno.getText().toString().replace(" ", "");//银行卡号
        String phonenum=et_phonenum.getText().toString();//手机号
        // Checks run in this order and the first failure shows its toast and returns, so only one
        // message appears per tap.
        if(TextUtils.isEmpty(name)){
            showToast("开户名不能为空");
            return;
        }
        if(TextUtils.isEmpty(bankNo)){
            showToast("银行号不能为空");
            return;
        }
        if(TextUtils.isEmpty(certNum)){
            showToast("证件号不能为空");
            return;
        }
        // Validation runs on the text as typed; the upper-casing happens only when the request is
        // built.
        if(!ParamUtil.checkCertNo(certNum)){
            showToast("证件号码格式错误");
            return;
        }
        if(TextUtils.isEmpty(phonenum)){
            showToast("手机号不能为空");
            return;
        }
        if(!ParamUtil.checkPhonenum(phonenum)){
            showToast("手机号码格式错误");
            return;
        }
        // The request is not sent here; its JSON is passed as "params" together with actionFlag
        // BIND_CARD for CheckCodeActivity to submit.
        AddCardRequest request=new AddCardRequest();
        request.actionType="01";
        request.tranCode=ApiCode.OPEN_ACCOUNT;
        request.bankNo="1001";
        request.customerId=getCustomerId();
        request.accountNo=bankNo;
        request.userName=name;
        request.phoneNo=phonenum;
        request.certType="01";
        request.accountType="30";
        // A lowercase letter in the ID number, such as a trailing x, is sent as uppercase X.
        request.certNo=certNum.toUpperCase();
        Utils.print("certNo---"+request.certNo);
        request.bankName="银联卡";
        Bundle bundle=new Bundle();
            bundle.putString("actionFlag", SMSType.BIND_CARD);
            bundle.putString("params",request.getJsonParams().toString());
            bundle.putString("bankno", bankNo);
            bundle.putString("bankname", "银联卡");
            bundle.putString("accounttype", "03");
            bundle.putString("phonenum", phonenum);
        // isVoucher is forwarded only when this screen was started with extras; a missing key
        // reads as false.
        if(getIntent().getExtras()!=null){
            bundle.putBoolean("isVoucher",getIntent().getExtras().getBoolean("isVoucher"));
        }
        starttargetActivity(CheckCodeActivity.class, bundle);
    }
    
    
    
    /**
     * 查询银行列表
     */
    public void queryBankInfoRequest(){
        QueryRequest request=new QueryRequest();
        request.tranCode=ApiCode.GET_BANK_LIST;
        NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, false, new NetRequestLisener() {
            @Override
            public void success(String result) {
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    // Each entry of "iBankYLList" must carry bankName, bankNo and bankWay, or
                    // getString throws and the whole list parse stops in the catch below.
                    JSONArray jsonarray=jsonObject.getJSONArray("iBankYLList");
                    BankCardType banktype;
                    JSONObject json;
                    for(int i=0;i<jsonarray.length();i++){
                        json=jsonarray.getJSONObject(i);
                        banktype=new BankCardType();
                        banktype.setBankName(json.getString("bankName"));
                        banktype.setBankNo(json.getString("bankNo"));
                        banktype.setBankWay(json.getString("bankWay"));
                        banklist.add(banktype);
                    }
                    bankname = banklist.get(0).getBankName();
                    // bankWay "0" maps to accountType "10" and the 储蓄卡 label; any other value maps
                    // to "30" and 信用卡. choosebank uses the same rule.
                    accountType = banklist.get(0).getBankWay().equals("0")?"10":"30";
                    bankTypeNo = banklist.get(0).getBankNo();
                    bankType=String.format("%s  %s", bankname,accountType.equals("10")?"储蓄卡":"信用卡");
                    ((TextView)findViewById(R.id.tv_cardType)).setText(bankType);
                } catch (JSONException e) {
                    // On a parse error the failure is only logged and tv_cardType keeps its layout
                    // text.
                    e.printStackTrace();
                }
            }
            
            @Override
            public void error(String error) {
                // On a network error banklist stays empty, so the card-type dialog will show no
                // rows.
                showToast(error);
            }
        });
    }
    
    public void choosebank(View v){
        AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setTitle("选择银行卡类型");
        // Rebuilt on every open so the labels match the current contents of banklist.
        banktypes=new String[banklist.size()];
        BankCardType banktype;
        for(int i=0;i<banklist.size();i++){
            banktype=banklist.get(i);
            banktypes[i]=String.format("%s  %s", banktype.getBankName(),banktype.getBankWay().equals("0")?"储蓄卡":"信用卡");
        }
        
        builder.setItems(banktypes, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, which equals the banklist index because the rows
                // were built in list order.
                bankname = banklist.get(which).getBankName();
                accountType = banklist.get(which).getBankWay().equals("0")?"10":"30";
                System.out.println("accounttype--"+accountType);
                bankTypeNo = banklist.get(which).getBankNo();
                BindCardComfirmActivity.this.bankType=String.format("%s  %s", bankname,accountType.equals("10")?"储蓄卡":"信用卡");
                ((TextView)findViewById(R.id.tv_cardType)).setText(BindCardComfirmActivity.this.bankType);
            }
        });
        builder.show();
    
    }
    
    public void gowebview(View v){
        Bundle bundle = new Bundle();
        bundle.putString("title", "bind_bank_card");
        starttargetActivity(CreditLicenceActivity.class, bundle);
    }
}
