/*
 * Loads resources and layouts from a separate APK file at a given path, and reads that APK's app
 * details, using reflection on Android framework internals. getPluginAssetMgr points a new
 * AssetManager at the APK. getPluginRes wraps it in Resources, and getPluginTheme builds a theme
 * on those resources. inflate lazily prepares the theme field, the theme and the resources, caches
 * them in fields shared across calls, and then inflates a plugin layout for a host activity.
 * getApkFileInfo works separately: it parses the APK and builds its own resources to fill an
 * AppInfo.
 */
package com.belneno.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ResManager {
	private final String TAG = "ResManager";
    public Context mContext;
    private View mView;
    private String mApkPath;
    /**
     * Built once, on the first getPluginTheme call, and reused afterwards; later rebuilds of
     * mResources do not replace it.
     */
    private Resources.Theme mPluginTheme;
    /**
     * Replaced by a new Resources object on every getPluginRes call.
     */
    private Resources mResources;
    private AssetManager mAssetManager;
    /**
     * Reflective handle to ContextThemeWrapper's private mTheme field; stays null if the lookup
     * failed.
     */
    private Field mThemeField;
     
    public ResManager(Context context,String path){
        this.mContext = context;
        this.mApkPath = path;
    }
     
    /**
     * Each call constructs a fresh AssetManager and replaces mAssetManager, then adds the APK path
     * through the hidden addAssetPath method. On failure it only logs, so the returned manager may
     * be null, the previous one, or one without the APK path.
     */
    public AssetManager getPluginAssetMgr() {
        try {
            Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
            Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[])null);
            mAssetManager = (AssetManager) assetMagCt.newInstance((Object[])null);
             
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", new Class[] { String.class });
            assetMag_addAssetPathMtd.invoke(mAssetManager, new Object[] { mApkPath });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getPluginAssetMgr is error");
        }
        return mAssetManager;
    }
     
    /**
     * Screen metrics are reset to defaults rather than copied from the host, while the
     * configuration comes from the host context. An existing asset manager is reused, and one is
     * created only when none is stored.
     */
    public Resources getPluginRes(){
        DisplayMetrics metrics = new DisplayMetrics(); 
        metrics.setToDefaults();  
        Configuration con = mContext.getResources().getConfiguration();
        if(mAssetManager == null){
        	mAssetManager = getPluginAssetMgr();
        }
        mResources = new Resources(mAssetManager,metrics,con);
        return mResources;
    }
    
    /**
     * Makes the private field accessible so inflate can read and replace an activity's theme. Any
     * throwable is logged, and the cached value is returned, possibly null.
     */
    private Field getActivityThemeField() {
        try {
            Class<?> themeWrapperClass = Class.forName("android.view.ContextThemeWrapper");
            mThemeField = themeWrapperClass.getDeclaredField("mTheme");
            mThemeField.setAccessible(true);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "getActivityThemeField is error");
        }
        return mThemeField;
    }
     
    /**
     * Creates the theme only on the first call, filling mResources first if needed. The style id
     * comes from getInnerRIdValue, so it is -1 when that lookup fails.
     */
    private Resources.Theme getPluginTheme(){
    	Log.i(TAG, "getPluginTheme is start");
    	 if(mPluginTheme == null){
             if(mResources == null){
                 getPluginRes();
             }
             mPluginTheme = mResources.newTheme();
             // 通过反射获取系统内部 R.style.Theme 的值
             int themeResourceId = getInnerRIdValue("com.android.internal.R.style.Theme");
             mPluginTheme.applyStyle(themeResourceId, true);
             Log.d(TAG, "themeResourceId:"+themeResourceId);
         }
    	 Log.i(TAG, "getPluginTheme is end");
    	 return mPluginTheme;
    }
    
    /**
     * Turns a dotted reference into the int value of a static field of a nested R class. For
     * "com.android.internal.R.style.Theme": rPath is "com.android.internal.R", fieldName is
     * "Theme", typePath is "com.android.internal.R.style", type is "style", and className is
     * "com.android.internal.R$style". Returns -1 if any step throws, such as a missing class or
     * field.
     */
    private int getInnerRIdValue(String rString) {
    	Log.i(TAG, "getInnerRIdValue is start");
        int value = -1;
        try {
            String rPath = rString.substring(0, rString.indexOf(".R.") + 2);
            int pos = rString.lastIndexOf(".");
            String fieldName = rString.substring(pos+1, rString.length());
            String typePath = rString.substring(0, pos);
            String type = typePath.substring(typePath.lastIndexOf(".")+1, typePath.length());
            String className = rPath + "$" + type;
            Class<?> cls = Class.forName(className);
            Field field = cls.getDeclaredField(fieldName);
            // Null receiver because R fields are static.
            value = field.getInt(null);
            Log.d(TAG,"getInnderR rStrnig:"+typePath);
            Log.d(TAG,"getInnderR className:"+className);
            Log.d(TAG,"getInnderR fieldName:"+fieldName);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "getInnerRIdValue is error");
        }
        Log.i(TAG, "getInnerRIdValue is end");
        return value;
    }
     
    /**
     * Returns null if anything throws, for example when activity is not a ContextThemeWrapper and
     * the field read fails. The theme is prepared before the resources, and getPluginTheme already
     * creates mResources when it is missing.
     */
    public View inflate(Context activity, int resource, ViewGroup root) {
    	Log.i(TAG, "inflate is start");
    	View view = null;
        try {
        	if(mThemeField == null){
        		getActivityThemeField();
        	}
        	if(mPluginTheme == null){
                getPluginTheme();
            }
        	if(mResources ==null){
                getPluginRes();
            }
            // Saved so the finally block can restore the activity's own theme.
            Resources.Theme inputActivityTheme = (Resources.Theme)mThemeField.get(activity);
            if(mPluginTheme == null){
            	Log.i(TAG, "mPluginTheme aa is null");
            }
            if(mThemeField == null){
            	Log.i(TAG, "mThemeField aa is null");
            }
            // Swap the activity's theme for the plugin theme only while inflating, so theme
            // attributes in the plugin layout resolve against the plugin's resources; the saved
            // theme is put back after inflation, also when inflation throws.
            mThemeField.set(activity, mPluginTheme);
            try {
                // The id is looked up in the plugin resources, so it must come from the plugin
                // APK.
                XmlResourceParser inputXmlResourceParser = mResources.getXml(resource);
                // With a non-null root, the view is attached to root and root is returned; with
                // null, the inflated view itself is returned.
                view = LayoutInflater.from(activity).inflate(inputXmlResourceParser, root);
            } finally {
                mThemeField.set(activity, inputActivityTheme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "mThemeField:"+mThemeField);
        Log.d(TAG, "mPluginTheme:"+mPluginTheme);
        Log.d(TAG, "mView:"+mView);
        Log.i(TAG, "inflate is end");
        return view;
    }
    
    /**
     * Returns null when the file is missing, when its name does not end in ".apk" (case ignored,
     * so "X.APK" passes), when parsing yields no package or application info, or on any exception.
     */
    public AppInfo getApkFileInfo() {
    	System.out.println(this.mApkPath);
        File apkFile = new File(this.mApkPath);
        if (!apkFile.exists() || !this.mApkPath.toLowerCase().endsWith(".apk")) {
            System.out.println("文件路径不正确");
            return null;
        }
        String PATH_PackageParser = "android.content.pm.PackageParser";
        String PATH_AssetManager = "android.content.res.AssetManager";
        try {
            // 反射得到pkgParserCls对象并实例化,无参数
            Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
            Class<?>[] typeArgs = new Class<?>[0];
            Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
            Object[] valueArgs = new Object[0];
            Object pkgParser = pkgParserCt.newInstance(valueArgs);
            // 反射pkgParser_parsePackageMtd方法，有参数
        	typeArgs = new Class<?>[2];
            typeArgs[0] = File.class;
            typeArgs[1] = int.class;
            // Uses the hidden PackageParser.parsePackage(File, int); the flags argument is 0.
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
            valueArgs = new Object[2];
            valueArgs[0] = new File(this.mApkPath);
            valueArgs[1] = 0;
            Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
            if (pkgParserPkg == null) {
                return null;
            }
         // 应用程序信息包
            Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
            if (appInfoFld.get(pkgParserPkg) == null) {
                return null;
            }
            ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
         // assetMag.addAssetPath(string);---->invoke
            Class<?> assetMagCls=Class.forName(PATH_AssetManager);
            // A separate AssetManager, so mAssetManager and mResources are left untouched.
            Object assetMag=assetMagCls.newInstance();
            typeArgs = new Class<?>[1];
            typeArgs[0] = String.class;
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
            valueArgs = new Object[1];
            valueArgs[0] = mApkPath;
            assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
            
            Class<?> resourcesCls = Resources.class;
     
         // 此处的mContext，是宿主的mContext
            Resources res = mContext.getResources();
            typeArgs = new Class<?>[3];
            // The constructor is looked up with the runtime classes of the host's metrics and
            // configuration. Unlike getPluginRes, these resources use the host's display metrics.
            typeArgs[0] = assetMag.getClass();
            typeArgs[1] = res.getDisplayMetrics().getClass();
            typeArgs[2] = res.getConfiguration().getClass();
            Constructor<?> resourcesCt = resourcesCls.getConstructor(typeArgs);
            valueArgs = new Object[3];
            valueArgs[0] = assetMag;
            valueArgs[1] = res.getDisplayMetrics();
            valueArgs[2] = res.getConfiguration();
            res = (Resources) resourcesCt.newInstance(valueArgs);
     
            AppInfo appInfo = new AppInfo();
            if (info == null) {
                return null;
            }
            // A zero id means the manifest declares no icon, so the icon is left unset.
            if (info.icon != 0) {
         // 此处的res，是插件的里面的res包，获取drawable文件
                Drawable icon = res.getDrawable(info.icon);
                appInfo.setAppIcon(icon);
            }
            // Without a label resource, the file name minus its last extension is used; "demo.apk"
            // becomes "demo".
            if (info.labelRes != 0) {
         // 此处的res，是插件的里面的res包，获取string文件
                String name = (String) res.getText(info.labelRes);
                appInfo.setAppName(name);
            } else {
                String apkName = apkFile.getName();
                appInfo.setAppName(apkName.substring(0, apkName.lastIndexOf(".")));
            }
            String pkgName = info.packageName;
            appInfo.setPackageName(pkgName);
         // 得到packagemanager对象
            PackageManager pm = this.mContext.getPackageManager();
         // 得到pinfo对象
            PackageInfo packageInfo = pm.getPackageArchiveInfo(this.mApkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                appInfo.setVersionName(packageInfo.versionName);
                appInfo.setVersionCode(packageInfo.versionCode);
            }
            return appInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
