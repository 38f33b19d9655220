/*
 * A process-wide singleton that fronts a cloud transit-card service. It ties the app's identity to
 * local storage, sets up a user session and a client certificate, and then opens, updates,
 * recharges and clears the cards that CardManage stores. Most public entry points check their
 * input on the caller's thread and then queue network work on one single-thread executor, so the
 * queued requests run one at a time in the order they were submitted and report through the
 * callbacks passed in. A successful server reply usually replaces the auth token in ObjectStorage,
 * and the next request reads it back from there, so the token carries from call to call.
 * Operations that rewrite card data raise Runtime's Stop flag under the static lock before their
 * work starts and lower it at the end of the queued task.
 */
package com.evmetix.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.infosec.mobile.android.InfosecAndroidSecurity;

import com.evmetix.library.callback.ApplicationListener;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.CardListCallback;
import com.evmetix.library.callback.InitializationCallback;
import com.evmetix.library.model.Card;
import com.evmetix.library.model.State;
import com.evmetix.library.model.TransportationCard;
import com.evmetix.library.model.net.JsonResponseModel;
import com.evmetix.library.model.net.RequestCloudCa;
import com.evmetix.library.model.net.RequestCloudCardDownload;
import com.evmetix.library.model.net.RequestCloudCousume;
import com.evmetix.library.model.net.RequestCloudInit;
import com.evmetix.library.model.net.RequestCloudOpenAccount;
import com.evmetix.library.model.net.RequestCloudRecharge;
import com.evmetix.library.model.net.RequestCloudRecord;
import com.evmetix.library.model.net.RequestProductInfo;
import com.evmetix.library.model.net.ResponseCloudCa;
import com.evmetix.library.model.net.ResponseCloudInit;
import com.evmetix.library.model.net.ResponseCloudOpenAccount;
import com.evmetix.library.model.net.ResponseProductInfo;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one instance per process, created by getInstance. Runtime and CardManage are static and
 * are built only once, by the first instance that needs them.
 */
public class CloudCard implements Serializable {
	public static final boolean DEBUG = false;
	/**
	 * Read only when the constructor builds the NetController, so changing it after the first
	 * getInstance does not affect the existing connection.
	 */
	public static String URL = "https://203.0.113.10:30011/agency/service";
	private final String TAG = CloudCard.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	private static CloudCard mCloudCard = null;
	private static Runtime mRuntime = null;
	private static CardManage mCardManage = null;
	private ApplicationListener applistener;
	private InitializationCallback initialization;
	/**
	 * Created once in the constructor, and the same instance is reused by every request and
	 * download.
	 */
	NetController conn = null;
	
	/**
	 * Each task is wrapped in a Thread object, but the executor only calls its run method on its
	 * single worker, so tasks never overlap and run in submission order.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	
	static {
		// Runs when the class is first loaded; if the native library is missing, the class fails
		// to load with an UnsatisfiedLinkError.
		System.loadLibrary("CardLibrary");
	}
	protected Context context;
	
	/**
	 * Fails fast on a null context. The Runtime and CardManage created here keep this first
	 * context even after getInstance later swaps the instance's context.
	 */
	private CloudCard(Context context) {
		this.context = context;
		isContext();
		if (mRuntime == null){
			mRuntime = new Runtime(this.context);
		}
		if(mCardManage == null){
			mCardManage = new CardManage(this.context);
		}
		if(conn == null) {
			conn = new NetController(this.context, URL);
		}
		count = 0L;
		// Fills the static device buffer only if it is still null, so later instances reuse the
		// bytes computed the first time.
		device = getDeviceId();
	}
	private long count = 0L;
	/**
	 * Resets the log counter to zero once it reaches Long.MAX_VALUE, so that the count++ done by
	 * its callers cannot wrap to a negative number.
	 */
	private long getCount(){
		if(count == Long.MAX_VALUE){
			count = 0;
		}
		return count;
	}
	/**
	 * The first call constructs the singleton. Every call, including later ones, replaces the
	 * context and runs Bind again, so an invalid listener throws here even when the instance
	 * already exists.
	 */
	public synchronized static CloudCard getInstance(Context context, ApplicationListener _listener){
		if (mCloudCard == null) {
			mCloudCard = new CloudCard(context);
		}
		mCloudCard.context = context;
		mCloudCard.Bind(_listener);
		return mCloudCard;
	}
	
	private void isContext(){
		if(context == null)
			throw new NullPointerException("Context is null");
	}
	
