/*
 * Shows a card's transaction history in a sticky-header list grouped by month, with
 * pull-to-refresh and load-more paging. JIADUBAO cards are paged through a posted request of 5
 * records, whose callback parses JSON straight into mBillList. Other cards call the cloud card's
 * getOnLineTransactionList for 15 rows on a background thread and hand the JSON string to
 * ListViewHandler, tagged ORDER, ORDERBOTTOM or ORDERHEADER, which parses it with Gson on the main
 * thread. mBillList backs the adapter; isLoading and isPullRefresh keep loads from overlapping;
 * page and jdPos track paging. Tapping a row opens BillDetailActivity.
 */
package com.tordano.metrol.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.google.gson.Gson;
import com.synenor.metrolpay.R;
import com.evmetix.library.model.Card;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.BillReqModel;
import com.tordano.metrol.Utils.Arithmetic;
import com.tordano.metrol.Utils.DateUtil;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.config.CardType;
import com.tordano.metrol.model.BillDetail;
import com.tordano.metrol.model.BillResponseModel;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易记录
 */
public class BillActivity extends BaseActivity {
	private String loginCoinType;
	private StickyListHeadersListView stickyList;
	private ListViewAdapter adapter;
	private Handler handler;
	/**
	 * Message tags for the cloud card path: ORDER replaces the list on first load, ORDERBOTTOM
	 * appends a load-more page and ORDERHEADER replaces the list after a pull refresh.
	 */
	private final static int ORDER = 1;
	private final static int ORDERBOTTOM = 2;
	private final static int ORDERHEADER = 3;
	/**
	 * Set while a load-more or refresh is pending; it is cleared in loadingFinished or at the end
	 * of a JIADUBAO success callback.
	 */
	private boolean isLoading = false;
	private int MonthAccount = 1;
	/**
	 * When true, load-more is blocked. It is set when a load yields no rows or by setFirstLoad.
	 */
	private boolean isPullRefresh = false;
	
	/**
	 * Stays true until some load puts rows in the list. A refresh that finds it still true calls
	 * setFirstLoad.
	 */
	private boolean isFirst = true;
	private View loadView;
	private TextView normalView;
	private AnimationDrawable loadingAnimation;
	private View progressBarView;
	

	private SimpleDateFormat sdf2;

	public List<BillDetail> mBillList;
	
