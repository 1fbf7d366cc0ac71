package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import account.client.HonorAccountClient;
import app.share.ShareData;

import com.hihonor.iconnect.DeviceManagerService;
import com.hihonor.systemserver.talrorel.TalroRelService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The start command: runs the program under Robolectric, its host here.
 *
 * <pre>
 * activity|service|bind CLASS [--action A] [--type T] [--extra k=v] [--int k=n] [--bool k=b] [--uri FILE]...
 *         [--prop k=v]... [--wait MS] [--click TEXT]... [--key BACK]... [--peer NAME,TYPE,ID,FOLDER]... [--offer ID,FILE...]...
 *         [--rate KB_PER_S] [--cancel ID,BYTES] [--locked true|false] [--shareapi ID] [--share ACTIVITY]...
 *         [--device NODE=UDID,TYPE,NAME[,ONLINE_TYPE]...]... [--devprop NODE/SERVICE/PROP=VALUE]...
 *         [--pkgmeta PACKAGE/KEY=VALUE]... [--wifi on|off|SSID[,open]] [--iphone NAME]... [--iphone-link NAME]...
 *         [--shows PKG/ACTIVITY=FILE,...]... [--buspeer NODE,FOLDER[,busy]]... [--installed PKG]...
 *         [--dcc OP,LOCAL_UDID,LOCAL_TYPE,REMOTE_UDID,REMOTE_TYPE[,PKG,ACTIVITY]]...
 *         [--input TEXT]... [--pc login,IP[,USER,PASSWORD]|logout,IP]...
 *         [--global k=v]... [--account USERID] [--command FLAG;JSON[;KEY=VALUE]...]... [--run MS]...
 *         [--front PKG/ACTIVITY]...
 * </pre>
 * Clicks, keys, inputs, shares, iPhone scans, computer logins, offers, commands and runs are steps, taken in
 * their order after the start (and the control-center commands). So is a switch to another app (front).
 * CLASS may be given relative to com.hihonor.android.elnedor. Prints the screen after the start, after
 * each control-center command and after each step, then the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String BASE = "com.hihonor.android.elnedor.";

    public static void main(String[] args) {
        System.setProperty("host.start", String.join("\u0000", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        List<String> args = Arrays.asList(System.getProperty("host.start", "").split("\u0000"));
        if (args.size() < 2) {
            throw new IllegalArgumentException("usage: activity|service|bind CLASS [options]");
        }
        String name = args.get(1).startsWith(".") ? BASE + args.get(1).substring(1) : args.get(1);
        Intent intent = new Intent().setComponent(new ComponentName(Host.app(), name));
        ArrayList<Uri> uris = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        List<Supplier<String>> steps = new ArrayList<>();
        long wait = 2000;
        String shareApi = null;
        for (int i = 2; i + 1 < args.size(); i += 2) {
            String value = args.get(i + 1);
            String[] pair = value.split("=", 2);
            switch (args.get(i)) {
                case "--action": intent.setAction(value); break;
                case "--type": intent.setType(value); break;
                case "--extra": intent.putExtra(pair[0], pair[1]); break;
                case "--int": intent.putExtra(pair[0], Integer.parseInt(pair[1])); break;
                case "--bool": intent.putExtra(pair[0], Boolean.parseBoolean(pair[1])); break;
                case "--uri": uris.add(value.contains("://") ? Uri.parse(value) : Host.media().add(new File(value))); break;
                case "--prop": Host.prop(pair[0], pair[1]); break;
                case "--device": DeviceManagerService.setting("device", value); break;
                case "--devprop": DeviceManagerService.setting("devprop", value); break;
                case "--pkgmeta": String[] m = pair[0].split("/", 2); Host.packageMeta(m[0], m[1], pair[1]); break;
                case "--wait": wait = Long.parseLong(value); break;
                case "--click": steps.add(() -> "click \"" + value + "\": " + (Host.click(value) ? "done" : "not shown"));
                    break;
                case "--key": steps.add(() -> {
                    Host.key(android.view.KeyEvent.keyCodeFromString("KEYCODE_" + value));
                    return "key " + value;
                }); break;
                case "--iphone": steps.add(() -> { // an iPhone scans the code on the screen and joins its hotspot
                    String code = Host.qrCode();
                    Host.nearby().joinHotspot(value, code);
                    return "iPhone " + value + " scans: " + code;
                }); break;
                case "--input": steps.add(() -> "--input \"" + value + "\": " + (Host.type(value) ? "done" : "not shown"));
                    break;
                case "--pc": steps.add(() -> "--pc \"" + value + "\": " + (Host.pc(value) ? "done" : "refused")); break;
                case "--share": steps.add(() -> {
                    // Another app shares the --uri files with that activity, as the system's share sheet does.
                    Host.startActivity(new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                            .setType(intent.getType()).putExtras(intent).setComponent(new ComponentName(Host.app(),
                            value.startsWith(".") ? BASE + value.substring(1) : value)));
                    return "share with " + value;
                }); break;
                case "--iphone-link": Host.nearby().askLink(value); break;
                case "--wifi": if (value.equals("on") || value.equals("off")) {
                        Host.app().getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(value.equals("on"));
                    } else {
                        Host.wifi(value.split(",")[0], value.endsWith(",open"));
                    } break;
                case "--front": steps.add(() -> { // the user brings another app's activity to the front
                    com.hihonor.android.app.ActivityManagerEx.switchTo(ComponentName.unflattenFromString(value), false);
                    return "front " + value;
                }); break;
                case "--run": steps.add(() -> {
                    Host.run(Long.parseLong(value));
                    return "ran " + value + " ms";
                }); break;
                case "--command": steps.add(() -> "command " + value + ": " + (command(value, uris) ? "sent" : "not sent"));
                    break;
                case "--global": Settings.Global.putString(Host.app().getContentResolver(), pair[0], pair[1]); break;
                case "--account": AccountManager.get(Host.app()).addAccountExplicitly(
                        new Account(value, HonorAccountClient.ACCOUNT_TYPE), null, null); break;
                case "--peer": String[] p = value.split(",", 4);
                    Host.nearby().addPeer(p[0], Integer.parseInt(p[1]), p[2], new File(p[3]).getAbsoluteFile()); break;
                case "--offer": String[] o = value.split(",");
                    steps.add(() -> {
                        Host.nearby().offer(o[0], Arrays.copyOfRange(o, 1, o.length));
                        return "offer " + value;
                    }); break;
                case "--locked": Host.locked(Boolean.parseBoolean(value)); break;
                case "--rate": Host.nearby().setRate(Integer.parseInt(value)); break;
                case "--cancel": Host.nearby().cancelAfter(value.split(",")[0], Long.parseLong(value.split(",")[1])); break;
                case "--shareapi": shareApi = value; break;
                case "--dcc": commands.add(value); break;
                case "--installed": Host.installed(value); break;
                case "--shows": String[] s = value.split("[/=]", 3);
                    CollectCenter.shown(s[0], s[1], Arrays.asList(s[2].split(","))); break;
                case "--buspeer": String[] b = value.split(",");
                    Host.dataBus().addDevice(b[0], new File(b[1]).getAbsoluteFile(), b.length > 2 && "busy".equals(b[2])); break;
                default: throw new IllegalArgumentException("unknown option " + args.get(i));
            }
        }
        if (intent.getType() == null && !uris.isEmpty()) {
            // The sharing app names the files' type: theirs if they have one, else any.
            String type = Host.app().getContentResolver().getType(uris.get(0));
            for (Uri uri : uris) {
                type = type != null && type.equals(Host.app().getContentResolver().getType(uri)) ? type : "*/*";
            }
            intent.setType(type);
        }
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (!uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        switch (args.get(0)) {
            case "activity": Host.startActivity(intent); break;
            case "service": Host.startService(intent); break;
            case "bind": Host.bindService(intent); break;
            default: throw new IllegalArgumentException("unknown kind " + args.get(0));
        }
        Host.run(wait);
        if (shareApi != null) {
            ShareApiClient.run(shareApi, uris, wait);
        }
        print("screen", Host.screen());
        for (String command : commands) {
            System.out.println("dcc " + command + ": " + (Host.dcc(command) ? "taken" : "refused"));
            Host.run(wait);
            print("screen", Host.screen());
        }
        for (Supplier<String> step : steps) {
            System.out.println(step.get());
            Host.run(wait);
            print("screen", Host.screen());
        }
        print("log", Host.log());
    }

    /** FLAG;JSON[;KEY=VALUE]...: a touch command, as the system sends it to the bound task service. */
    private static boolean command(String spec, List<Uri> uris) {
        String[] parts = spec.split(";");
        Bundle extra = parts.length > 2 ? new Bundle() : null;
        for (int i = 2; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            if (pair[1].matches("-?(0|[1-9]\\d*)")) {
                extra.putInt(pair[0], Integer.parseInt(pair[1]));
            } else if (pair[1].matches("true|false")) {
                extra.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            } else {
                extra.putString(pair[0], pair[1]);
            }
        }
        ShareData data = null;
        if (!uris.isEmpty()) {
            data = new ShareData();
            data.setUris(new ArrayList<>(uris));
        }
        try {
            return TalroRelService.touch(Host.app(), Host.binder(), Integer.parseInt(parts[0]), parts[1], data, extra);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String title, List<String> lines) {
        System.out.println("== " + title + " ==");
        lines.forEach(System.out::println);
    }
}