	/**
	 * Builds the Runtime lazily if it is missing. Worker threads also call this method to reach
	 * the Stop flag.
	 */
	public Runtime getRuntime() {
		isContext();
		if (mRuntime == null) {
			mRuntime = new Runtime(context);
		}
		return mRuntime;
	}
	
	/**
	 * Checks that the listener, client, app id and terminal are present, throwing
	 * NullPointerException otherwise, and stores the listener before any storage check. The first
	 * bind records the package name, app id and terminal. Later binds must match them: a different
	 * package gives ERR_PARAMS, and a different app id or terminal gives ERR_SECURITY. Success and
	 * failure are both reported through the listener.
	 */
	public void Bind(ApplicationListener _listener) {
		if(_listener == null)
			throw new NullPointerException("ApplicationListener is null");
		if(_listener.getClient() == null)
			throw new NullPointerException("Client is null");
		if(TextUtils.isEmpty(_listener.getClient().getAppid()))
			throw new NullPointerException("Appid is null");
		if(TextUtils.isEmpty(_listener.getClient().getTerminal()))
			throw new NullPointerException("Appid is null");
		applistener = _listener;
		if(TextUtils.isEmpty(ObjectStorage.getAppPackage(context))){
			ObjectStorage.setAppPackage(context, context.getPackageName());
		} else {
			if(!ObjectStorage.getAppPackage(context).equals(context.getPackageName())){
				_listener.onError(CloudError.ERR_PARAMS);
				return;
			}
		}
		// The pair is written only when both stored values are empty. If just one is stored,
		// control goes to the comparison below, where the empty stored value cannot equal the
		// client's non-empty one, so the result is ERR_SECURITY.
		if(TextUtils.isEmpty(ObjectStorage.getAppId(context)) &&
				TextUtils.isEmpty(ObjectStorage.getTerminal(context))){
			ObjectStorage.setAppId(context, applistener.getClient().getAppid());
			ObjectStorage.setTerminal(context, applistener.getClient().getTerminal());
			_listener.onSuccess();
		} else {
			if(!ObjectStorage.getAppId(context).equals(applistener.getClient().getAppid()) ||
					!ObjectStorage.getTerminal(context).equals(applistener.getClient().getTerminal())){
				_listener.onError(CloudError.ERR_SECURITY);
				return;
			}
			_listener.onSuccess();
		}
		return;
	}
	protected ApplicationListener getListener(){
		return applistener;
	}
	
