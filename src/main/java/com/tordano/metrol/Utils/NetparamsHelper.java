/*
 * Builds and reads the encrypted request format used with the server. Request key/value pairs
 * become a flat JSON object, which is 3DES-encrypted through DES3Utils and Base64-encoded into the
 * value p. p is signed with an HMAC-MD5 keyed by Config.appsecret and sent with Config.appkey as
 * the p, appkey and sign parameters. Responses are unwrapped the reverse way: URL-decode,
 * Base64-decode, then 3DES-decrypt. The class holds no state, so its methods can be called in any
 * order.
 */
package com.tordano.metrol.Utils;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import android.util.Pair;

import com.tordano.metrol.config.Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NetparamsHelper {
    public NetparamsHelper(){
        
    }
    
    /*
     * 使用3DES加密
     * return : a encode buffer, or byte buffer
     */
    public byte[] desEncrypt(String data){
        // getBytes uses the platform default charset, so the encrypted bytes of non-ASCII text
        // depend on the device encoding.
        return DES3Utils.encryptMode(data.getBytes());
    }
    public String base64Encrypt(byte bbuff[]) {
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encodeBuffer(bbuff);
    }
    public byte[] base64Decode(String base64Str){
        BASE64Decoder decoder = new BASE64Decoder();
        byte[] byteArray = null;
        // On a decode failure the stack trace is printed and null is returned instead of an
        // exception.
        try {
            byteArray = decoder.decodeBuffer(base64Str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }
    
    public String hMacMd5Encode(String data){
        return HMacMD5.getHmacMd5Str(Config.appsecret, data);
    }
    public byte[] desDecode(byte buff[]){
        return DES3Utils.decryptMode(buff);
    }
    
    /*
     * 获取值p
     * 1. 输入 json { "a":"ac", "b":"bc" }
     * 2. 使用 DES3 加密
     * 3. 转换成 base64Encrypt
     */
    public String json2PValue(String src){
        return base64Encrypt(desEncrypt(src));
    }
    /*
     * 获取值sign,密钥使用appsecret
     * sign=md5hmac(src)
     */
    public Pair<String, String> getSignPair(String src){
        return new Pair<String, String>("sign", hMacMd5Encode(src));
    }
    /*
     * 生成简单的json字符串
     */
    public String GenerateSimpleJson(List<Pair<String, String>> keyAndV){
        StringBuilder b = new StringBuilder();
        b.append("{");
        for(Pair<String, String> p : keyAndV){
            // JSONObject.quote adds the surrounding quotes and escapes, so every key and value is
            // emitted as a JSON string, never as a number.
            b.append(JSONObject.quote(p.first) + ":");
            b.append(JSONObject.quote(p.second) + ",");
        }
        // The comma after the last pair is the final character appended, so lastIndexOf finds it
        // even when values contain commas. For example, pairs (a,ac),(b,bc) build
        // {"a":"ac","b":"bc", before this step.
        b.replace(b.lastIndexOf(","), b.length(), "");
        b.append("}");
        return b.toString();
    }
    /*url encode*/
    public String urlEncode(String str){
        String encodedStr = null;
        try {
            // UTF-8 is a standard charset on every Java platform, so this checked exception does
            // not arise in practice.
            encodedStr = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedStr;
    }
    /*url decode*/
    public String urlDecode(String str){
        String decodedStr = null;
        try {
            decodedStr = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedStr;
    }
    /*
     * 获取客户端HTTP请求的参数
     */
    public List<NameValuePair> getReqParamsWithAppkey(String pV, String signV){
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("p", pV));
        paramsList.add(new BasicNameValuePair("appkey", Config.appkey));
        paramsList.add(new BasicNameValuePair("sign", signV));
        return paramsList;
    }
    /**
     * Holds the same three parameters as the list form, but in a map, so their order is not kept.
     */
    public Map<String, String> getReqMapParamsWithAppkey(String pV, String signV){
        Map<String, String> map = new HashMap<String, String>();
        map.put("p", pV);
        map.put("appkey", Config.appkey);
        map.put("sign", signV);
        return map;
    }
    /*
     * 对明文数据进行整理，返回 p 和 sign
     * param : 明文数据
     * return : <p, sign>, both not url-encoded
     * 1. 首先生成 json { "a":"ac", "b":"bc" }
     * 2. 使用 DES3 加密
     * 3. 转换成 base64Encrypt, 得到 p
     * 4. sign = md5hmac(p)
     */
    public Pair<String, String> getPAndSignPair(List<Pair<String, String>> keyAndV){
        String jsonStr = GenerateSimpleJson(keyAndV);
        String pValueNoUrlEncode = json2PValue(jsonStr);
        // The signature covers the Base64 text p rather than the plaintext JSON, so a verifier
        // must recompute it from p itself.
        String signVNoUrlEncode = hMacMd5Encode(pValueNoUrlEncode);
        return Pair.create(pValueNoUrlEncode, signVNoUrlEncode);
    }
    /*获取timestamp*/
    public String getTimestamp(){
        Date d = new Date();
        long times = d.getTime();
        String s = String.valueOf(times);
        // Dropping the last three digits of the millisecond count gives whole seconds, truncated
        // rather than rounded; 1234567890123 becomes 1234567890.
        return s.substring(0, s.length() - 3);
    }
    
    
    /*
     * 对明文数据进行整理，返回最终的post参数
     * params : <Key, Value> not Url-encoded
     * return : map with p, appkey and sign
     * 这里的加解密使用如下的方法:
     * 1. 首先生成 json { "a":"ac", "b":"bc" }
     * 2. 使用 DES3 加密
     * 3. 转换成 base64Encrypt
     *     p=XXXX
     */
    public Map<String, String> encodeServerReq(List<Pair<String, String>> keyAndV){
        // The map values are not URL-encoded; encoding is left to the sender.
        Pair<String, String> pAndSign = getPAndSignPair(keyAndV);
        return getReqMapParamsWithAppkey(pAndSign.first, pAndSign.second);
    }
    /*
     * 对服务器响应进行解密
     * url decode -> base64 decode -> DES3 解密
     */
    public String decodeServerResp(String resp){
        // The decrypted bytes are turned back into text with the platform default charset.
        return new String(desDecode(base64Decode(urlDecode(resp))));
    }
}
