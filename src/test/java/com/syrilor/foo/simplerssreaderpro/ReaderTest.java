/*
 * Tests Navigator, the entry reader, on the first row of the rss.xml channel. reader opens that
 * row from MainActivity and starts Navigator with the intent the list launched. page and style
 * read back what the WebView last loaded: the HTML given to loadDataWithBaseURL and the last
 * loaded URL. encoded gives an asset's text as one-line Base64 so it can be found in that URL, and
 * bar finds a seek bar by its maximum. The tests cover the text shown when extraction fails, the
 * speed reader, text to speech, font size, night mode, navigation, sharing, saving a favorite and
 * the ad banner.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's own jobs, on an entry of a feed served here. */
public class ReaderTest extends AppTestBase {

    Navigator reader() throws Exception {
        Utiles.socialId = "*";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("intentID", addChannel(base + "rss.xml"));
        MainActivity main = start(MainActivity.class, intent);
        rows(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Starts the reader with the intent the list launched, carrying the chosen entry.
        return start(Navigator.class, shadowOf(main).getNextStartedActivity());
    }

    static String page(Navigator reader) {
        WebView view = ListTest.find(reader.getWindow().getDecorView(), WebView.class);
        // Gives "" until the WebView has loaded any data, so polling callers never see null.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static String style(Navigator reader) {
        return shadowOf(ListTest.find(reader.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    static String encoded(String asset) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            // The \A delimiter makes the whole stream one token. NO_WRAP keeps the Base64 on one
            // line so it can be searched for in the URL.
            return Base64.encodeToString(new Scanner(in, "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8"), Base64.NO_WRAP);
        }
    }

    static SeekBar bar(Navigator reader, int max) {
        // Searches only the direct children of the content view's first child, and returns null if
        // no seek bar has the given maximum.
        ViewGroup layout = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof SeekBar && ((SeekBar) view).getMax() == max) return (SeekBar) view;
        }
        return null;
    }

    @Test
    public void entryTextShownWithoutExtractionServerAndSpeedReaderTurnsOnAndOff() throws Exception {
        // With the servers stopped, text extraction fails but the feed's own text must still show.
        servers.stop();
        final Navigator reader = reader();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page(reader).contains("Lava reaches the coast.");
            }
        });
        String text = page(reader);
        // After the entry's text, the page ends with the loading error message.
        assertTrue(text.endsWith(":</u></b><br>" + reader.getString(R.string.error_loading_page)));
        menu(reader, R.id.spritz);
        assertTrue(page(reader).contains("<h3>Volcano erupts in Iceland</h3>"));
        // The speed-reader page shows the title as h3 and fills in the %CONTENT% placeholder.
        assertTrue(page(reader).contains("Lava reaches the coast.") && !page(reader).contains("%CONTENT%"));
        menu(reader, R.id.spritz);
        // Turning the speed reader off restores exactly the earlier page.
        assertEquals(text, page(reader));
    }

    @Test
    public void readAloudStartsAndPauses() throws Exception {
        Navigator reader = reader();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine needs a language and a voice set before reading aloud can start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine.setVoice(new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        // Calls onInit by hand, since the shadow engine does not report initialization itself.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        menu(reader, R.id.action_text2speech);
        // Reading starts with the entry's title.
        assertTrue(shadowOf(engine).getLastSpokenText().startsWith("Volcano erupts in Iceland"));
        menu(reader, R.id.action_text2speech_pause);
        assertTrue(shadowOf(engine).isStopped());
        // Pausing hides the seek bar whose maximum is 3.
        assertEquals(View.GONE, bar(reader, 3).getVisibility());

        // an utterance that fails reports it from the engine's own thread
        final UtteranceProgressListener progress = shadowOf(engine).getUtteranceProgressListener();
        final Throwable[] failure = new Throwable[1];
        // onError is called off the main thread, and it must neither throw nor show the toast
        // until the main looper runs.
        Thread engineThread = new Thread(new Runnable() {
            public void run() {
                try {
                    progress.onError("u1");
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        engineThread.start();
        engineThread.join();
        // Lets the main looper run so the error toast posted from the other thread is shown.
        idle();
        assertNull(failure[0]);
        assertEquals(reader.getString(R.string.tts_error), ShadowToast.getTextOfLatestToast());

        // back from another app, play reads aloud again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
        // Clears the last spoken text so the check below sees only what play speaks after resume.
        shadowOf(engine).clearLastSpokenText();
        menu(reader, R.id.action_text2speech);
        // Pause and resume must not leave the engine shut down.
        assertFalse(shadowOf(engine).isShutdown());
        assertTrue(shadowOf(engine).getLastSpokenText().startsWith("Volcano erupts in Iceland"));
    }

    @Test
    public void fontSizeAndNightModeChangeThePageStyleAndAreKept() throws Exception {
        Navigator reader = reader();
        menu(reader, R.id.setup_font);
        // Font bar progress 3 selects the 130 stylesheet.
        bar(reader, 5).setProgress(3);
        assertTrue(style(reader).contains(encoded("style-130.css")));
        menu(reader, R.id.modo_noche);
        // Night mode switches to the night variant of the same size.
        assertTrue(style(reader).contains(encoded("style-130-night.css")));
        // Both choices are kept in the shared preferences file under "fontsize" and "nightmode".
        assertEquals(3, reader.getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE).getInt("fontsize", 0));
        assertTrue(reader.getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE).getBoolean("nightmode", false));

        menu(reader, android.R.id.home);
        // Home goes back to the channel, passing its feed address.
        assertEquals(base + "rss.xml", shadowOf(reader).getNextStartedActivity().getStringExtra("intentURL"));
    }

    @Test
    public void openInBrowserShareSaveAsFavouriteOnceAndAdBanner() throws Exception {
        Navigator reader = reader();
        assertEquals("Ad", ((TextView) ListTest.find(reader.getWindow().getDecorView(), AdView.class)).getText().toString());
        menu(reader, R.id.action_openurl);
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Both the browser and the share intent carry the entry's link, base + "alpha/1".
        assertEquals(base + "alpha/1", browser.getDataString());
        menu(reader, R.id.action_share);
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(base + "alpha/1", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(reader, R.id.action_save_favorite);
        assertEquals(reader.getString(R.string.feed_saved_favorites), ShadowToast.getTextOfLatestToast());
        // Saving the same entry a second time gives the error toast, and the reader stays open.
        menu(reader, R.id.action_save_favorite);
        assertEquals(reader.getString(R.string.error_saving_favorite), ShadowToast.getTextOfLatestToast());
        assertFalse(reader.isFinishing());
    }
}
