// Stand-in for Capacitor's Android runtime (not served by any registry reachable here): only what this app uses,
// with callPluginMethod as the web side's way in. There is no WebView: a caller in Java plays the app's JavaScript.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hosts the bridge: one instance of each registered plugin, under its @CapacitorPlugin name. */
public class BridgeActivity extends Activity {

    /** Plugin permission requests are numbered from here, apart from the app's own request codes. */
    private static final int FIRST_PLUGIN_REQUEST_CODE = 10000;

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionAnswers = new HashMap<>();
    private int nextRequestCode = FIRST_PLUGIN_REQUEST_CODE;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** What the app's JavaScript does with PluginName.methodName(data); the answer goes to listener. */
    public void callPluginMethod(String pluginName, String methodName, JSONObject data, PluginCall.Listener listener) {
        PluginCall call = new PluginCall(data, listener);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void requestPluginPermissions(String[] permissions, Runnable onAnswer) {
        // Capacitor itself asks for plugin permissions through activity result launchers, not
        // request codes. Here, each request takes the next code from 10000, and its answer runs
        // once, on the matching result, and is then dropped.
        int requestCode = nextRequestCode++;
        permissionAnswers.put(requestCode, onAnswer);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable answer = permissionAnswers.remove(requestCode);
        if (answer != null) {
            answer.run();
        }
    }
}
