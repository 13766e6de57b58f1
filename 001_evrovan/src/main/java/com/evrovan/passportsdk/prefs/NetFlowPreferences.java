/*
 * Stores traffic counters and a start timestamp as decimal strings in the "pp_netflow" preferences
 * file, through BasePreferences. The inner NetFlowPrefsEntity builds each counter key from network
 * type, direction and protocol. writeHTTP, writeTCP, readHttp and readTcp fill an entity and go
 * through writeNetFlow or readNetFlow, which reach the file via writeData and readData. Read-back
 * values are parsed to int or long, with 0 for a missing entry.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.text.TextUtils;

/**
 * Lazily created singleton; it keeps the Context from the first getInstance call and ignores any
 * later ones.
 */
public class NetFlowPreferences {
    
    private static final String FILE_NAME = "pp_netflow";
    
    private static NetFlowPreferences mInstatnce;
    
    private Context mContext;
    
    private NetFlowPreferences(Context context){
        mContext = context;
    }
    
    public static synchronized NetFlowPreferences getInstance(Context context){
        if(null == mInstatnce){
            mInstatnce = new NetFlowPreferences(context);
        }
        return mInstatnce;
    }
    
    /**
     * Records one counter value for HTTP under a key such as "wifi_down_http". The value replaces
     * the stored one and is not added to it.
     */
    public void writeHTTP(boolean isWifi, boolean isUp, int value) {
        NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
        entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_HTTP);
        entity.setUp(isUp);
        entity.setWifi(isWifi);
        
        writeNetFlow(entity, value);
    }
    
    public void writeTCP(boolean isWifi, boolean isUp, int value) {
        NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
        entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_TCP);
        entity.setUp(isUp);
        entity.setWifi(isWifi);
        
        writeNetFlow(entity, value);
    }
    
    /**
     * The int is stored as its decimal text, so 1024 is written as "1024".
     */
    public void writeNetFlow(NetFlowPrefsEntity entity, int value){
        writeData(entity.getString(), value+"");
    }
    
    public void writeStartTime(long value){
        writeData("start_time", value+"");
    }
    
    /**
     * An empty key is dropped silently, so nothing is written.
     */
    private void writeData(String key, String value){
        if(TextUtils.isEmpty(key)){
            return;
        }
        
        BasePreferences.writeStringPrefs(mContext, FILE_NAME, key, value);
    }
    
    public int readHttp(boolean isWifi, boolean isUp){
        NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
        entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_HTTP);
        entity.setUp(isUp);
        entity.setWifi(isWifi);
        
        return readNetFlow(entity);
    }
    
    public int readTcp(boolean isWifi, boolean isUp){
        NetFlowPrefsEntity entity = new NetFlowPrefsEntity();
        entity.setProtocol(NetFlowPrefsEntity.PROTOCOL_TCP);
        entity.setUp(isUp);
        entity.setWifi(isWifi);
        
        return readNetFlow(entity);
    }
    
    /**
     * A null entity yields 0 without touching the file. A stored value that is not a valid int
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int readNetFlow(NetFlowPrefsEntity entity){
        if(null == entity){
            return 0;
        }
        String value = readData(entity.getString());
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Integer.parseInt(value);
        }
    }
    
    public long readStartTime(){
        String value = readData("start_time");
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Long.parseLong(value);
        }
    }
    
    /**
     * A missing key returns the default "0", which parses to 0 in both readers. An empty key
     * returns null, which the readers also treat as 0.
     */
    private String readData(String key){
        if(TextUtils.isEmpty(key)){
            return null;
        }
        
        return BasePreferences.readStringPrefs(mContext, FILE_NAME, key, "0");
    }
    
    /**
     * Non-static inner class, so instances need an enclosing NetFlowPreferences. The outer read
     * and write methods create them.
     */
    public class NetFlowPrefsEntity{
        
        public static final String PROTOCOL_HTTP = "http";
        public static final String PROTOCOL_TCP = "tcp";
        
        private static final String DIVIDER = "_";
        
        private boolean isWifi;
        private boolean isUp;
        private String protocol;
        
        public boolean isUp() {
            return isUp;
        }
        
        public void setUp(boolean isUp) {
            this.isUp = isUp;
        }
        
        public boolean isWifi() {
            return isWifi;
        }
        
        public void setWifi(boolean isWifi) {
            this.isWifi = isWifi;
        }
        
        public String getProtocol() {
            return protocol;
        }
        
        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }
        
        /**
         * Joins network, direction and protocol with "_". For example isWifi=false, isUp=true and
         * protocol "tcp" give "3G_up_tcp". Readers and writers must build the same key to share a
         * counter.
         */
        public String getString(){
            String str = "";
            if(isWifi){
                str += "wifi";
            }else{
                str += "3G";
            }
            str += DIVIDER;
            if(isUp){
                str += "up";
            }else{
                str += "down";
            }
            str += DIVIDER;
            str += protocol;
            return str;
        }
    }
}
