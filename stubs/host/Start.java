package host;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.hihonor.iconnect.DeviceManagerService;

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
 * </pre>
 * CLASS may be given relative to com.hihonor.android.elnedor. Prints the screen after the start, after
 * each control-center command and after each click, then the app's log.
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
        List<String> clicks = new ArrayList<>();
        List<String> commands = new ArrayList<>();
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
                case "--click": clicks.add(value); break;
                case "--key": clicks.add("\u0001" + value); break;
                case "--iphone": clicks.add("\u0000" + value); break;
                case "--iphone-link": Host.nearby().askLink(value); break;
                case "--wifi": if (value.equals("on") || value.equals("off")) {
                        Host.app().getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(value.equals("on"));
                    } else {
                        Host.wifi(value.split(",")[0], value.endsWith(",open"));
                    } break;
                case "--input": case "--pc": clicks.add(args.get(i) + "\u0000" + value); break;
                case "--peer": String[] p = value.split(",", 4);
                    Host.nearby().addPeer(p[0], Integer.parseInt(p[1]), p[2], new File(p[3]).getAbsoluteFile()); break;
                case "--offer": String[] o = value.split(",");
                    Host.nearby().offer(o[0], Arrays.copyOfRange(o, 1, o.length)); break;
                case "--locked": Host.locked(Boolean.parseBoolean(value)); break;
                case "--rate": Host.nearby().setRate(Integer.parseInt(value)); break;
                case "--cancel": Host.nearby().cancelAfter(value.split(",")[0], Long.parseLong(value.split(",")[1])); break;
                case "--shareapi": shareApi = value; break;
                case "--share": clicks.add("\u0002" + value); break;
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
            Host.runLive(wait);
            print("screen", Host.screen());
        }
        for (String click : clicks) {
            if (click.startsWith("\u0001")) {
                System.out.println("key " + click.substring(1));
                Host.key(android.view.KeyEvent.keyCodeFromString("KEYCODE_" + click.substring(1)));
            } else if (click.startsWith("\u0000")) { // an iPhone scans the code on the screen and joins its hotspot
                System.out.println("iPhone " + click.substring(1) + " scans: " + Host.qrCode());
                Host.nearby().joinHotspot(click.substring(1), Host.qrCode());
            } else if (click.startsWith("\u0002")) {
                // Another app shares the --uri files with that activity, as the system's share sheet does.
                System.out.println("share with " + click.substring(1));
                Host.startActivity(new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                        .setType(intent.getType()).putExtras(intent).setComponent(new ComponentName(Host.app(),
                        click.startsWith("\u0002.") ? BASE + click.substring(2) : click.substring(1))));
            } else if (click.contains("\u0000")) { // --input and --pc run in turn with the clicks
                String[] step = click.split("\u0000", 2);
                boolean done = step[0].equals("--input") ? Host.type(step[1]) : Host.pc(step[1]);
                System.out.println(step[0] + " \"" + step[1] + "\": " + (done ? "done" : step[0].equals("--pc") ? "refused" : "not shown"));
            } else {
                System.out.println("click \"" + click + "\": " + (Host.click(click) ? "done" : "not shown"));
            }
            Host.run(wait);
            print("screen", Host.screen());
        }
        print("log", Host.log());
    }

    private static void print(String title, List<String> lines) {
        System.out.println("== " + title + " ==");
        lines.forEach(System.out::println);
    }
}