	/**
	 * Returns 0 only to mean the init task was queued, and the real outcome arrives through the
	 * callback. The callback is kept in a field that the queued task reads later, so a second call
	 * made before the first one finishes replaces the callback that the first task reports to.
	 */
	public synchronized int Initialization(InitializationCallback callback) {
		int ret = -1;
		if(callback == null)
			throw new NullPointerException("InitializationCallback is null");
		if(TextUtils.isEmpty(callback.getUserUnique()))
			throw new NullPointerException("Unique is null");
		initialization = callback;
		// Pending history data that has not been uploaded blocks a new session, and update or
		// clean has to send that data first.
		if(mCardManage.getHistoryCount() > 0){
			initialization.onError(CloudError.ERR_NOT_UPDATE,"卡片未更新，请先更新");
		} else if (!TextUtils.isEmpty(ObjectStorage.getUserUnique(context))
				&& !ObjectStorage.getUserUnique(context).equals(callback.getUserUnique())) {
			initialization.onError(CloudError.ERR_AUTH,"用户信息不一致");
		} else {
			init();
			try {
				LogWriter.delFile();
			} catch (Exception e) {
			}
			ret = 0;
		}
		return ret;
	}
	/**
	 * Sends the app id, terminal, user identity and hardware info. On success it stores the new
	 * token and user id, then continues into loadCa on the same worker thread. The surrounding try
	 * only catches errors thrown while submitting the task, because run executes later on the
	 * worker.
	 */
	private void init(){
		try{
				pool.execute(new Thread(new Runnable() {
				@Override
				public void run() {
						RequestCloudInit init = new RequestCloudInit(
								applistener.getClient().getAppid(),
								applistener.getClient().getTerminal());
						init.setUser_name(initialization.getUserUnique());
						init.setHard_info(context);
						String result = conn.callNetRequestPost(init.toFormString(context));
						JsonResponseModel res = JsonResponseModel.getObject(result);
						if(JsonResponseModel.isSuccess(res)){
							ObjectStorage.setToken(context, res.getAuth_token());
							ResponseCloudInit rInit = res.getResponse_detail(ResponseCloudInit.class);
							if(rInit != null){
								// The user identity is persisted only once the server has returned
								// a detail object, so a failed init leaves the stored user
								// unchanged.
								ObjectStorage.setUserUnique(context, initialization.getUserUnique());
								ObjectStorage.setUserId(context, rInit.getUser_id());
								loadCa(rInit.getUser_id());
							} else {
								initialization.onError(CloudError.ERR_NULL, (res == null ? "数据出错" : res.getResp_msg()));
							}
						}else{
							initialization.onError(CloudError.ERR_NULL, (res == null ? "请求失败" : res.getResp_msg()));
						}
				}
			}));
		} catch(Exception e){
			if(e instanceof ConnectException)
				initialization.onError(CloudError.ERR_GATEWAY, "网络错误");
			else 
				initialization.onError(CloudError.ERR_NULL, "其他错误");
		}
	} 
	/**
	 * Calls onSuccess at once when the signer certificate DN already matches the stored DN.
	 * Otherwise it builds a DN from the stored user id, creates a PKCS#10 request with SHA1withRSA
	 * and a 1024-bit key, sends it to the CA endpoint and imports the PKCS#7 reply. Any exception
	 * along the way is reported as ERR_AUTH.
	 */
	private void loadCa(final String sysid){
		try {
			InfosecAndroidSecurity infoSSL = new InfosecAndroidSecurity(context);
			String signerDN = infoSSL.GetSignerCertInfo(1);
			if(signerDN.equals(ObjectStorage.getDN(context))){
				initialization.onSuccess();
			} else {
				// Depends on the user id that init has just stored, so loadCa must run after a
				// successful init response.
				String dn = "CN=" + ObjectStorage.getUserId(context) + ",OU=exampleunit,O=ExampleOrg";
				String csr = infoSSL.CreateP10(dn, "SHA1WithRSA", "1024", "11111111");
				CardUtils.print(">" + csr);
				RequestCloudCa ca = new RequestCloudCa(applistener.getClient().getAppid(),
						applistener.getClient().getTerminal());
				ca.setAuth_token(ObjectStorage.getToken(context));
				ca.setCert_object(dn);
				ca.setCert_p10(csr);
				ca.setHard_sign(context);
				String result = conn.callNetRequestPost(ca.toFormString(context));
				JsonResponseModel res = JsonResponseModel.getObject(result);
				if(JsonResponseModel.isSuccess(res)){
					ObjectStorage.setToken(context, res.getAuth_token());
					ResponseCloudCa rCa = res.getResponse_detail(ResponseCloudCa.class);
					if(rCa != null){
						String strCertRes=rCa.getCert_p7();
						infoSSL.ImportCert(strCertRes, "11111111");
						// Import counts as successful only when the library's last error number
						// equals the expected status string. The stored DN is then refreshed from
						// the imported certificate, so the next loadCa takes the fast path.
						if(infoSSL.getLastErrnum.equals("00000000")){
							ObjectStorage.setDN(context, infoSSL.GetSignerCertInfo(1));
							initialization.onSuccess();
						} else {
							initialization.onError(CloudError.ERR_SECURITY, "导入证书失败");
						}
					}else{
						initialization.onError(CloudError.ERR_NULL, (res == null ? "" : res.getResp_msg()));
					}
				} else {
					initialization.onError(CloudError.ERR_NULL, (res == null ? "" : res.getResp_msg()));
				}
			}
		} catch (Exception e){
			initialization.onError(CloudError.ERR_AUTH, "认证错误");
		}
	}
	public synchronized String getUserUnique(){
		return ObjectStorage.getUserUnique(context);
	}
	