	int cardType;
	String cardno;
	
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_activity);
		sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
		mBillList = new ArrayList<BillDetail>();
		// The handler is built here on the main thread, so its handleMessage runs there. It also
		// cannot run before onCreate returns.
		handler = new ListViewHandler();
		initView();
		loginCoinType = "CNY";
		if (TextUtils.isEmpty(loginCoinType)) {
			loginCoinType = "";
		}
	}
	

	private void initView() {
		// The caller must supply "cardno" and "cardtype" extras. cardType has to be read before
		// loadList, because loadList branches on it.
		cardno=getIntent().getExtras().getString("cardno");
		
		cardType = getIntent().getExtras().getInt("cardtype");
		
		mBillList = new ArrayList<BillDetail>();
		// The first load starts before the adapter exists. Thread results only reach the list
		// through the handler, which runs after onCreate has finished.
		loadList();

		// The inflated footer layout is used as a loading indicator. pullRefreshData adds it as a
		// list header and loadingFinished(false) removes it.
		loadView = getLayoutInflater().inflate(R.layout.bill_activity_fooder, null);

		normalView = (TextView) loadView.findViewById(R.id.normal);
		
		progressBarView = loadView.findViewById(R.id.loading);
		
		// The progress view's background must be an AnimationDrawable, or this cast fails.
		loadingAnimation = (AnimationDrawable) progressBarView.getBackground();
        
		stickyList = (StickyListHeadersListView) findViewById(R.id.lv_bill);
		adapter = new ListViewAdapter(this);
		stickyList.setAdapter(adapter);
		
		stickyList.setOnItemClickListener(mBillItemClickListener);
		
		loadView.setEnabled(false);
		
		setLoadingMoreListener();
	}
	



 private void setLoadingMoreListener() {
	stickyList.setLoadingMoreListener(new StickyListHeadersListView.OnLoadingMoreLinstener() {
		
		@Override
		public void OnLoadingMore() {
			// Skips the request while another load is pending or while isPullRefresh marks that
			// there is nothing more to fetch.
			if (!isLoading && !isPullRefresh) {
				progressBarView.setVisibility(View.VISIBLE);
				loadingAnimation.start();
				isLoading = true;
				
				if(cardType==CardType.JIADUBAO){
					// Moves the begin position by the 5 rows each request asks for, so the starts
					// run 0, 5, 10.
					jdPos+=5;
					loadJDBill(jdPos);
					
				}else{

				// page grows before the request. From the initial 0, the first load-more asks for
				// page 1 of 15 rows.
				page=page + 1;
				showLoading();
				new Thread() {
					public void run() {
						Card card = new Card();
						card.setId(cardno);
						card.setCardType("0001");
						// This is a blocking call on the worker thread. Its JSON string goes back
						// to the main thread in the message bundle under "result".
						String result = GlobalAppliction.instance.getCloudCard().getOnLineTransactionList(card, page, 15);
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("result", result);
						msg.setData(bundle);
						msg.what = ORDERBOTTOM;// 底部
						handler.sendMessage(msg);
					}
				}.start();
				}
				
				
				
			}
		}
	});
		stickyList.setPullRefreshMoreLinstener(new StickyListHeadersListView.OnPullRefreshMoreLinstener() {

			@Override
			public void OnPullRefresh() {
				if (!isPullRefresh) {
					pullRefreshData();
				}
			}
		});
		
	}
 
 protected void pullRefreshData() {
	if (!isLoading) {
		try {
			if (!isPullRefresh) {
				// The loading view becomes a list header unless isPullRefresh is already set. Any
				// exception from addHeaderView is only printed.
				stickyList.addHeaderView(loadView);
				}
		} catch (Exception e) {
			e.printStackTrace();
			}
		stickyList.setVisibility(View.VISIBLE);
		progressBarView.setVisibility(View.VISIBLE);
		loadingAnimation.start();
		isLoading = true;
		// Both paging cursors go back to the start. The refreshed first page then replaces the
		// list: ORDERHEADER clears it, and loadJDBill(0) clears it.
		page = 0;
		jdPos = 0;
		
		if(cardType==CardType.JIADUBAO){
			
			loadJDBill(0);
			}
		
		else{
		
		new Thread() {
			public void run() {
				Card card = new Card();
				card.setId(cardno);
				card.setCardType("0001");
				String result = GlobalAppliction.instance.getCloudCard().getOnLineTransactionList(card, 0, 15);
				
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result", result);
				msg.setData(bundle);
				msg.what = ORDERHEADER;// 头部
				handler.sendMessage(msg);
			}
		}.start();
		}
		}
	}
	
	/**
	 * Stops the spinner, hides the progress view and releases isLoading. flag false also removes
	 * the header added by pullRefreshData, while load-more passes true.
	 */
	public void loadingFinished(boolean flag) {
		if(loadingAnimation!=null)
		if (loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
		progressBarView.setVisibility(View.GONE);
		isLoading = false;
		if (!flag) {
			stickyList.removeHeaderView(loadView);
		}

	}
	
	public void back(View v) {
		finish();
	}
	

	private void queryTrade(String begin, String end) {
		loadList();

	}
	
	
	private void loadList() {
		
		// Initial load for cloud card accounts. page is still 0 here, so it fetches the first 15
		// rows and tags the reply ORDER.
		if(cardType!=CardType.JIADUBAO){
		showLoading();
		new Thread() {
			public void run() {
				Card card = new Card();
				card.setId(cardno);
				card.setCardType("0001");
				String result = GlobalAppliction.instance.getCloudCard().getOnLineTransactionList(card, page, 15);
				Utils.print(result);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result", result);
				msg.setData(bundle);
				msg.what = ORDER;
				handler.sendMessage(msg);
			}
		}.start();
		
		}else{
			
			loadJDBill(0);
		}
		
	}
	
	/**
	 * Requests JIADUBAO records starting at pos, 5 per page, for the logged-in account. It fills
	 * mBillList in the callback: pos 0 replaces the list and any other pos appends.
	 */
	public void loadJDBill(final int pos){
		
		BillReqModel req=new BillReqModel();
		
		req.accountNo=GlobalAppliction.instance.userInfo.getAccountNo();
		req.customerId=getCustomerId();
		req.tranCode="pay_action_000007";
		req.pageFlag="1";
		req.turnPageBeginPos=String.valueOf(pos);
		req.turnPageShowNum="5";
		NetRequestUtils.callNetRequestPost(req.getJsonParams(), this, true, new NetRequestLisener() {

			@Override
			public void success(String result) {
				// This runs first so the spinner and header are cleared even when parsing later
				// fails or returns early.
				loadingFinished(false);
				
				// Position 0 means a first load or a refresh, so old rows are dropped before the
				// new ones are added.
				if(pos==0){
				
				mBillList.clear();
				adapter.notifyDataSetChanged();
				}
				
				try {
					JSONArray jsonArray=new JSONObject(result).getJSONArray("iUserTransferIcoll");
					
					List<BillDetail> bills=new ArrayList<BillDetail>();
					
					// An empty array shows the empty-state image only on the first page. An empty
					// later page just adds nothing.
					if(jsonArray.length()==0&&pos==0){
						
						findViewById(R.id.iv_null).setVisibility(View.VISIBLE);
						
						return;
					}
					
					findViewById(R.id.iv_null).setVisibility(View.GONE);
					
					stickyList.setBackgroundColor(Color.parseColor("#eeeeee"));
					
					for(int i=0;i<jsonArray.length();i++){
						
			
						JSONObject data = jsonArray.getJSONObject(i);
						BillDetail bill=new BillDetail();
						
						// Status "90" maps to the success text, "99" to the failure text and "50"
						// to the processing text. Any other status leaves the message unset.
						bill.setSTATE(data.getString("transferStt"));
						
			  			if(bill.getSTATE().equals("90")){
			  				
						bill.setTRANSFER_MSG("交易成功");
						
			  			}else if(bill.getSTATE().equals("99")){
							
							bill.setTRANSFER_MSG("交易失败");
							
							// rechargeFlag is read only for failed records. BillDetailActivity
							// shows its voucher button when this flag is "0".
							bill.setRechargeFlag(data.getString("rechargeFlag"));
							
						}else if(bill.getSTATE().equals("50")){
							
							bill.setTRANSFER_MSG("交易处理中");
						}
			  			
			  			
						
						bill.setCARD_ID(data.getString("accountNo"));
						
						bill.setTRADE_DATETIME(data.getString("transferDate"));
						
						bill.setTRADE_NO(data.getString("orderFlowNo"));
						
						bill.setTRADE_TYPE(data.getString("bsnCode"));
						
						bill.setTRANS_AMOUNT(data.getString("transferAmount"));
						
						bills.add(bill);
					}
					
					mBillList.addAll(bills);
					
					if (mBillList.size() != 0) {
						adapter.notifyDataSetChanged();
						isPullRefresh = false;
						isFirst = false;
					} else {
						// If the list is still empty after this page, load-more stays blocked.
						isPullRefresh = true;
					}
					
					isLoading=false;
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}

			@Override
			public void error(String error) {
				
					// A network error also removes the refresh header and switches the list to the
					// empty-bills background.
					loadingFinished(false);
					stickyList.setBackgroundResource(R.drawable.bills_null_bg);
				
			
			}
		});
		 
	}


	/**
	 * Reads the activity's mBillList field on every call, so replacing that list object, as ORDER
	 * does, is enough for the next notifyDataSetChanged to show it.
	 */
	public class ListViewAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	class ViewHolder {
		TextView balanceCount;
		TextView balanceState;
		TextView balanceTime;
		TextView balanceType;
	}
	
    private LayoutInflater inflater;

    public ListViewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBillList != null ? mBillList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mBillList != null ? mBillList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bill_activity_item, parent, false);
            holder.balanceCount = (TextView) convertView.findViewById(R.id.balance_count);
            holder.balanceType = (TextView) convertView.findViewById(R.id.balance_type);
            holder.balanceTime = (TextView) convertView.findViewById(R.id.balance_time);
            holder.balanceState = (TextView) convertView.findViewById(R.id.state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BillDetail billDetail = mBillList.get(position);
        String settleAmount,transTime,transType;
  		
        
        // JIADUBAO amounts are shown exactly as received. Other card amounts go through
        // getDoubleValue, so a stored "1234" shows as "12.34".
        if(cardType==CardType.JIADUBAO){
        
        settleAmount= billDetail.getTRANS_AMOUNT();
        }else{
      
        settleAmount = getDoubleValue(billDetail.getTRANS_AMOUNT());
        		
        }
		// TRADE_DATETIME is expected as yyyyMMddHHmmss and is shown as yyyy-MM-dd HH:mm:ss.
		transTime=DateUtil.dateToString(DateUtil.stringtoDate(billDetail.getTRADE_DATETIME(), "yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss");
		transType=billDetail.getTRADE_TYPE();
		
		if(!TextUtils.isEmpty(settleAmount)){
		holder.balanceCount.setText(Html.fromHtml("<font color=#ea5604>" + settleAmount + "</font> "));
		}
		
		if(!TextUtils.isEmpty(transTime)){
			
		holder.balanceTime.setText(transTime);
		}
		
		if(!TextUtils.isEmpty(billDetail.getTRADE_TYPE())){
		
		// JIADUBAO six-digit codes map to labels, and an unknown code gives an empty label. The
		// state text is the message set in loadJDBill.
		if(cardType==CardType.JIADUBAO){
			
			if(transType.equals("000101"))
				
				holder.balanceType.setText("云账户充值");
			else if(transType.equals("000102"))
				
				holder.balanceType.setText("云账户扣款");
			else if(transType.equals("000201"))
				holder.balanceType.setText("云卡账户加值");
				else if(transType.equals("000202"))
			holder.balanceType.setText("云卡账户扣款");
				
			else if(transType.equals("999999"))
				holder.balanceType.setText("手续费");
			else
				holder.balanceType.setText("");
			
			holder.balanceState.setText(billDetail.getTRANSFER_MSG());
			
		}else{
		
		// Other card types use four-digit codes, with any unknown code shown as a consumption. The
		// state always reads "transaction completed".
		if(transType.equals("0101"))
		holder.balanceType.setText("自动充值");
		else if(transType.equals("0102"))
			holder.balanceType.setText(">云卡补值");
		else if(transType.equals("0201"))
			holder.balanceType.setText("账户充值");
		else if(transType.equals("0202"))
			holder.balanceType.setText("商户充值");
		else if(transType.equals("0600"))
			holder.balanceType.setText("消费");
		else if(transType.equals("0900"))
			holder.balanceType.setText("地铁消费");
		else
			holder.balanceType.setText("消费");
		
		holder.balanceState.setText("交易完成");
	
		}
		
		}
		
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.tv_headerTitle = (TextView) convertView.findViewById(R.id.tv_headTitle);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        BillDetail billDetail = mBillList.get(position);
        // The header title is the yyyy-MM part of the trade time of the first row in the group.
        String title = DateUtil.dateToString(DateUtil.stringtoDate(billDetail.getTRADE_DATETIME(), "yyyyMMddHHmmss"), "yyyy-MM");
        holder.tv_headerTitle.setText(title);
        return convertView;
    }

    /**
     * Section indexing is not used: every position maps to section 0, and no section labels are
     * supplied.
     */
    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose ids match share one sticky header. The trade time must start with at least
        // six digits, or substring or parseLong throws.
        BillDetail billDetail = mBillList.get(position);
        String time = billDetail.getTRADE_DATETIME();
        String month = time.substring(5, 7);
        // header id is the yyyyMM prefix of the trade time
        month = time.substring(0, 6);
        return Long.parseLong(month);
    }

    class HeaderViewHolder {
        TextView tv_headerTitle;
    }
}
	
