/*
 * Hosts one WebView that shows the arena page, and gives that page a JavaScript bridge for
 * starting USSD sequences on the device. Incoming intents and in-page navigation stay in the
 * WebView only when they pass estANous; other recognised schemes are handed to other apps, and
 * unknown ones are dropped. A dial request goes from Pont.dialUssd through the shape check to
 * composer. composer either calls ACTION_CALL directly, or stores the code in codeEnAttente and
 * asks for CALL_PHONE; onRequestPermissionsResult then places the call or falls back to the
 * dialer. pageChargee and the offline panel together decide whether a main-frame error shows the
 * retry screen.
 */
package ai.alnovan.arene

import ai.alnovan.arene.databinding.ActivityMainBinding
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * La scène : une WebView qui affiche l'arène, avec un pont JavaScript
 * donnant à la page l'accès aux séquences USSD.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "Arene"
        /**
         * Request code shared by composer and requestPhonePermission; onRequestPermissionsResult
         * returns early for any other code.
         */
        private const val DEMANDE_APPEL = 4301
        // Page d'accueil de l'arène, et secours si le lien entrant n'est pas le nôtre.
        private const val ORIGINE = "https://arene.example/"
    }

    private lateinit var vue: ActivityMainBinding
    /**
     * Set once a main-frame load finishes while the offline panel is hidden, and never reset;
     * after that, main-frame errors only hide the spinner and do not bring the panel back.
     */
    private var pageChargee = false
    /**
     * Holds only the latest code awaiting the permission answer; it is cleared before use, so one
     * answer dials at most once.
     */
    private var codeEnAttente: String? = null

    override fun onCreate(etatSauve: Bundle?) {
        super.onCreate(etatSauve)
        vue = ActivityMainBinding.inflate(layoutInflater)
        setContentView(vue.root)

        preparerVue()

        vue.boutonReessayer.setOnClickListener {
            vue.panneauHorsLigne.visibility = View.GONE
            vue.attente.visibility = View.VISIBLE
            // Retry always reloads the home page, not the page that failed.
            vue.vue.loadUrl(ORIGINE)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history; at its start the callback disables itself
                // and re-dispatches, so the default back handling runs instead of this callback
                // again.
                if (vue.vue.canGoBack()) vue.vue.goBack()
                else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Un lien entrant n'est suivi que s'il mène chez nous ; sinon, l'accueil.
        // On n'accepte jamais une origine qui ne soit pas la nôtre.
        val lien = intent?.data?.takeIf(::estANous)?.toString() ?: ORIGINE
        vue.vue.loadUrl(lien)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, a link that is not ours is ignored here instead of falling back to the
        // home page.
        intent.data?.takeIf(::estANous)?.let { vue.vue.loadUrl(it.toString()) }
    }

    private fun preparerVue() {
        vue.vue.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true          // localStorage
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        // Registered under the name that onDestroy removes; each @JavascriptInterface method of
        // Pont becomes callable from page script.
        vue.vue.addJavascriptInterface(Pont(), "AndroidBridge")

        vue.vue.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                v: WebView, requete: WebResourceRequest
            ): Boolean {
                val cible = requete.url
                // Returning false lets the WebView load the URL itself; every other branch returns
                // true and blocks the in-view load.
                if (estANous(cible)) return false  // on reste dans la scène

                // For example, http on our own host fails estANous, which requires https, and so
                // goes to an outside app; tel links open the dialer without calling, even when
                // CALL_PHONE is granted.
                return when (cible.scheme?.lowercase(Locale.ROOT)) {
                    "https", "http" -> { ouvrirDehors(cible); true }
                    "tel" -> { composerHorsPont(cible.schemeSpecificPart.orEmpty()); true }
                    "whatsapp", "sms" -> { ouvrirDehors(cible); true }
                    "mailto" -> { ouvrirDehors(cible); true }
                    else -> true // on n'ouvre pas ce qu'on ne reconnaît pas
                }
            }

            override fun onPageFinished(v: WebView, url: String) {
                // La page d'erreur d'un chargement raté ne compte pas : le panneau reste.
                if (vue.panneauHorsLigne.visibility != View.VISIBLE) pageChargee = true
                vue.attente.visibility = View.GONE
            }

            override fun onReceivedError(
                v: WebView, requete: WebResourceRequest, erreur: WebResourceError
            ) {
                // Sous-ressource ratée : on ne signale que les pages.
                if (!requete.isForMainFrame) return

                vue.attente.visibility = View.GONE
                // An error before any successful load shows the panel; onPageFinished for the
                // error page then sees the panel visible and leaves pageChargee false.
                if (!pageChargee) vue.panneauHorsLigne.visibility = View.VISIBLE
            }
        }
    }

    private fun estANous(u: Uri): Boolean {
        // The scheme compare ignores case and the host is lower-cased, so only two exact host
        // names match and other subdomains are refused.
        if (!u.scheme.equals("https", ignoreCase = true)) return false
        val hote = u.host?.lowercase(Locale.ROOT) ?: return false
        return hote == "arene.example" || hote == "www.arene.example"
    }

    private fun ouvrirDehors(u: Uri) {
        // With no handling app, the failure is only logged and the user sees nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, u)) }
        catch (e: ActivityNotFoundException) { Log.w(TAG, "aucune application pour $u") }
    }

    // --- USSD --------------------------------------------------------------

    /** Forme d'un code USSD : *…#, rien d'autre. */
    private fun estUnCodeUssd(code: String): Boolean =
        code.length in 4..64 &&
            code.startsWith("*") && code.endsWith("#") &&
            code.all { it.isDigit() || it == '*' || it == '#' }

    /**
     * Checked on every call, so a permission revoked in settings is noticed at the next dial.
     */
    private fun permissionAppel(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Ouvre la session USSD. Sans la permission, l'autorisation d'abord, et le
     * code est composé juste après — ACTION_CALL le compose tout seul.
     */
    private fun composer(code: String) {
        // For example, without the permission "*123#" is stored, a toast explains why, and the
        // system dialog opens; dialing resumes in onRequestPermissionsResult.
        if (!permissionAppel()) {
            codeEnAttente = code
            Toast.makeText(this, R.string.permission_appel, Toast.LENGTH_LONG).show()
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CALL_PHONE), DEMANDE_APPEL
            )
            return
        }
        appeler(code)
    }

    private fun appeler(code: String) {
        // encode() fait de « # » un « %23 », sans quoi le tel: le prendrait
        // pour le début d'un fragment.
        val uri = Uri.parse("tel:" + Uri.encode(code))
        try {
            // ACTION_CALL starts the call without confirmation and needs CALL_PHONE; a
            // SecurityException downgrades to the dialer instead of failing.
            startActivity(Intent(Intent.ACTION_CALL, uri))
            Log.i(TAG, "session USSD ouverte")
        } catch (e: SecurityException) {
            composerHorsPont(code)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.composeur_absent, Toast.LENGTH_LONG).show()
        }
    }

    /** Ouvre le composeur avec le code, sans lancer l'appel. */
    private fun composerHorsPont(code: String) {
        val uri = Uri.parse("tel:" + Uri.encode(code))
        // ACTION_DIAL needs no permission; the user still has to press call.
        try { startActivity(Intent(Intent.ACTION_DIAL, uri)) }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.composeur_absent, Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        demande: Int, permissions: Array<out String>, resultats: IntArray
    ) {
        super.onRequestPermissionsResult(demande, permissions, resultats)
        if (demande != DEMANDE_APPEL) return
        // With no pending code, as after requestPhonePermission, the answer is only recorded and
        // nothing is dialed.
        val code = codeEnAttente ?: return
        codeEnAttente = null
        // Empty results are treated like a refusal and fall back to the dialer.
        if (resultats.isNotEmpty() && resultats[0] == PackageManager.PERMISSION_GRANTED) {
            appeler(code)
        } else {
            composerHorsPont(code)
        }
    }

    override fun onDestroy() {
        // The bridge is removed before destroy(), the last use of the WebView here.
        vue.vue.removeJavascriptInterface("AndroidBridge")
        vue.vue.destroy()
        super.onDestroy()
    }

    /** Ce que la page peut demander à l'appareil, sous le nom AndroidBridge. */
    inner class Pont {

        @JavascriptInterface
        fun dialUssd(code: String?) {
            // A null code becomes an empty string, which the check refuses. For example, " *144# "
            // trims to "*144#", length 5, and passes; "*144#1" fails because it does not end with
            // '#'.
            val c = code?.trim().orEmpty()
            if (!estUnCodeUssd(c)) {
                Log.w(TAG, "dialUssd refusé : ce n'est pas une séquence USSD")
                return
            }
            // Bridge methods are not called on the UI thread, so permission requests and activity
            // starts are posted to it.
            runOnUiThread { composer(c) }
        }

        @JavascriptInterface
        fun getAppInfo(): String {
            val version = try {
                // Any exception yields "inconnue"; the result is a JSON object built as text by
                // string templates.
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: Exception) { "inconnue" }
            return """{"package":"$packageName","version":"$version"}"""
        }

        @JavascriptInterface
        fun canDialUssd(): Boolean = permissionAppel()

        @JavascriptInterface
        fun requestPhonePermission() {
            runOnUiThread {
                // No code is stored, so granting here dials nothing; the answer stops at the null
                // check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this@MainActivity, arrayOf(Manifest.permission.CALL_PHONE), DEMANDE_APPEL
                )
            }
        }

        @JavascriptInterface
        fun openInBrowser(url: String?) {
            val uri = url?.let(Uri::parse) ?: return
            // Only http and https pass, and unlike shouldOverrideUrlLoading, even our own host is
            // sent outside.
            if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https")) return
            runOnUiThread { ouvrirDehors(uri) }
        }

        @JavascriptInterface
        fun isAppInstalled(): Boolean = true
    }
}