	/**
	 * With pending history, the data is uploaded on the worker, and the session is wiped only if
	 * the upload succeeds. A failed upload leaves everything in place. With no history, the wipe
	 * and onSuccess happen at once on the caller's thread.
	 */
	public synchronized void clean(final CardCallback callback){
		final byte[] data = mCardManage.getHistory();
		if(data != null){
			pool.execute(new Thread(new Runnable() {
				@Override
				public void run() {
					RequestCloudCousume cousume = new RequestCloudCousume(
							ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
					Card card = new Card();
					card.setCardType("0001");
					// Expects at least one card of this type in the default list, because element
					// 0 is taken without a size check.
					Card defaultCard = mCardManage.getDefaultList(card).get(0);
					cousume.setCard_id(defaultCard.getId());
					cousume.setUser_id(ObjectStorage.getUserId(context));
					try {
						// Base64 output can contain '+', '/' and '=', which form encoding would
						// change, so it is URL-encoded. For example, '+' becomes "%2B" and
						// survives the transfer.
						cousume.setTransFile(URLEncoder.encode(
								Base64.encodeToString(data, Base64.NO_WRAP), "utf-8"));
					} catch (UnsupportedEncodingException e) {
						cousume.setTransFile(Base64.encodeToString(data, Base64.NO_WRAP));
					}
					String result = conn.callNetRequestPost(cousume.toFormString(context));
					JsonResponseModel res = JsonResponseModel.getObject(result);
					if(JsonResponseModel.isSuccess(res)){
						// Empties the token, user id, DN and user identity, then deletes the local
						// cards, so the next Initialization must request a new certificate.
						ObjectStorage.setToken(context, "");
						ObjectStorage.setUserId(context, "");
						ObjectStorage.setDN(context, "");
						ObjectStorage.setUserUnique(context, "");
						mCardManage.delete();
						callback.onSuccess(null);
					} else {
						callback.onError(CloudError.ERR_NULL, "更新失败");
					}
				}
			}));
		} else {
			ObjectStorage.setToken(context, "");
			ObjectStorage.setUserId(context, "");
			ObjectStorage.setDN(context, "");
			ObjectStorage.setUserUnique(context, "");
			mCardManage.delete();
			callback.onSuccess(null);
		}
	}
	/**
	 * Unlike the card operations, this makes the request on the calling thread and blocks until it
	 * returns. A null card sends an empty type and code. It returns the server's result list
	 * string, or null on any failure, including a missing detail object, whose exception is
	 * caught.
	 */
	public synchronized String getProductList(Card card){
		RequestProductInfo productInfo = new RequestProductInfo(
				ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
		productInfo.setAuth_token(ObjectStorage.getToken(context));
		if(card == null){
			productInfo.setCard_type("");
			productInfo.setCard_code("");
		} else {
			productInfo.setCard_type(TextUtils.isEmpty(card.getCardType()) ? "" : card.getCardType());
			productInfo.setCard_code(TextUtils.isEmpty(card.getCardCode()) ? "" : card.getCardCode());
		}
		try{
			String result = conn.callNetRequestPost(productInfo.toFormString(context));
			JsonResponseModel res = JsonResponseModel.getObject(result);
			if(JsonResponseModel.isSuccess(res)){
				ObjectStorage.setToken(context, res.getAuth_token());
				ResponseProductInfo rProductInfo = res.getResponse_detail(ResponseProductInfo.class);
				return rProductInfo.getResult_list();
			}
		} catch (Exception e){
			
		}
		return null;
	}
	/**
	 * A null list becomes an error, while an empty list is still passed to onSuccess. The return
	 * value is always 0.
	 */
	public synchronized int getCardList(CardListCallback callback){
		ArrayList<Card> lists = mCardManage.getDefaultList(null);
		if(lists == null){
			callback.onError(CloudError.ERR_NULL, "未开通云卡信息");
		} else {
			callback.onSuccess(lists);
		}
		return 0;
	}
	
	/**
	 * Returns -1 when it rejects the request early: pending history, a missing type or code, or a
	 * product code that is not 8 characters. Otherwise it returns 0, even when the outer catch has
	 * reported an error. The queued task opens the account, downloads the card file with model
	 * "0", stores it through CardManage and takes the new token from the stored card.
	 */
	public synchronized int applyCard(final Card card, final CardCallback callback, final String orderNo) {
		int ret = -1;
		try{
			if(mCardManage.getHistoryCount() > 0){
				callback.onError(CloudError.ERR_NOT_UPDATE,"卡片未更新，请先更新");
				ret = -1;
				return ret;
			} 
			if ((card == null) || (TextUtils.isEmpty(card.getCardType()) || TextUtils.isEmpty(card.getCardCode()))) {
				callback.onError(CloudError.ERR_PARAMS_EMPTY, "参数为空");
				ret = -1;
				return ret;
			}
			// The length must be exactly 8, so "12345678" passes and "1234567" gives ERR_PARAMS. A
			// null product throws here, and the outer catch reports it as ERR_PROCESS and lowers
			// Stop.
			if (card.getCardProduct().length() != 8) {
				callback.onError(CloudError.ERR_PARAMS, "参数错误");
				ret = -1;
				return ret;
			}
			// Stop is raised on the caller's thread before the task is queued, so it is already
			// set when this method returns, even if earlier tasks are still running.
			synchronized (lock) {
				getRuntime().Stop = true;
			}
			CardUtils.printLog("apply============Stop is true=====" + getCount());
			count++;
			pool.execute(new Thread(new Runnable() {
				@Override
				public void run() {
					CardUtils.printLog("apply============run Thread=====");
					RequestCloudOpenAccount openAccount = new RequestCloudOpenAccount(
							ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
					openAccount.setAuth_token(ObjectStorage.getToken(context));
					openAccount.setCard_code(card.getCardCode());
					openAccount.setCard_type( card.getCardType());
					openAccount.setCity_code("0001");
					openAccount.setUser_id(ObjectStorage.getUserId(context));
					openAccount.setHard_sign(context);
					openAccount.setOrderNo(orderNo);
					String result = conn.callNetRequestPost(openAccount.toFormString(context));
					JsonResponseModel res = JsonResponseModel.getObject(result);
					if(JsonResponseModel.isSuccess(res)){
						ObjectStorage.setToken(context, res.getAuth_token());
						ResponseCloudOpenAccount rOpenAccount = res.getResponse_detail(ResponseCloudOpenAccount.class);
						if(rOpenAccount != null){
							RequestCloudCardDownload cardLoad = new RequestCloudCardDownload(
									ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
							cardLoad.setAuth_token(ObjectStorage.getToken(context));
							cardLoad.setUser_id(ObjectStorage.getUserId(context));
							cardLoad.setCard_id(rOpenAccount.getCard_id());
							cardLoad.setCard_model("0");
							cardLoad.setInstall_time(getInstallTime(context));
							// newCard refers to the same object as the caller's card, so the
							// server id and state written here show up in the Card passed to the
							// callback.
							final Card newCard = card;
							newCard.setId(rOpenAccount.getCard_id());
							newCard.setState(State.NOACTIVE);
							cardLoad.setHard_sign(context);
							CardUtils.print("apply============download=====");
							// A null result from the download is reported as an interrupted
							// transfer.
							byte[] recvData = conn.filedownload(cardLoad.toFormString(context), callback);
							if(recvData != null){
								try {
									if (mCardManage.addCard(newCard, recvData)) {
										CardUtils.printLog("apply============apply success=====");
										// After the file has been stored, the session token is
										// replaced by the token held in the newly written card
										// data.
										ObjectStorage.setToken(context, getTransportationCard(newCard).getToken());
										card.setState(State.NORMAL);
										callback.onSuccess(card);
									} else {
										CardUtils.printLog("apply============apply false=====");
										card.setState(State.NOACTIVE);
										callback.onError(CloudError.GEN_FAIL,"生成卡数据失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									callback.onError(CloudError.ERR_PROCESS, "参数错误"+e.getMessage());
								}
							} else {
								callback.onError(CloudError.ERR_PROCESS, "错误中断");
							}
						} else {
							callback.onError(CloudError.ERR_NULL, "开户失败");
						}
					} else {
						callback.onError(CloudError.ERR_NULL, "开户失败");
					}
					// Reached at the end of run on every result path above, so Stop is lowered
					// after a success or a reported error.
					synchronized (lock) {
						getRuntime().Stop = false;
					}
					CardUtils.printLog("apply============stop is false=====count: "+getCount());
				}
			}));
		} catch(Exception e){
			callback.onError(CloudError.ERR_PROCESS, "参数错误");
			synchronized (lock) {
				getRuntime().Stop = false;
			}
			CardUtils.printLog("apply====Exception========stop is false=====count: "+getCount());
		}
		return 0;
	}
	
	/**
	 * Same as the three-argument form with an empty order number.
	 */
	public synchronized int applyCard(final Card card,
			final CardCallback callback) {
		return applyCard(card, callback, "");
	}
	
	/**
	 * Returns the first card in the list filtered by nProduct whose product code equals
	 * nProduct's. The list is fetched again on each pass. A null nProduct or any exception gives
	 * null.
	 */
	public synchronized Card getDefault(Card nProduct){
		Card ret = null;
		try{
			int size = mCardManage.getDefaultList(nProduct).size();
			for (int i = 0; i < size; i++){
				if(mCardManage.getDefaultList(nProduct).get(i).getCardProduct().equals(nProduct.getCardProduct())){
					ret = mCardManage.getDefaultList(nProduct).get(i);
					break;
				}
			}
		} catch (Exception e){		
		}
		return ret;
	}
	
	/**
	 * The list goes to onSuccess as returned by CardManage, even if it is null or empty.
	 */
	public synchronized int getCardDetail(Card card, CardListCallback callback){
		ArrayList<Card> lists = mCardManage.getCardList(card);
		callback.onSuccess(lists);
		return 0;
	}
	
	public synchronized TransportationCard getTransportationCard(Card card) {
		return mCardManage.getTransportationCard(card);
	}
	

	/**
	 * Reports false whenever history data is pending; otherwise it returns the stored card state.
	 */
	public synchronized boolean getCardState() {
		return  mCardManage.getHistory() == null ? mCardManage.getTransportationCardState() : false;
	}
	public synchronized int update(final CardCallback callback){
		return update(callback, false);
	}
	
	/**
	 * Takes one of three paths. With no history and either a forced update or a false card state,
	 * it queues a fresh download with model "0". With no history and a true state, it returns the
	 * first default card at once on the caller's thread. With pending history, it queues an upload
	 * of that data and then a download. It always returns 0, and errors go to the callback.
	 */
	private int update(final CardCallback callback, boolean isupdate) {
		int ret = 0;
		try {
			CardUtils.printLog("update()============isupdate:" + isupdate + "=====count: "+getCount());
			count++;
			final byte[] data = mCardManage.getHistory();
			CardUtils.printLog("^^:  "+ CardUtils.toHexString(data));
			if(data == null){
				// Example: a call with isupdate false while the stored state is true skips the
				// download and takes the immediate path.
				if(isupdate || !mCardManage.getTransportationCardState()){
					isupdate = true;
				}
				CardUtils.printLog("update()============isupdate:" + isupdate);
				if(isupdate){
					pool.execute(new Thread(new Runnable() {		
						@Override
						public void run() {
							CardUtils.printLog("update()============thread is run:");
							Card card = new Card();
							card.setCardType("0001");
							// Checked before Stop is raised, so this early return leaves the flag
							// unchanged.
							if (mCardManage.getDefaultList(card).isEmpty()) {
								callback.onError(CloudError.ERR_NULL, "未开通云卡信息");
								return;
							}
							synchronized (lock) {
								getRuntime().Stop = true;
							}
							final Card defaultCard = mCardManage.getDefaultList(card).get(0);
							RequestCloudCardDownload cardLoad = new RequestCloudCardDownload(
									ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
							cardLoad.setAuth_token(ObjectStorage.getToken(context));
							cardLoad.setUser_id(ObjectStorage.getUserId(context));
							// The card id comes from querying the default list again, with
							// defaultCard as the filter, rather than from defaultCard's own id.
							cardLoad.setCard_id(mCardManage.getDefaultList(defaultCard).get(0).getId());
							cardLoad.setCard_model("0");
							cardLoad.setHard_sign(context);
							cardLoad.setInstall_time(getInstallTime(context));
							CardUtils.printLog("update()============download=====");
							byte[] recvData = conn.filedownload(cardLoad.toFormString(context), callback);
							if(recvData != null){
								try {
									if (mCardManage.updataCard(defaultCard, recvData)) {
										CardUtils.printLog("updatacard success");
										ObjectStorage.setToken(context, getTransportationCard(mCardManage.getDefaultList(defaultCard).get(0)).getToken());
										defaultCard.setState(State.NORMAL);
										callback.onSuccess(defaultCard);
									} else {
										CardUtils.printLog("updatecard fail");
										defaultCard.setState(State.NOACTIVE);
										callback.onError(CloudError.GEN_FAIL,"生成卡数据失败");
									}
								} catch (Exception e) {
									CardUtils.printException(e);
									callback.onError(CloudError.ERR_PROCESS, "参数错误");
								}
							} else {
								callback.onError(CloudError.ERR_PROCESS, "错误中断");
							}
							synchronized (lock) {
								getRuntime().Stop = false;
							}
							CardUtils.printLog(" isupdate is true   unlock");
						}
					}));
				}else{
					// This path runs synchronously on the caller's thread and raises and lowers
					// Stop around the read.
					Card card = new Card();
					card.setCardType("0001");
					synchronized (lock) {
						getRuntime().Stop = true;
					}
					Card defaultCard = mCardManage.getDefaultList(card).get(0);
					callback.onSuccess(defaultCard);
					synchronized (lock) {
						getRuntime().Stop = false;
					}
				}
			} else {
				// Raised before queueing, for the same reason as in applyCard, and lowered at the
				// end of the queued task.
				synchronized (lock) {
					getRuntime().Stop = true;
				}
				CardUtils.printLog("update() Stop is true");
				pool.execute(new Thread(new Runnable() {
					
					@Override
					public void run() {
						CardUtils.printLog("update() run Thread");
						RequestCloudCousume cousume = new RequestCloudCousume(
								ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
						Card card = new Card();
						card.setCardType("0001");
						final Card defaultCard = mCardManage.getDefaultList(card).get(0);
						cousume.setCard_id(defaultCard.getId());
						cousume.setUser_id(ObjectStorage.getUserId(context));
						try {
							cousume.setTransFile(URLEncoder.encode(
									Base64.encodeToString(data, Base64.NO_WRAP), "utf-8"));
						} catch (UnsupportedEncodingException e) {
							cousume.setTransFile(Base64.encodeToString(data, Base64.NO_WRAP));
						}
						String result = conn.callNetRequestPost(cousume.toFormString(context));
						JsonResponseModel res = JsonResponseModel.getObject(result);
						if (JsonResponseModel.isSuccess(res)) {
							// The consume response's token is stored before the download request
							// reads it back, so this order has to be kept.
							ObjectStorage.setToken(context, res.getAuth_token());
							RequestCloudCardDownload cardLoad = new RequestCloudCardDownload(
									ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
							cardLoad.setAuth_token(ObjectStorage.getToken(context));
							cardLoad.setUser_id(ObjectStorage.getUserId(context));
							cardLoad.setCard_id(mCardManage.getDefaultList(defaultCard).get(0).getId());
							cardLoad.setCard_model("0");
							cardLoad.setHard_sign(context);
							cardLoad.setInstall_time(getInstallTime(context));
							byte[] recvData = conn.filedownload(cardLoad.toFormString(context), callback);
							if (recvData != null) {
								try {
									CardUtils.printLog("update() carddata download success");
									if (mCardManage.updataCard(defaultCard, recvData)) {
										CardUtils.printLog("update() updataCard  success");
										ObjectStorage.setToken(context, getTransportationCard(defaultCard).getToken());
										defaultCard.setState(State.NORMAL);
										callback.onSuccess(defaultCard);
									} else {
										CardUtils.printLog("update() updataCard  fail");
										defaultCard.setState(State.NOACTIVE);
										callback.onError(CloudError.GEN_FAIL,"生成卡数据失败");
									}
								} catch (Exception e) {
									callback.onError(CloudError.ERR_PROCESS, "参数错误");
								}
							} else {
								callback.onError(CloudError.ERR_PROCESS, "错误中断");
							}
						} else {
							callback.onError(CloudError.ERR_NULL, "上传交易失败");
						}
						synchronized (lock) {
							getRuntime().Stop = false;
						}
						CardUtils.printLog("update()  stop is unlock=====count: "+getCount());
					}
				}));
			}
		} catch (Exception e) {
			// Only exceptions from the synchronous part land here, because queued tasks fail on
			// the worker thread.
			callback.onError(CloudError.ERR_NULL, "更新异常");
		}
		return ret;
	}
	
	/**
	 * Static monitor that guards every write to Runtime.Stop. It is separate from the instance
	 * monitor that the synchronized methods hold, so worker threads can take it while a caller
	 * holds the instance monitor.
	 */
	protected static final Object lock = new Object();
	
	/**
	 * Requires a non-null card with a non-empty id and a non-empty transInfo; otherwise it reports
	 * ERR_PARAMS_EMPTY and returns -1. The queued task sends the recharge, stores the new token
	 * and then downloads the card with model "1" before updating it through CardManage. It returns
	 * 0 once the task is queued.
	 */
	public synchronized int rechargeCard(final Card card, final String transInfo, final CardCallback callback) {
		int ret = -1;
		if((card != null && !TextUtils.isEmpty(transInfo)) && 
				(!TextUtils.isEmpty(card.getId()))){
			synchronized (lock) {
				getRuntime().Stop = true;
			}
			CardUtils.printLog("rechargeCard  stop is true");
			pool.execute(new Thread(new Runnable() {
				@Override
				public void run() {
					CardUtils.printLog("rechargeCard  run thread");
					RequestCloudRecharge recharge = new RequestCloudRecharge(
							ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
					recharge.setUser_id(ObjectStorage.getUserId(context));
					recharge.setAuth_token(ObjectStorage.getToken(context));
					recharge.setCard_id(card.getId());
					recharge.setHard_sign(context);
					recharge.setTransInfo(transInfo);
					String result = conn.callNetRequestPost(recharge.toFormString(context));
					JsonResponseModel res = JsonResponseModel.getObject(result);
					if(JsonResponseModel.isSuccess(res)){
						ObjectStorage.setToken(context, res.getAuth_token());
						RequestCloudCardDownload cardLoad = new RequestCloudCardDownload(
								ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
						cardLoad.setAuth_token(ObjectStorage.getToken(context));
						cardLoad.setUser_id(ObjectStorage.getUserId(context));
						cardLoad.setCard_id(card.getId());
						cardLoad.setCard_model("1");
						cardLoad.setHard_sign(context);
						cardLoad.setInstall_time(getInstallTime(context));
						byte[] recvData = conn.filedownload(cardLoad.toFormString(context), callback);
						if(recvData != null){
							try {
								CardUtils.printLog("rechargeCard  updatecard====");
								if (mCardManage.updataCard(card, recvData)) {
									CardUtils.printLog("rechargeCard updatecard success ");
									ObjectStorage.setToken(context, getTransportationCard(card).getToken());
									card.setState(State.NORMAL);
									callback.onSuccess(card);
								} else {
									CardUtils.printLog("rechargeCard updatecard fail ");
									card.setState(State.NOACTIVE);
									callback.onError(CloudError.GEN_FAIL, "生成卡数据失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								callback.onError(CloudError.ERR_PROCESS, "参数错误");
							}
						} else{
							callback.onError(CloudError.ERR_PROCESS, "错误中断");
						}
					} else {
						callback.onError(CloudError.ERR_NULL, "无返回结果");
					}
					synchronized (lock) {
						getRuntime().Stop = false;
					}
					CardUtils.printLog("rechargeCard  Stop unlock");
				}
			}));
			ret = 0;
		} else {
			callback.onError(CloudError.ERR_PARAMS_EMPTY, "参数为空");
		}
		return ret;
	}
	/**
	 * Blocks the calling thread. page and count must not be null when a card is given, because
	 * toString is called on them. The parameter count hides the field of the same name. It returns
	 * the raw response detail string, or null when the card is null or the request fails.
	 */
	public synchronized String getOnLineTransactionList(Card card, Integer page, Integer count){
		String ret = null;
		if(card != null){
			RequestCloudRecord record = new RequestCloudRecord(
					ObjectStorage.getAppId(context), ObjectStorage.getTerminal(context));
			record.setAuth_token(ObjectStorage.getToken(context));
			record.setCard_id(card.getId());
			record.setCount(count.toString());
			record.setPage(page.toString());
			record.setUser_id(ObjectStorage.getUserId(context));
			String result = conn.callNetRequestPost(record.toFormString(context));
			JsonResponseModel res = JsonResponseModel.getObject(result);
			if(JsonResponseModel.isSuccess(res)){
				ObjectStorage.setToken(context, res.getAuth_token());
				ret = res.getResponse_detail();
			}
		}
		return ret;
	}
	/**
	 * Shared by all instances and filled once by getDeviceId.
	 */
	protected static byte[] device = null;
	/**
	 * Copies the device id bytes into a zero-padded 16-byte buffer. A 15-byte id fills 15 bytes
	 * and leaves one zero, while an id of 16 or more bytes copies only its first 8 bytes and
	 * leaves eight zeros. Any exception, such as a null id or a denied permission, leaves a fresh
	 * all-zero buffer.
	 */
	private byte[] getDeviceId(){
		if(device == null){
			device = new byte[16];
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				byte[] id = tm.getDeviceId().getBytes();
				if(id.length < 16)
					 System.arraycopy(id, 0, device, 0, id.length);
				else 
					System.arraycopy(id, 0, device, 0, 8);
			} catch (Exception e) {
				device = new byte[16];
			}
		}
		return device;
	}
	/**
	 * Formats the app's first install time with the pattern yyyy-MM-dd HH:mm:ss in the device's
	 * default time zone, and returns an empty string if the package lookup fails.
	 */
	private String getInstallTime(Context context){
		String ret = "";
		try {   
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);	
			Date date = new Date(pi.firstInstallTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
			ret = sdf.format(date);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();   
		}
		return ret;
	}
}
