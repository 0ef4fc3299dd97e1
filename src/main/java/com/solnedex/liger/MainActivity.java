package com.solnedex.liger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.OutputStream;

/**
 * La finestra unica di Liger.
 *
 * Una {@link WebView} che mostra la pagina. La pagina vive dentro l'app
 * (asset) e viene servita sotto un'origine https.
 */
public class MainActivity extends Activity
{

	private static final String BASE = "https://www.studio.example/liger-web/";
	private static final int SCEGLI_FILE = 1;
	private static final int SALVA_FILE = 2;

	private WebView web;
	private ValueCallback<Uri[]> scelta;
	/** Il salvataggio e' a due tempi: aprire la finestra di destinazione e poi scriverci. */
	private byte[] daSalvare;

	/**
	 * Altezza occupata dalla tastiera, in dp.
	 *
	 * volatile perche' viene scritta dal thread UI e letta dal thread
	 * dell'interfaccia JavaScript.
	 */
	private volatile float tastiera;
	/** Serve gli asset alla pagina e all'HTML da stampare. */
	private WebViewAssetLoader asset;
	/** Tiene la WebView di stampa finche' carica e stampa: senza, il GC la porterebbe via. */
	private WebView lavori;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate (Bundle stato)
	{
		super.onCreate(stato);

		/* Disegno anche sotto alle barre di sistema. */
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		int fondo = 0xFF2B579A;
		getWindow().setStatusBarColor(fondo);
		getWindow().setNavigationBarColor(fondo);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(fondo);

		web = new WebView(this);
		root.addView(web, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(root);

		/*
		 * Qui misuro la tastiera.
		 *
		 * Faccio due cose sole: spingo la cornice di quanto occupano le barre di
		 * sistema, e traduco in dp la parte della tastiera che eccede la barra in
		 * basso. Sottraggo perche' gli inset della tastiera arrivano inclusi
		 * della navigation bar.
		 */
		float densita = getResources().getDisplayMetrics().density;
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, infissi) ->
		{
			Insets barre = infissi.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			Insets tast = infissi.getInsets(WindowInsetsCompat.Type.ime());

			v.setPadding(barre.left, barre.top, barre.right, barre.bottom);
			tastiera = Math.max(0, tast.bottom - barre.bottom) / densita;

			// The padding is already applied here; consuming the insets keeps the WebView from
			// receiving them a second time.
			return WindowInsetsCompat.CONSUMED;
		});

		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		// Fixed at 100 so the system font size does not rescale the page.
		s.setTextZoom(100);
		s.setSupportZoom(false);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		web.setOverScrollMode(View.OVER_SCROLL_NEVER);

		web.addJavascriptInterface(new Ponte(), "LigerAndroid");

