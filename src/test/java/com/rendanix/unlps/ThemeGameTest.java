/*
 * Drives the theme grid and the game list end to end under Robolectric, with a local FeedServer
 * serving a temporary folder that each test fills with feed JSON, theme zips and a thumbnail.
 * setUp starts the server and points the unlps.link_theme and unlps.link_game properties at its
 * feed files. Tests then write or change those files, or stop the server to force the cached path,
 * and call TestSupport.idle so background loads and their main-thread posts finish before
 * asserting. tearDown removes both the served folder and the app's theme folder, so one test's
 * files cannot reach the next.
 */
package com.rendanix.unlps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendanix.unlps.instances.Game;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.instances.Theme;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.CryptoUtil;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Theme and game screens against the feed stand-in, with feeds and theme zips made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeGameTest {
    /**
     * Temporary folder whose files the server serves by name; writing here changes what the next
     * feed request returns.
     */
    private File folder;
    private FeedServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("feed").toFile();
        // Port 0 lets the system pick a free port; url() reads the actual port back, so links
        // built later match it.
        server = new FeedServer(folder, 0);
        server.start();
        // Set before any activity is built, so the feed links of these tests resolve to this
        // server's themes.json and games.json, even while those files do not exist yet.
        System.setProperty("unlps.link_theme", server.url("themes.json"));
        System.setProperty("unlps.link_game", server.url("games.json"));
        // t.png is the one thumbnail and game icon that every feed entry built by theme() and
        // game() links to.
        png(new File(folder, "t.png"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("unlps.link_theme");
        System.clearProperty("unlps.link_game");
        delete(folder);
        // The theme folder is removed too, since downloaded and unpacked themes live there and
        // checkDownloaded would otherwise still see a previous test's ocean.
        delete(new File(Config.FOLDER_LOCK_SCREEN_APP));
    }

    @Test
    public void themeGridDownloadsAppliesRestoresAndOpensDesign() throws Exception {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        TestSupport.idle();
        // No feed file yet and no cache: the empty text and Try again show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        View tryAgain = activity.findViewById(R.id.btn_try_again);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());

        // The feed lists a single theme whose zip holds config.xml and three images under ocean/,
        // matching its folder_name.
        write("themes.json", "{\"themes_lockscreen\":[" + theme("ocean") + "]}");
        zip("ocean.zip", "ocean", "<theme><background>bg.png</background>"
                + "<icon>k0.png</icon><icon>k1.png</icon></theme>", "bg.png", "k0.png", "k1.png");
        // Try again fetches the feed again, and it now exists, so the grid replaces the empty
        // text.
        tryAgain.performClick();
        TestSupport.idle();
        GridView grid = activity.findViewById(R.id.grv_theme);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());

        // The first cell's state button starts the download, and its progress dialog is the latest
        // dialog shown.
        grid.getChildAt(0).findViewById(R.id.img_state).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.btn_ok);
        // The download runs on its own thread, not on the AsyncTask pool that TestSupport.idle
        // watches, so this polls up to 200 times 25 ms (about 5 seconds) for the OK button that
        // appears when the download ends.
        for (int i = 0; i < 200 && ok.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.done),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_percent_download)).getText().toString());
        assertTrue(Instances.checkDownloaded("ocean"));
        ok.performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());

        // Now downloaded, the same button applies the theme.
        grid.getChildAt(0).findViewById(R.id.img_state).performClick();
        assertEquals(context.getString(R.string.apply_theme_success), ShadowToast.getTextOfLatestToast());
        // Stored paths are absolute paths under Config.PATH_FOLDER_IMAGE, and the background file
        // must really exist there, not just be recorded.
        ShareUtils share = new ShareUtils(context);
        assertEquals(new File(Config.PATH_FOLDER_IMAGE + "bg.png").getAbsolutePath(), share.getPathBackground());
        assertTrue(new File(share.getPathBackground()).isFile());
        assertEquals(new File(Config.PATH_FOLDER_IMAGE + "k1.png").getAbsolutePath(), share.getPathKeyImage(1));

        // Restoring the default must clear the background and both key slots the theme set, 0 and
        // 1.
        activity.findViewById(R.id.btn_restore_default).performClick();
        assertEquals(context.getString(R.string.reset_theme_to_default_success), ShadowToast.getTextOfLatestToast());
        assertNull(share.getPathBackground());
        assertNull(share.getPathKeyImage(0));
        assertNull(share.getPathKeyImage(1));

        // The design button only starts DesignThemeActivity; the intent is read back from the
        // shadow instead of being launched.
        activity.findViewById(R.id.btn_design).performClick();
        assertEquals(DesignThemeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeFeedFallsBackToCachedThemes() throws Exception {
        // Calling getListTheme while the server runs checks the parse (two themes) and leaves a
        // cached copy for the activity to use once the server is stopped.
        write("themes.json", "{\"themes_lockscreen\":[" + theme("a") + "," + theme("b") + "]}");
        assertEquals(2, Instances.getListTheme(context).size());
        server.stop();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        TestSupport.idle();
        GridView grid = activity.findViewById(R.id.grv_theme);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        // Cached themes keep feed order, so index 1 is b.
        assertEquals("b", ((Theme) grid.getAdapter().getItem(1)).getFolderName());
    }

    @Test
    public void gameListShowsVisibleGamesAndOpensStoreLink() throws Exception {
        // Installed before the list is ever loaded, so the installed filter applies from the first
        // load.
        installed("com.example.have");
        server.stop();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        TestSupport.idle();
        ListView list = activity.findViewById(R.id.listview);
        // With the server down and nothing cached, the empty text and Try again show and the list
        // is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_try_again).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A fresh server on port 0 gets a new port, so the game link property must be set again
        // before Try again.
        server = new FeedServer(folder, 0);
        server.start();
        System.setProperty("unlps.link_game", server.url("games.json"));
        // Of the three games, Hidden has is_show 0 and Have is installed, so only Alpha should
        // remain.
        write("games.json", "{\"games\":[" + game("Alpha", 3, "10K+", "com.example.alpha", 1) + ","
                + game("Hidden", 5, "1M+", "com.example.hidden", 0) + ","
                + game("Have", 4, "5K+", "com.example.have", 1) + "]}");
        activity.findViewById(R.id.btn_try_again).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("10K+", ((TextView) row.findViewById(R.id.tv_number_download)).getText().toString());
        // number_star 3 must select exactly the first three star views and leave stars 4 and 5
        // unselected.
        int[] stars = {R.id.img_star1, R.id.img_star2, R.id.img_star3, R.id.img_star4, R.id.img_star5};
        for (int i = 0; i < 5; i++) {
            assertEquals("star " + (i + 1), i < 3, row.findViewById(stars[i]).isSelected());
        }

        // Clicking the row opens the store page built from link_game, which game() sets to the
        // package name.
        list.performItemClick(row, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.alpha", intent.getDataString());
    }

    @Test
    public void gamesFromCacheKeepOnlyShownAndNotInstalled() throws Exception {
        write("games.json", "{\"games\":[" + game("Alpha", 3, "10K+", "com.example.alpha", 1) + ","
                + game("Beta", 2, "1K+", "com.example.beta", 1) + ","
                + game("Hidden", 5, "1M+", "com.example.hidden", 0) + "]}");
        // This first call fetches while the server runs, drops Hidden (is_show 0) and leaves the
        // feed cached.
        assertEquals(2, Instances.getListGame(context).size());
        server.stop();
        // Installing Beta after the fetch shows that the cached read applies the installed check
        // again, so only Alpha is left.
        installed("com.example.beta");
        List<Game> games = Instances.getListGame(context);
        assertEquals(1, games.size());
        assertEquals("com.example.alpha", games.get(0).getPackageName());
    }

    @Test
    public void gameInstalledWhileAwayLeavesListOnResume() throws Exception {
        write("games.json", "{\"games\":[" + game("Alpha", 3, "10K+", "com.example.alpha", 1) + ","
                + game("Beta", 2, "1K+", "com.example.beta", 1) + "]}");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        TestSupport.idle();
        ListView list = controller.get().findViewById(R.id.listview);
        // getChildCount counts the laid-out rows; there are two because both games are shown and
        // neither is installed.
        assertEquals(2, list.getChildCount());
        // Alpha is installed while the activity is stopped, and the list must reload on resume
        // without any Try again.
        controller.pause().stop();
        installed("com.example.alpha");
        controller.restart().resume();
        TestSupport.idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Beta", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void loadDataFillsOnlyTheNamedIconSlots() throws Exception {
        // Slot 5 is preset so the test can show that loadData leaves the slots a theme does not
        // name as they were.
        ShareUtils share = new ShareUtils(context);
        share.setPathKeyImage("/kept", 5);
        String dir = Config.FOLDER_LOCK_SCREEN_APP + "few/";
        String few = "<theme><background>b.png</background><icon>i0.png</icon><icon>i1.png</icon>"
                + "<icon>i2.png</icon></theme>";
        unpack(dir, few, "b.png", "i0.png", "i1.png", "i2.png");
        // loadData gives 1 on success, and three icons fill only slots 0 to 2.
        assertEquals(1, Instances.loadData(context, dir + "config.xml", dir));
        assertEquals(new File(Config.PATH_FOLDER_IMAGE + "i2.png").getAbsolutePath(), share.getPathKeyImage(2));
        assertNull(share.getPathKeyImage(3));
        assertEquals("/kept", share.getPathKeyImage(5));

        // Twelve icons: only the first ten fill slots 0 to 9.
        StringBuilder many = new StringBuilder("<theme><background>b.png</background>");
        // One background plus twelve icons gives 13 file names.
        String[] files = new String[13];
        files[0] = "b.png";
        for (int i = 0; i < 12; i++) {
            many.append("<icon>m").append(i).append(".png</icon>");
            files[i + 1] = "m" + i + ".png";
        }
        dir = Config.FOLDER_LOCK_SCREEN_APP + "many/";
        unpack(dir, many.append("</theme>").toString(), files);
        // Loaded over the few theme, so slot 5 now holds m5.png instead of /kept.
        assertEquals(1, Instances.loadData(context, dir + "config.xml", dir));
        for (int i = 0; i < 10; i++) {
            assertEquals(new File(Config.PATH_FOLDER_IMAGE + "m" + i + ".png").getAbsolutePath(),
                    share.getPathKeyImage(i));
        }
        assertNull(share.getPathKeyImage(10));

        // Without a background nothing is applied.
        dir = Config.FOLDER_LOCK_SCREEN_APP + "nobg/";
        unpack(dir, "<theme><icon>x.png</icon></theme>", "x.png");
        // A theme without a background gives -1 and leaves the earlier slots untouched: slot 0
        // still holds m0.png from the many theme.
        assertEquals(-1, Instances.loadData(context, dir + "config.xml", dir));
        assertEquals(new File(Config.PATH_FOLDER_IMAGE + "m0.png").getAbsolutePath(), share.getPathKeyImage(0));
    }

    @Test
    public void decodeDecryptsOrGivesNull() throws Exception {
        // The URL is encrypted with CryptoUtil under the same key, so decode must give back
        // exactly the same text.
        String secret = new CryptoUtil().encrypt("k3y$", "http://127.0.0.1/feed.json");
        assertEquals("http://127.0.0.1/feed.json", Tools.decode("k3y$", secret));
        // Text that encrypt did not produce gives null rather than an exception.
        assertNull(Tools.decode("k3y$", "AAAA"));
    }

    /**
     * Builds one themes_lockscreen entry: folder_name matches the top folder that zip() is given,
     * and link-data points at NAME.zip on this server, so the archive must be written under that
     * name.
     */
    private String theme(String name) {
        return "{\"title\":\"" + name + "\",\"link_thumb\":\"" + server.url("t.png") + "\",\"file_name\":\""
                + name + ".zip\",\"folder_name\":\"" + name + "\",\"link-data\":\"" + server.url(name + ".zip")
                + "\",\"shape-index\":0}";
    }

    private String game(String title, int star, String downloads, String pkg, int show) {
        return "{\"title\":\"" + title + "\",\"icon\":\"" + server.url("t.png") + "\",\"number_star\":" + star
                + ",\"number_download\":\"" + downloads + "\",\"package_name\":\"" + pkg
                + "\",\"link_game\":\"" + pkg + "\",\"is_show\":" + show + "}";
    }

    /**
     * Registers the package with Robolectric's package manager so the app sees it as installed; no
     * APK is involved.
     */
    private void installed(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Files land in the served folder, so the next request for that name returns the new text.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a theme archive with config.xml first, then one fresh 4×4 PNG for each image name,
     * all under dir/, which the first test names after the theme's folder_name.
     */
    private void zip(String name, String dir, String config, String... images) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
            zip.putNextEntry(new ZipEntry(dir + "/config.xml"));
            zip.write(config.getBytes(StandardCharsets.UTF_8));
            for (String image : images) {
                zip.putNextEntry(new ZipEntry(dir + "/" + image));
                // compress writes into the open entry, and the next putNextEntry closes that
                // entry.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
    }

    /**
     * Lays out an already unpacked theme folder directly on disk, so loadData can be tested
     * without the server or a download.
     */
    private static void unpack(String dir, String config, String... images) throws Exception {
        new File(dir).mkdirs();
        Files.write(new File(dir, "config.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        for (String image : images) {
            png(new File(dir, image));
        }
    }

    private static void png(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty folder; listFiles gives null
     * for plain files and missing paths, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
