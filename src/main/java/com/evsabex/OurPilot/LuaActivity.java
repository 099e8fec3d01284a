/*
 * Exposes device and activity services as methods that each take a MessagePack-encoded map of
 * arguments and return a MessagePack-encoded map or null. Each call builds its own ObjectMapper
 * over MessagePackFactory, reads the keys it needs, acts on the activity, and swallows any
 * exception, so bad or missing input yields null instead of a crash. No state is kept between
 * calls; results come from the activity's current intent, orientation and permission grants.
 */
package com.evsabex.OurPilot;

import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hjq.permissions.XXPermissions;
import com.evsabex.OurUI.uiActivity;

import java.util.HashMap;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class LuaActivity extends uiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back presses are forwarded through J2N with the tag backPressed and super is not called,
        // so the default back handling does not run here.
        J2N("backPressed");
    }

    //判断是否竖屏
    public byte[] isPortrait(byte[] args){
        byte[] res=null;
        try {
            ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Object> objMap = new HashMap<String, Object>();
            // The result map is {portrait: boolean}; if encoding fails, the catch leaves res null.
            objMap.put("portrait",isPortrait(this));
            res = messagePackObjectMapper.writeValueAsBytes(objMap);
        } catch (Exception e) {

        }
        return res;
    }

    //设置方向 0横屏 1竖屏
    public byte[] setOrient(byte[] args){
        try {
            // Defaults to 0, so a missing orient key requests landscape; Android's orientation
            // constants map 0 to landscape and 1 to portrait.
            int value=0;
            ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Object> objMap = messagePackObjectMapper.readValue(args, new TypeReference<Map<String,Object>>() {});

            if(objMap.containsKey("orient")){
                // The value is parsed from its string form, so 1 or "1" both give portrait; a
                // non-numeric value throws, is caught and leaves the orientation unchanged.
                value=Integer.valueOf(objMap.get("orient").toString());
            }

            setRequestedOrientation(value);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 显示Toast
     */
    public byte[] showToast(byte[] args){
        try {
            String text=null;
            ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Object> objMap = messagePackObjectMapper.readValue(args, new TypeReference<Map<String,Object>>() {});

            if(objMap.containsKey("text")){
                text = objMap.get("text").toString();
            }

            OurApp app= OurApp.app();
            // Nothing is shown when the app instance is unavailable or the text key is absent; the
            // method always returns null.
            if(app!=null&&text!=null){
                app.showToast(text);
            }

        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 获取Intent的数据
     */
    public byte[] getIntentExtra(byte[] args){
        try {
            String key=null;
            String data=null;

            Intent intent=getIntent();
            if(intent!=null){
                ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
                Map<String,Object> objMap = messagePackObjectMapper.readValue(args, new TypeReference<Map<String,Object>>() {});

                if(objMap.containsKey("name")){
                    key = objMap.get("name").toString();
                }
                if(key!=null){
                    // getStringExtra yields null when the extra is missing or is not a String,
                    // which makes the method return null.
                    data=intent.getStringExtra(key);
                }
            }

            if(data!=null){
                ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
                Map<String,Object> objMap = new HashMap<String, Object>();
                // The reply is keyed by the requested name, e.g. args {name: url} with an extra
                // url=abc returns {url: abc}.
                objMap.put(key,data);
                return messagePackObjectMapper.writeValueAsBytes(objMap);
            }

        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 请求权限
     */
    public byte[] requestPermission(byte[] args){
        try {
            String permission=null;
            ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Object> objMap = messagePackObjectMapper.readValue(args, new TypeReference<Map<String,Object>>() {});

            if(objMap.containsKey("permission")){
                permission = objMap.get("permission").toString();
                // No callback is passed, so the grant outcome is not reported back; callers can
                // query hasPermission afterwards.
                XXPermissions.with(this).permission(permission).request(null);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 判断是否已经获得授权
     */
    public byte[] hasPermission(byte[] args){
        try {
            ObjectMapper messagePackObjectMapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Object> objMap = messagePackObjectMapper.readValue(args, new TypeReference<Map<String,Object>>() {});

            if(objMap.containsKey("permission")){
                String permission=objMap.get("permission").toString();
                boolean has=XXPermissions.isGranted(this,permission);
                Map<String,Object> objMapRet = new HashMap<String, Object>();
                // Returns {has: boolean}; without a permission key the method falls through to
                // null.
                objMapRet.put("has",has);
                return messagePackObjectMapper.writeValueAsBytes(objMapRet);
            }
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public String getUIClass() {
        return "LuaActivity";
    }
}
