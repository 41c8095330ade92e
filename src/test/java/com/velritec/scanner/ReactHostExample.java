/*
 * Sets up a small React Native host on Robolectric so the app package's native modules and view
 * managers can be driven from Java. start builds the context on a proxy CatalystInstance, resumes
 * an activity, registers each module by name, and creates each manager's view at 600x800. call and
 * command look members up by "Name.member", invoke them and then settle the main looper. Callbacks
 * and device events are added to the shared results and events lists and passed to print, which
 * also saves any Base64 image into out. run feeds -Dcalls through this path.
 */
package com.velritec.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.SystemLoadLibraryWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velritec.scanner.tool.Base64BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays React Native's part, whose JavaScript engine is native code that can't run on the JVM:
 * a ReactApplicationContext on the app's Application whose device events are printed, a resumed
 * activity, and the app package's modules and views. Run as the README shows, it makes the calls
 * of -Dcalls ("Module.method args; ViewName.command args") and writes Base64 images into -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    public ReactApplicationContext reactContext;
    public AppCompatActivity activity;
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final Map<String, ViewManager> managers = new HashMap<>();
    /**
     * Keyed by manager name, with one view per manager, created in start.
     */
    public final Map<String, View> views = new HashMap<>();
    /** Device events as {name, payload}, and each callback's arguments, in order. */
    public final List<Object[]> events = new ArrayList<>();
    public final List<Object[]> results = new ArrayList<>();
    /**
     * Folder for the images print writes; it is null unless run sets it, so elsewhere print only
     * prints.
     */
    private File out;

    public static ReactHostExample start() {
        ReactHostExample host = new ReactHostExample();
        Application app = RuntimeEnvironment.getApplication();
        host.reactContext = new ReactApplicationContext(app);
        // Gives the context the proxy bridge below, so its queue and JS-module lookups work
        // without native code.
        host.reactContext.initializeWithInstance(host.catalystInstance());
        // Granted up front so any code that checks WRITE_EXTERNAL_STORAGE finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Marks the context resumed with this activity, so the context reports it as the current
        // activity.
        host.reactContext.onHostResume(host.activity);
        // View managers build their views on a themed context that wraps this activity.
        ThemedReactContext themed = new ThemedReactContext(host.reactContext, host.activity);
        ScannerPackage scannerPackage = new ScannerPackage();
        for (NativeModule module : scannerPackage.createNativeModules(host.reactContext)) {
            host.modules.put(module.getName(), module);
        }
        // Tags start at 1 and rise by one per manager, so each view gets its own tag.
        int tag = 1;
        for (ViewManager manager : scannerPackage.createViewManagers(host.reactContext)) {
            View view = manager.createView(tag++, themed, null, null, null);
            // React Native lays every view out at the size that JavaScript gives it.
            host.activity.addContentView(view, new ViewGroup.LayoutParams(600, 800));
            host.managers.put(manager.getName(), manager);
            host.views.put(manager.getName(), view);
        }
        host.settle();
        return host;
    }

    private CatalystInstance catalystInstance() {
        // React Native's bridge loads its native libraries as soon as its classes are touched; none
        // can run on the JVM, so their loading is skipped.
        SoLoader.setSystemLoadLibraryWrapper(new SystemLoadLibraryWrapper() {
            @Override
            public void loadLibrary(String libName) {
            }
        });
        // Real queue threads; an exception on any of them is rethrown wrapped in a
        // RuntimeException.
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
        // Every call on this emitter proxy is recorded and printed, with args[0] taken as the
        // event name and args[1] as its data.
        Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceEventManagerModule.RCTDeviceEventEmitter.class}, (proxy, method, args) -> {
                    events.add(args);
                    print("event " + args[0], args[1]);
                    return null;
                });
        // The proxy bridge answers only what the context needs: the queue config, and the emitter
        // for any JS module asked for. hashCode and equals go by identity so the proxy can sit in
        // maps, and every other method returns null.
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration": return queues;
                        case "getJSModule": return emitter;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return null;
                    }
                });
    }

    /** Calls a @ReactMethod, such as call("OpenCVTool.gray", path); returns the last callback's arguments. */
    public Object[] call(String name, Object... args) throws Exception {
        // The name must be "Module.method"; the part before the dot picks the module from modules.
        String[] parts = name.split("\\.");
        NativeModule module = modules.get(parts[0]);
        // getMethods includes inherited public methods, and the first @ReactMethod with a matching
        // name is used, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // i walks the Java parameters and a walks the supplied args, and a Callback
                // parameter uses no arg. For example, gray(String, Callback) with args {path} gets
                // {path, callback}.
                for (int i = 0, a = 0; i < types.length; i++) {
                    values[i] = types[i] == Callback.class
                            ? (Callback) result -> { results.add(result); print("callback " + name, result.length > 0 ? result[0] : null); }
                            : convert(types[i], args[a++]);
                }
                method.invoke(module, values);
                settle();
                // results is shared across calls, so a call that fires no callback returns the
                // previous call's result.
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + name);
    }

    /** Sends a view manager command, such as command("SmartCropView.image_crop"). */
    public void command(String name, Object... args) {
        String[] parts = name.split("\\.");
        ViewManager manager = managers.get(parts[0]);
        // The id found under the name in getCommandsMap is what receiveCommand dispatches on.
        Integer commandId = (Integer) manager.getCommandsMap().get(parts[1]);
        // JavaOnlyArray.of wraps the args as a ReadableArray, so the manager reads them as it
        // would reads arguments sent from JavaScript.
        manager.receiveCommand(views.get(parts[0]), commandId, JavaOnlyArray.of(args));
        settle();
    }

    /** Lets the main looper and the work that background threads hand back to it finish. */
    public void settle() {
        // Twenty rounds of idling, each followed by a 10 ms sleep, give background threads about
        // 200 ms to post results back. The last idle runs whatever they posted during the final
        // sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns a command-line string into the primitive a parameter needs; for example, "3" becomes 3
     * for an int parameter. Non-strings, String parameters and other types pass through unchanged,
     * and a malformed number throws NumberFormatException.
     */
    private static Object convert(Class<?> type, Object value) {
        if (!(value instanceof String) || type == String.class) return value;
        String text = (String) value;
        if (type == int.class) return Integer.parseInt(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        return value;
    }

    /** A word from the command line as JavaScript would send it: a boolean, a number or a string. */
    private static Object token(String word) {
        if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
        try {
            // Every number becomes a Double, as JavaScript numbers do, so "10" gives 10.0.
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    /** Prints a value, shortened, and writes any Base64 image in it as a PNG file into out. */
    private void print(String label, Object value) {
        String text = String.valueOf(value);
        // Text longer than 160 characters is cut to 160 and an ellipsis is added.
        System.out.println(label + ": " + (text.length() > 160 ? text.substring(0, 160) + "…" : text));
        if (out == null || !(value instanceof String)) return;
        String base64 = text;
        // For a JSON object only its base64 field is decoded, and an object without one writes
        // nothing.
        if (text.startsWith("{")) {
            JsonElement field = JsonParser.parseString(text).getAsJsonObject().get("base64");
            if (field == null) return;
            base64 = field.getAsString();
        }
        try {
            Bitmap image = Base64BitmapUtil.base64ToBitmap(base64);
            // A null bitmap means the text did not decode to an image, so nothing is written.
            if (image == null) return;
            // The file name starts with the number of results and events so far, which orders the
            // files. Runs of non-word characters become underscores, so "callback OpenCVTool.gray"
            // after two earlier entries becomes "3-callback_OpenCVTool_gray.png".
            File file = new File(out, (results.size() + events.size()) + "-" + label.replaceAll("\\W+", "_") + ".png");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  image " + image.getWidth() + "x" + image.getHeight() + " written to " + file);
        } catch (Exception notAnImage) {
            // not Base64 of an image
        }
    }

    @Test
    public void run() throws Exception {
        // Builds a separate host through start; this test instance's own fields stay unused.
        ReactHostExample host = start();
        System.out.println("app " + RuntimeEnvironment.getApplication().getClass().getName() + " is a "
                + (RuntimeEnvironment.getApplication() instanceof ReactApplication ? "ReactApplication" : "plain Application")
                + "; modules " + host.modules.keySet() + "; views " + host.views.keySet());
        // The folder defaults to "out", and out is set only here, so images are saved only in this
        // run.
        host.out = new File(System.getProperty("out", "out"));
        host.out.mkdirs();
        // An empty -Dcalls splits into one blank entry, which the check below skips.
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            // Args for a module are left as strings so that convert can match them to parameter
            // types. For any other name the words are typed by token and sent as a view command;
            // for example, "PdfView.set_pdf_file /a.pdf" passes the string "/a.pdf".
            if (host.modules.containsKey(words[0].split("\\.")[0])) {
                Object[] args = new Object[words.length - 1];
                System.arraycopy(words, 1, args, 0, args.length);
                host.call(words[0], args);
            } else {
                Object[] args = new Object[words.length - 1];
                for (int i = 1; i < words.length; i++) args[i - 1] = token(words[i]);
                host.command(words[0], args);
            }
        }
    }
}