@SuppressLint("HandlerLeak")
class ListViewHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		String result = msg.getData().getString("result");
		switch (msg.what) {
		// First cloud card load. It replaces mBillList with the parsed list, or shows the
		// empty-state image and stops when the list has no rows.
		case ORDER:
			stopLoading();
			Utils.print("result--"+result);
			if (!TextUtils.isEmpty(result)) {
				Gson gson = new Gson();
				BillResponseModel mBillJson = gson.fromJson(result, BillResponseModel.class);
				// getResult_list must return a non-null list here, because size() is called on it
				// right away.
				mBillList = mBillJson.getResult_list();
				if(mBillList.size()==0)
				{
					findViewById(R.id.iv_null).setVisibility(View.VISIBLE);
					return;
				}
				findViewById(R.id.iv_null).setVisibility(View.GONE);
				if (mBillList.size() != 0) {
					adapter.notifyDataSetChanged();
					isPullRefresh = false;
					isFirst = false;
					stickyList.setBackgroundColor(Color.parseColor("#eeeeee"));
				} else {
					isPullRefresh = true;
					stickyList.setBackgroundResource(R.drawable.bills_null_bg);
				}
			} else {
				// A null or empty reply blocks load-more and shows the empty-bills background.
				isPullRefresh = true;
				stickyList.setBackgroundResource(R.drawable.bills_null_bg);
			}
			break;
		// Load-more reply: the parsed rows are appended at the end. An empty reply only shows a
		// "no more" toast; page has already moved on.
		case ORDERBOTTOM:
			stopLoading();
			if (!TextUtils.isEmpty(result)) {
				Gson gson = new Gson();
				BillResponseModel mBillJson = gson.fromJson(result,	BillResponseModel.class);
				List<BillDetail> moreList = mBillJson.getResult_list();
				mBillList.addAll(moreList);
				loadingFinished(true);
				adapter.notifyDataSetChanged();
			} else {
				showToast("没有更多啦");
			}
			// true keeps any refresh header in place and only clears the spinner and isLoading.
			loadingFinished(true);
			break;
		case ORDERHEADER:
			// Refresh reply: the list is replaced only when rows came back, so an empty refresh
			// keeps the rows already shown. This path never called showLoading, so there is no
			// stopLoading here.
			if (!TextUtils.isEmpty(result)) {
				Gson gson = new Gson();
				BillResponseModel mBillJson = gson.fromJson(result,BillResponseModel.class);
				List<BillDetail> moreList = mBillJson.getResult_list();
				if (moreList.size() != 0) {
					mBillList.clear();
					mBillList.addAll(0, moreList);
					adapter.notifyDataSetChanged();
					isFirst = false;
				}
			}
			// If no load has produced rows yet, load-more is switched off and the footer text is
			// changed.
			if (isFirst) {
				setFirstLoad();
			}
			loadingFinished(false);
			break;
		}
	}
}

