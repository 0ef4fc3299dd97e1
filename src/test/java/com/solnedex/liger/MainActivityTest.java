/*
 * Drives MainActivity under Robolectric through the same pieces the app wires together: the
 * WebView's client and chrome client, the JavaScript bridge registered as "LigerAndroid", window
 * insets, the back key and activity results. Before each test, avvia sets the activity up and
 * fills the shared fields c, a and w. Tests then feed hand-built requests, file chooser parameters
 * and insets from the helpers at the end. Bridge methods are found by reflection and invoked as
 * the page would call them.
 */
package com.solnedex.liger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Ogni lavoro di MainActivity, guidato come lo unisce l'app: ponte, client e risultati. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

	/**
	 * Root the page is loaded under; asset requests below it are answered from src/main/assets,
	 * and relative paths passed to the bridge resolve against it.
	 */
	private static final String BASE = "https://www.studio.example/liger-web/";

	/**
	 * Shared by every test and refilled before each one; after a recreate the old activity and
	 * WebView are gone, so a and the WebView must be read again.
	 */
	private ActivityController<MainActivity> c;
	private MainActivity a;
	private WebView w;


	@Before
	public void avvia ()
	{
		// setup() carries the activity through creation to resumed and visible, so the WebView is
		// already attached and has been asked to load.
		c = Robolectric.buildActivity(MainActivity.class).setup();
		a = c.get();
		w = web();
	}


	@Test
	public void avvio () throws Exception
	{
		// Robolectric records the URL instead of fetching it; the content is then checked through
		// the client's interception, byte for byte against the asset file.
		assertEquals(BASE + "index.html", shadowOf(w).getLastLoadedUrl());
		WebResourceResponse r = shadowOf(w).getWebViewClient().shouldInterceptRequest(w, richiesta(BASE + "index.html"));
		assertEquals("text/html", r.getMimeType());
		assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/index.html")), r.getData().readAllBytes());
		assertNull(a.getActionBar());
	}


	@Test
	public void ricreata ()
	{
		/* Robolectric non naviga: la pagina aperta dopo la scrivo io nella storia. */
		shadowOf(w).pushEntryToHistory(BASE + "doc.html");
		// The new instance must reopen the page on top of the history, not index.html.
		c.recreate();
		a = c.get();
		// web() is needed here because w still points at the destroyed activity's WebView.
		assertEquals(BASE + "doc.html", shadowOf(web()).getLastLoadedUrl());
	}


	@Test
	public void infissi () throws Exception
	{
		View root = (View) w.getParent();
		// The root pads itself by the system bars, 24 at the top and 48 at the bottom, while the
		// page is told the keyboard height above the bottom bar: 348 - 48 = 300 px, divided by
		// density to get page units.
		ViewCompat.dispatchApplyWindowInsets(root, infissi(348));
		assertEquals(24, root.getPaddingTop());
		assertEquals(48, root.getPaddingBottom());
		assertEquals(300 / a.getResources().getDisplayMetrics().density, (float) ponte("tastiera"), 0.001f);

		ViewCompat.dispatchApplyWindowInsets(root, infissi(0));
		assertEquals(0f, (float) ponte("tastiera"), 0f);
	}


	@Test
	public void collegamenti ()
	{
		// false keeps a URL under BASE inside the WebView; any other URL returns true and goes out
		// as ACTION_VIEW.
		assertFalse(apre(BASE + "doc.html"));
		assertNull(shadowOf(a).getNextStartedActivity());

		assertTrue(apre("https://altrove.example/"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://altrove.example/", i.getDataString());

		/* Nessuna app lo apre: l'errore finisce in un toast. */
		shadowOf(a.getApplication()).checkActivities(true);
		// With activity checking on, an intent nothing resolves fails to start, and that failure
		// must produce exactly one toast.
		apre("https://altrove.example/");
		assertEquals(1, ShadowToast.shownToastCount());
	}


	@Test
	public void sceltaFile ()
	{
		WebChromeClient cc = shadowOf(w).getWebChromeClient();
		List<Uri[]> prima = new ArrayList<>(), dopo = new ArrayList<>();

		cc.onShowFileChooser(w, prima::add, parametri(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
		// peek leaves the request recorded, so i is used below to deliver results to this and the
		// later pickers.
		Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
		assertTrue(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		/* Un secondo picker risponde null al primo. */
		cc.onShowFileChooser(w, dopo::add, parametri(WebChromeClient.FileChooserParams.MODE_OPEN));
		// The first callback has already been answered once, with null, before any result arrived.
		assertNull(prima.get(0));

		// Several picked files arrive as ClipData and are passed on in order; a single one arrives
		// as the intent's data, and a cancel yields null.
		ClipData cd = ClipData.newRawUri("", Uri.parse("content://x/1"));
		cd.addItem(new ClipData.Item(Uri.parse("content://x/2")));
		Intent dati = new Intent();
		dati.setClipData(cd);
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, dati);
		assertArrayEquals(new Uri[] { Uri.parse("content://x/1"), Uri.parse("content://x/2") }, dopo.get(0));

		// A new picker is opened each time because every callback is answered only once; the
		// indices of dopo show one answer per picker.
		cc.onShowFileChooser(w, dopo::add, parametri(WebChromeClient.FileChooserParams.MODE_OPEN));
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/3")));
		assertArrayEquals(new Uri[] { Uri.parse("content://x/3") }, dopo.get(1));

		cc.onShowFileChooser(w, dopo::add, parametri(WebChromeClient.FileChooserParams.MODE_OPEN));
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertNull(dopo.get(2));
	}


	@Test
	public void indietro ()
	{
		// The page's answer to ligerIndietro() decides: "true" means it handled the back step,
		// while "null" sends the task to the back.
		a.onBackPressed();
		assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("ligerIndietro()"));
		shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(shadowOf(a).isTaskMovedToBack());

		a.onBackPressed();
		shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}


	@Test
	public void salva () throws Exception
	{
		ShadowActivity s = shadowOf(a);
		File file = File.createTempFile("liger", ".txt");
		file.deleteOnExit();
		// "ciao" goes to the bridge base64-encoded, and the decoded bytes must be what lands in
		// the file.
		String b64 = Base64.getEncoder().encodeToString("ciao".getBytes());

		ponte("salva", "nota.txt", b64, "text/plain");
		Intent i = s.peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals("nota.txt", i.getStringExtra(Intent.EXTRA_TITLE));
		s.receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("ciao", Files.readString(file.toPath()));
		assertEquals(a.getString(R.string.salvato), ShadowToast.getTextOfLatestToast());

		/* Scrittura fallita: l'errore in un toast. */
		ponte("salva", "nota.txt", b64, "text/plain");
		// A path under a regular file cannot be opened for writing, so the save fails.
		s.receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file, "no"))));
		assertEquals(2, ShadowToast.shownToastCount());

		/* Annullato: nulla scritto, e i byte non restano per il risultato dopo. */
		Files.writeString(file.toPath(), "");
		ponte("salva", "nota.txt", b64, "text/plain");
		s.receiveResult(i, Activity.RESULT_CANCELED, null);
		// This result has no save waiting for it, so nothing is written and no toast is shown.
		s.receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("", Files.readString(file.toPath()));
		assertEquals(2, ShadowToast.shownToastCount());
	}


	/** Tiene le WebView che caricano HTML, per trovare quella di stampa. */
	@Implements(WebView.class)
	public static class WebViewDiStampa extends ShadowWebView
	{
		/**
		 * Static because Robolectric creates the shadows; it outlives a single test, so stampa
		 * clears it first.
		 */
		static final List<WebView> caricate = new ArrayList<>();

		/**
		 * Filled in by Robolectric with the WebView this shadow belongs to.
		 */
		@RealObject
		WebView vera;

		@Implementation
		@Override
		protected void loadDataWithBaseURL (String base, String dati, String tipo, String codifica, String storia)
		{
			// Recording first and then delegating keeps ShadowWebView's own record, read back
			// through getLastLoadDataWithBaseURL.
			caricate.add(vera);
			super.loadDataWithBaseURL(base, dati, tipo, codifica, storia);
		}
	}


	/*
	 * Fin dove arriva l'ospite: Robolectric non disegna e non ha lo spooler di
	 * stampa. La WebView non carica davvero (onPageFinished lo chiamo io) e non
	 * da' un PrintDocumentAdapter; il PrintManager, senza il servizio di stampa,
	 * scrive un avviso e non crea il lavoro "Liger".
	 */
	@Test
	@Config(shadows = WebViewDiStampa.class)
	public void stampa () throws Exception
	{
		WebViewDiStampa.caricate.clear();
		ponte("stampa", "<p>conto</p>");
		// The only WebView that loads data here is the one the bridge creates for printing.
		WebView lavori = WebViewDiStampa.caricate.get(0);
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(lavori).getLastLoadDataWithBaseURL();
		assertEquals(BASE, d.baseUrl);
		assertEquals("<p>conto</p>", d.data);
		assertEquals("text/html", d.mimeType);
		/* I fogli e le immagini relativi vengono dagli asset. */
		assertEquals("text/html", shadowOf(lavori).getWebViewClient().shouldInterceptRequest(lavori, richiesta(BASE + "index.html")).getMimeType());

		/* Mentre carica la WebView resta all'app: il GC non la prende. */
		WeakReference<WebView> rif = new WeakReference<>(WebViewDiStampa.caricate.remove(0));
		// Drops the test's strong reference so only the app's own can keep the WebView alive;
		// System.gc() is only a request, so a pass here proves less than a failure would.
		lavori = null;
		System.gc();
		lavori = rif.get();
		assertNotNull(lavori);
		// Finishing the load starts printing, which the PrintManager turns into the logged
		// warning.
		shadowOf(lavori).getWebViewClient().onPageFinished(lavori, BASE);
		assertEquals("Feature android.software.print not available",
				ShadowLog.getLogsForTag("PrintManager").get(0).msg);
	}


	@Test
	public void appunti () throws Exception
	{
		// An empty clipboard gives null; plain text gives its string back.
		assertNull(ponte("appunti"));
		a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copiato"));
		assertEquals("copiato", ponte("appunti"));
	}


	@Test
	public void tastiera () throws Exception
	{
		InputMethodManager im = a.getSystemService(InputMethodManager.class);
		View root = (View) w.getParent();

		/* Tre tentativi a 150 ms l'uno dall'altro, poi basta. */
		ponte("mostraTastiera");
		// Each pass checks that a retry reshowed the keyboard after the test hid it, then moves
		// the clock 150 ms to the next retry.
		for (int i=0; i < 3; i++)
		{
			assertTrue(shadowOf(im).isSoftInputVisible());
			im.hideSoftInputFromWindow(root.getWindowToken(), 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		}
		assertFalse(shadowOf(im).isSoftInputVisible());

		/* La tastiera ha altezza: niente altri tentativi. */
		ponte("mostraTastiera");
		// Insets with a keyboard height stop the retry still waiting.
		ViewCompat.dispatchApplyWindowInsets(root, infissi(348));
		im.hideSoftInputFromWindow(root.getWindowToken(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertFalse(shadowOf(im).isSoftInputVisible());

		/* Nascondere annulla i tentativi in attesa. */
		ViewCompat.dispatchApplyWindowInsets(root, infissi(0));
		ponte("mostraTastiera");
		ponte("nascondiTastiera");
		assertFalse(shadowOf(im).isSoftInputVisible());
		// 450 ms is three retries of 150 ms, enough for any pending one to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertFalse(shadowOf(im).isSoftInputVisible());
	}


	@Test
	public void apri () throws Exception
	{
		// A relative path is resolved against BASE and opened outside the WebView.
		ponte("apri", "doc/a.html");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(BASE + "doc/a.html", i.getDataString());

		// A URI with its own scheme is passed on unchanged.
		ponte("apri", "mailto://chi@studio.example");
		assertEquals("mailto://chi@studio.example", shadowOf(a).getNextStartedActivity().getDataString());
	}


	private WebView web ()
	{
		// The content view's first child is the root, and the WebView is the root's first child; a
		// change to that layout order breaks every test.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) root.getChildAt(0);
	}


	private boolean apre (String url)
	{
		// true means the app took the URL away from the WebView.
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, richiesta(url));
	}


	/** Chiama il ponte registrato come LigerAndroid, come fa la pagina. */
	private Object ponte (String metodo, Object... arg) throws Exception
	{
		// Methods are matched by name alone and the first match is invoked, so arguments must
		// match its parameter types exactly.
		Object p = shadowOf(w).getJavascriptInterface("LigerAndroid");
		for (Method m : p.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(metodo))
			{
				m.setAccessible(true);
				return m.invoke(p, arg);
			}
		}
		throw new NoSuchMethodException(metodo);
	}


	/** Barre di sistema 24 in alto e 48 in basso, tastiera alta quanto detto. */
	private static WindowInsetsCompat infissi (int tastiera)
	{
		// Used at 348 and 0: system bars 24 at the top and 48 at the bottom, keyboard at the
		// bottom inset given.
		return new WindowInsetsCompat.Builder()
				.setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
				.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, tastiera))
				.build();
	}


	private static WebChromeClient.FileChooserParams parametri (int modo)
	{
		// Only the mode varies; the other answers are neutral.
		return new WebChromeClient.FileChooserParams()
		{
			@Override public int getMode () { return modo; }
			@Override public String[] getAcceptTypes () { return new String[0]; }
			@Override public boolean isCaptureEnabled () { return false; }
			@Override public CharSequence getTitle () { return null; }
			@Override public String getFilenameHint () { return null; }
			@Override public Intent createIntent () { return null; }
		};
	}


	private static WebResourceRequest richiesta (String url)
	{
		// A main-frame GET with a gesture, no redirect and no headers; only the URL varies.
		return new WebResourceRequest()
		{
			@Override public Uri getUrl () { return Uri.parse(url); }
			@Override public boolean isForMainFrame () { return true; }
			@Override public boolean isRedirect () { return false; }
			@Override public boolean hasGesture () { return true; }
			@Override public String getMethod () { return "GET"; }
			@Override public Map<String, String> getRequestHeaders () { return Map.of(); }
		};
	}

}