		asset = new WebViewAssetLoader.Builder()
				.setDomain("www.studio.example")
				.addPathHandler("/liger-web/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();

		web.setWebViewClient(new WebViewClient()
		{
			@Override
			public WebResourceResponse shouldInterceptRequest (WebView v, WebResourceRequest req)
			{
				// The loader answers only for the configured domain under /liger-web/. For
				// anything else it returns null and the WebView loads the address itself.
				return asset.shouldInterceptRequest(req.getUrl());
			}

			@Override
			public boolean shouldOverrideUrlLoading (WebView v, WebResourceRequest req)
			{
				String url = req.getUrl().toString();

				// Only addresses under BASE stay in the WebView.
				if (url.startsWith(BASE))
					return false; // resta dove sei

				/* Link esterno: lo apro con l'app di sistema. */
				apriFuori(req.getUrl());
				return true;
			}
		});

		/* Un file picker alla volta: quello ancora in attesa riceve null. */
		web.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onShowFileChooser (WebView v, ValueCallback<Uri[]> cb, FileChooserParams pars)
			{
				// The callback still waiting is answered with null, so the page does not wait
				// forever on a chooser that was replaced.
				if (scelta != null) scelta.onReceiveValue(null);
				scelta = cb;

				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType("*/*");

				i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
						pars.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

				startActivityForResult(i, SCEGLI_FILE);
				return true;
			}
		});

		// A recreated activity restores its history instead of reloading index.html.
		if (stato == null)
			web.loadUrl(BASE + "index.html");
		else
			web.restoreState(stato);
	}


	@Override
	protected void onSaveInstanceState (Bundle stato)
	{
		super.onSaveInstanceState(stato);
		web.saveState(stato);
	}


	/** Il tasto Indietro lo gestisce prima la pagina; se non lo usa, l'app va in secondo piano. */
	@Override
	public void onBackPressed ()
	{
		// The result arrives as a JSON string, so only a page function returning boolean true
		// keeps the app in front. A missing function or an undefined result sends the app to the
		// background.
		web.evaluateJavascript("window.ligerIndietro ? window.ligerIndietro() : false", r ->
		{
			if (!"true".equals(r))
				moveTaskToBack(true);
		});
	}


	@Override
	@SuppressWarnings({"deprecation","MissingSuperCall"})
	protected void onActivityResult (int richiesta, int esito, Intent dati)
	{
		super.onActivityResult(richiesta, esito, dati);

		if (richiesta == SCEGLI_FILE && scelta != null)
		{
			// Null tells the page nothing was chosen, for example when the picker is cancelled.
			Uri[] uri = null;

			if (esito == RESULT_OK && dati != null)
			{
				// Multiple selections arrive as ClipData, a single one in getData.
				if (dati.getClipData() != null)
				{
					ClipData cd = dati.getClipData();
					uri = new Uri[cd.getItemCount()];
					for (int i=0; i < uri.length; i++)
						uri[i] = cd.getItemAt(i).getUri();
				}
				else if (dati.getData() != null)
					uri = new Uri[] { dati.getData() };
			}

			scelta.onReceiveValue(uri);
			// Cleared so the next chooser does not answer a callback already used.
			scelta = null;
		}
		else if (richiesta == SALVA_FILE && daSalvare != null)
		{
			if (esito == RESULT_OK && dati != null && dati.getData() != null)
			{
				try (OutputStream os = getContentResolver().openOutputStream(dati.getData()))
				{
					os.write(daSalvare);
					Toast.makeText(this, R.string.salvato, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			// Cleared on cancel as well, so the bytes are not kept.
			daSalvare = null;
		}
	}


	/*
	 * Il focus della webview puo' arrivare un istante dopo la richiesta e il
	 * primo showSoftInput viene ignorato: riprovo ogni 150 ms finche' la
	 * tastiera non compare o finiscono i tentativi.
	 */
	private int tentativiTastiera;
	/**
	 * The runnable takes no arguments, so the remaining attempts live in tentativiTastiera.
	 */
	private final Runnable riprova = () -> chiediTastiera(tentativiTastiera);

	private void chiediTastiera (int tentativi)
	{
		// Removing it first keeps repeated calls from stacking several retry chains.
		web.removeCallbacks(riprova);

		// A keyboard height above zero means the keyboard is showing, which ends the retries.
		if (tastiera > 0)
			return;

		web.requestFocus();
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.showSoftInput(web, 0);

		// chiediTastiera(3) tries at 0, 150 and 300 ms, then stops.
		if (tentativi > 1)
		{
			tentativiTastiera = tentativi - 1;
			web.postDelayed(riprova, 150);
		}
	}


	private void apriFuori (Uri uri)
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Il ponte verso la pagina, esposto come LigerAndroid. Qualunque metodo si
	 * aggiunga qui e' raggiungibile da qualunque codice dentro la pagina.
	 */
	private class Ponte
	{

		/*
		 * Tengo i dati e chiedo al sistema dove salvarli; la scrittura avviene
		 * in onActivityResult.
		 */
		@JavascriptInterface
		public void salva (String nome, String b64, String tipo)
		{
			// Decoding runs on the bridge thread, before the switch to the UI thread.
			final byte[] dati = Base64.decode(b64, Base64.DEFAULT);

			runOnUiThread(() ->
			{
				// Only one save can wait; a new call replaces the earlier bytes.
				daSalvare = dati;

				Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType(tipo);

				i.putExtra(Intent.EXTRA_TITLE, nome);
				startActivityForResult(i, SALVA_FILE);
			});
		}


		/*
		 * Stampo come HTML: lo carico in una WebView a parte e la mando alla
		 * stampa a pagina caricata.
		 */
		@JavascriptInterface
		public void stampa (final String html)
		{
			runOnUiThread(() ->
			{
				lavori = new WebView(MainActivity.this);
				lavori.setWebViewClient(new WebViewClient()
				{
					@Override
					public WebResourceResponse shouldInterceptRequest (WebView v, WebResourceRequest req)
					{
						return asset.shouldInterceptRequest(req.getUrl());
					}

					@Override
					public void onPageFinished (WebView v, String url)
					{
						PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
						pm.print("Liger", v.createPrintDocumentAdapter("Liger"),
								new PrintAttributes.Builder().build());
					}
				});

				// Relative addresses in the printed HTML resolve against BASE and come from the assets.
				lavori.loadDataWithBaseURL(BASE, html, "text/html", "utf-8", null);
			});
		}


		@JavascriptInterface
		public String appunti ()
		{
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

			ClipData cd = cm.getPrimaryClip();
			if (cd == null || cd.getItemCount() == 0)
				return null;

			// coerceToText also turns URI and intent items into text.
			CharSequence t = cd.getItemAt(0).coerceToText(MainActivity.this);
			return t == null ? null : t.toString();
		}


		/** Quanto occupa la tastiera, in dp. */
		@JavascriptInterface
		public float tastiera ()
		{
			return tastiera;
		}


		@JavascriptInterface
		public void mostraTastiera ()
		{
			runOnUiThread(() -> chiediTastiera(3));
		}


		@JavascriptInterface
		public void nascondiTastiera ()
		{
			runOnUiThread(() ->
			{
				// Pending retries are cancelled first, otherwise a retry could reopen the keyboard
				// just hidden.
				web.removeCallbacks(riprova);
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(web.getWindowToken(), 0);
			});
		}


		/* Gli indirizzi senza schema sono relativi a BASE. */
		@JavascriptInterface
		public void apri (String url)
		{
			// "doc/a.html" becomes BASE + "doc/a.html"; anything containing "://" is used as is.
			// Either way it opens through apriFuori.
			final String dove = url.contains("://") ? url : BASE + url;
			runOnUiThread(() -> apriFuori(Uri.parse(dove)));
		}

	}

}
