/*
 * Runs a list of plugin calls read from a JSON file against a loaded plugin. For each call it
 * prints the method's resolved value, and at the end it prints the operation queue the library
 * still holds. Each entry names a public plugin method and optional options JSON. After each call
 * the run waits for the stored queue to empty before moving to the next.
 */
package com.pridalor.capacitor;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The start, not a test: plays Capacitor's part for the plugin calls in the file that -Dcalls
 * names, in order, printing what each resolved, against the back end that configure points at.
 * mvn test -Dtest=PluginHostExample -Dcalls=examples/calls.json
 */
public class PluginHostExample extends HostTest {
    @Test
    public void run() throws Exception {
        startApp();
        PridalorSessionPlugin plugin = loadPlugin(startActivity().get());
        // A relative path resolves against the working directory of the test run.
        String file = System.getProperty("calls", "examples/calls.json");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.getJSONObject(i);
            // An entry without options is called with an empty object.
            PluginCall call = new PluginCall(new JSObject(c.optString("options", "{}")));
            // As Capacitor's bridge does: the method of that name, marked @PluginMethod.
            PridalorSessionPlugin.class.getMethod(c.getString("method"), PluginCall.class).invoke(plugin, call);
            System.out.println(c.getString("method") + " -> " + call.getResolved());
            // Polls up to 100 times at 50 ms, about 5 seconds, then continues even if operations
            // remain, which the final print shows.
            for (int t = 0; t < 100 && queued().length() > 0; t++) {
                Thread.sleep(50);
            }
        }
        System.out.println("queue left: " + queued());
    }
}