/**
 * Blocks further load-more calls and sets the footer text to "tap to load more".
 */
private void setFirstLoad() {
		isPullRefresh = true;
		normalView.setText("点击加载更多");
	}
	AdapterView.OnItemClickListener mBillItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The chosen BillDetail goes out as a Serializable, with the card type, so the detail
			// screen can pick the same label and amount rules.
			BillDetail bill = mBillList.get(position);
			Bundle bundle = new Bundle();
			bundle.putSerializable("bill", bill);
			bundle.putInt("cardtype", cardType);
			starttargetActivity(BillDetailActivity.class, bundle);
		}
	};


	/**
	 * Treats the value as hundredths: null or blank becomes "0". It is multiplied by 0.01 through
	 * Arithmetic.mul and formatted to two decimals, so "1234" gives "12.34" and "5" gives "0.05".
	 * Non-numeric text throws NumberFormatException.
	 */
	public String getDoubleValue(String value) {
		
		if (value == null) {
			value = "0";
		}
		if (value.trim().equals("")) {
			value = "0";
		}
		DecimalFormat decimalValue = new DecimalFormat("0.00");
		double returnValue = Arithmetic.mul(Double.parseDouble(value.toString()), 0.01);
		return decimalValue.format(returnValue);
	}

	List<BillDetail> datas = new ArrayList<BillDetail>();
	List<BillDetail> moreDatas = new ArrayList<BillDetail>();
	/**
	 * jdPos is the type 5 begin position and moves by the 5 records a page asks for. page is the
	 * cloud card page index and starts at 0.
	 */
	int jdPos=0;
	int page=0;
}
