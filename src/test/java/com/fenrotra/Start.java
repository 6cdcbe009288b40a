package com.fenrotra;

import com.android.vending.billing.InAppBillingStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric and plays the JS app's part. Properties: storage (the
 * folder that is external storage), calls (a file of JS calls, one a line; see Host.call), store
 * (the products the billing service sells, "id=title=price;..."), data (optional: a folder that
 * keeps the app's own data, its preferences and files, from one start to the next). Prints every
 * event, callback and log line of level INFO and above as it comes; MainActivity is destroyed at
 * the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int logs = 0;

    @Test
    public void start() throws Exception {
        InAppBillingStandIn store = new InAppBillingStandIn(RuntimeEnvironment.getApplication());
        for (String product : System.getProperty("store", "").split(";")) {
            String[] fields = product.split("=", 3);
            if (fields.length == 3) {
                store.addProduct(fields[0], fields[1], fields[2]);
            }
        }
        File data = System.getProperty("data") == null ? null : new File(System.getProperty("data"));
        File appData = RuntimeEnvironment.getApplication().getDataDir();
        copy(data, appData);
        Host host = Host.start(new File(System.getProperty("storage")), true, store);
        print(host.output);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                System.out.println("> " + line);
                print(host.call(line));
            }
        }
        System.out.println("> (MainActivity destroyed)");
        int from = host.output.size();
        host.activity.pause().stop().destroy();
        Host.settle();
        print(host.output.subList(from, host.output.size()));
        copy(appData, data);
    }

    private static void copy(File from, File to) throws IOException {
        if (from == null || to == null || !from.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(path));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void print(List<String> lines) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            if (item.type >= android.util.Log.INFO) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        for (String line : lines) {
            System.out.println(line);
        }
    }
}
