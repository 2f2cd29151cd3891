/*
 * Robolectric tests that build MainActivity through its lifecycle and check its behaviour from
 * outside. Each test launches a fresh activity with lancer, then reaches the WebView, its
 * WebViewClient and the object registered under "AndroidBridge" through shadows. Client callbacks
 * and bridge methods are called directly, as the WebView would call them. The tests then assert on
 * the last loaded URL, the visibility of the wait and offline views, and the intents the activity
 * started. The permission dialog is replayed by repondre, which feeds a result back for the
 * request intent the activity started.
 */
package ai.alnovan.arene

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Home URL expected whenever no usable link is given; it is compared verbatim, trailing slash
     * included.
     */
    private val accueil = "https://arene.example/"

    private val appli get() = RuntimeEnvironment.getApplication()

    /**
     * The default intent is the launcher intent, so a plain start carries no data; setup() drives
     * the activity to resumed, so the first load has already been requested.
     */
    private fun lancer(intent: Intent = appli.packageManager.getLaunchIntentForPackage(appli.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun lien(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private val MainActivity.web get() = findViewById<WebView>(R.id.vue)
    /**
     * The cast fails the test if nothing, or another type, is registered under that name.
     */
    private val MainActivity.pont get() = shadowOf(web).getJavascriptInterface("AndroidBridge") as MainActivity.Pont
    /**
     * The shadow returns the client installed on the view, so tests fire its callbacks without any
     * real network load.
     */
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private fun MainActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * Consumes the intent: each call returns the next started intent, then null, so assertNull
     * proves nothing further was launched.
     */
    private fun MainActivity.lance(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * principale chooses main frame or sub-resource, which decides whether onReceivedError reacts.
     */
    private fun requete(url: String, principale: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principale
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val erreur = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "hors ligne"
    }

    /**
     * Grants CALL_PHONE to the application, so the activity's check passes and no request intent
     * is started.
     */
    private fun autoriserAppels() =
        shadowOf(appli).grantPermissions(Manifest.permission.CALL_PHONE)

    @Test
    fun demarreSurLAccueilAvecLAttente() {
        val a = lancer().get()
        assertEquals(accueil, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.visible(R.id.attente))
        assertFalse(a.visible(R.id.panneauHorsLigne))

        a.client.onPageFinished(a.web, accueil)
        assertFalse(a.visible(R.id.attente))
    }

    @Test
    fun suitNosLiensEntrantsSeulement() {
        // Resolving through the manifest checks that this host reaches MainActivity as singleTop,
        // so later links arrive through onNewIntent on the same instance.
        val cible = appli.packageManager.resolveActivity(lien("https://www.arene.example/salle"), 0)
        assertEquals(MainActivity::class.java.name, cible?.activityInfo?.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, cible?.activityInfo?.launchMode)
        fun chargeAuLancement(url: String) = shadowOf(lancer(lien(url)).get().web).lastLoadedUrl
        assertEquals("https://www.arene.example/salle", chargeAuLancement("https://www.arene.example/salle"))
        // A foreign host, and plain http on our own host, both fall back to home.
        assertEquals(accueil, chargeAuLancement("https://ailleurs.example/"))
        assertEquals(accueil, chargeAuLancement("http://arene.example/salle"))

        val c = lancer()
        c.newIntent(lien("https://arene.example/duel"))
        assertEquals("https://arene.example/duel", shadowOf(c.get().web).lastLoadedUrl)
        // A foreign link delivered to the running instance is ignored, leaving the previous page
        // loaded.
        c.newIntent(lien("https://ailleurs.example/"))
        assertEquals("https://arene.example/duel", shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test
    fun aiguilleLesLiensDeLaPage() {
        val a = lancer().get()
        fun suivre(url: String) = a.client.shouldOverrideUrlLoading(a.web, requete(url))

        // false leaves the navigation inside the WebView, so nothing is started.
        assertFalse(suivre("https://www.arene.example/regles"))
        assertNull(a.lance())
        // Each of these is handed outside (true) as ACTION_VIEW with the URI unchanged.
        for (url in listOf("https://ailleurs.example/", "whatsapp://send?text=duel", "sms:+22500", "mailto:x@y.example")) {
            assertTrue(suivre(url))
            val i = a.lance()!!
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(url, i.dataString)
        }
        // tel opens the dialer with ACTION_DIAL rather than calling, and the encoded # stays as
        // given.
        assertTrue(suivre("tel:*144%23"))
        a.lance()!!.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:*144%23", it.dataString)
        }
        // The intent scheme is swallowed: handled, yet no activity started.
        assertTrue(suivre("intent://scan/#Intent;end"))
        assertNull(a.lance())
    }

    @Test
    fun afficheLePanneauHorsLigneEtReessaie() {
        val a = lancer(lien("https://arene.example/salle")).get()
        // A failing sub-resource leaves the page state untouched.
        a.client.onReceivedError(a.web, requete("https://cdn.example/image.png", principale = false), erreur)
        assertTrue(a.visible(R.id.attente))
        assertFalse(a.visible(R.id.panneauHorsLigne))

        a.client.onReceivedError(a.web, requete("https://arene.example/salle"), erreur)
        // The main-frame error keeps the panel shown even after onPageFinished hides the wait
        // view.
        a.client.onPageFinished(a.web, "https://arene.example/salle")
        assertFalse(a.visible(R.id.attente))
        assertTrue(a.visible(R.id.panneauHorsLigne))

        val reessayer = a.findViewById<View>(R.id.boutonReessayer)!!
        // Retry reloads home, not the URL that failed, and hides the panel again.
        reessayer.performClick()
        assertFalse(a.visible(R.id.panneauHorsLigne))
        assertTrue(a.visible(R.id.attente))
        assertEquals(accueil, shadowOf(a.web).lastLoadedUrl)
        a.client.onReceivedError(a.web, requete(accueil), erreur)
        assertTrue(a.visible(R.id.panneauHorsLigne))

        reessayer.performClick()
        // A main-frame error reported after this page finished leaves the panel hidden.
        a.client.onPageFinished(a.web, accueil)
        a.client.onReceivedError(a.web, requete(accueil), erreur)
        assertFalse(a.visible(R.id.panneauHorsLigne))
    }

    @Test
    fun retourSuitLHistoriqueVoireQuitte() {
        val a = lancer().get()
        // Two history entries make goBack possible once; after it, back finishes the activity.
        listOf(accueil, "https://arene.example/salle").forEach(shadowOf(a.web)::pushEntryToHistory)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)

        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun refuseCeQuiNEstPasUnCodeUssd() {
        val a = lancer().get()
        autoriserAppels()
        // Covers null, blank, a letter, a one-digit body, no leading star, and a 63-digit body;
        // none dials or asks permission, even with CALL_PHONE granted.
        for (code in listOf(null, "  ", "*1a4#", "*1#", "144#", "*" + "1".repeat(63) + "#")) a.pont.dialUssd(code)
        assertNull(a.lance())
        assertNull(shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun composeLUssdAvecLaPermission() {
        val a = lancer().get()
        autoriserAppels()
        // Surrounding spaces are dropped and # becomes %23 in the tel URI.
        a.pont.dialUssd(" *144*1# ")
        a.lance()!!.let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel:*144*1%23", it.dataString)
        }
    }

    /** Répond à la demande de CALL_PHONE comme l'écran des permissions du système. */
    private fun MainActivity.repondre(resultat: Int) {
        // The first started intent must be the system's permission request, carrying the requested
        // names.
        val demande = lance()!!
        val noms = demande.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), noms)
        // receiveResult returns that request's result, which the activity gets as a permissions
        // result.
        shadowOf(this).receiveResult(demande, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(resultat)))
    }

    @Test
    fun demandeLaPermissionPuisAppelleOuOuvreLeComposeur() {
        val a = lancer().get()
        a.pont.dialUssd("*144#")
        // An explanatory toast is shown before the request.
        assertEquals(a.getString(R.string.permission_appel), ShadowToast.getTextOfLatestToast())
        a.repondre(PackageManager.PERMISSION_GRANTED)
        assertEquals(Intent.ACTION_CALL, a.lance()!!.action)

        a.pont.dialUssd("*144#")
        // A refusal falls back to the dialer instead of calling.
        a.repondre(PackageManager.PERMISSION_DENIED)
        assertEquals(Intent.ACTION_DIAL, a.lance()!!.action)
    }

    @Test
    fun signaleLAbsenceDeComposeur() {
        val a = lancer().get()
        autoriserAppels()
        // With checkActivities on, starting an intent that nothing resolves throws, which drives
        // the activity's no-dialer branch.
        shadowOf(appli).checkActivities(true)
        a.pont.dialUssd("*144#")
        assertEquals(a.getString(R.string.composeur_absent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repondAuxQuestionsDeLaPage() {
        val a = lancer().get()
        // Exact JSON string, so key order and formatting matter.
        assertEquals("""{"package":"ai.alnovan.arene","version":"1.0"}""", a.pont.getAppInfo())
        assertTrue(a.pont.isAppInstalled())
        assertFalse(a.pont.canDialUssd())

        a.pont.requestPhonePermission()
        a.repondre(PackageManager.PERMISSION_GRANTED)
        // Granting from requestPhonePermission starts nothing further.
        assertNull(a.lance())

        autoriserAppels()
        // canDialUssd follows the current grant, read at each call.
        assertTrue(a.pont.canDialUssd())
    }

    @Test
    fun ouvreDansLeNavigateurLesSeulsLiensWeb() {
        val a = lancer().get()
        // Null, javascript and scheme-less URLs start nothing.
        for (url in listOf(null, "javascript:alert(1)", "arene.example/salle")) a.pont.openInBrowser(url)
        assertNull(a.lance())

        a.pont.openInBrowser("https://ailleurs.example/aide")
        a.lance()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://ailleurs.example/aide", it.dataString)
        }
    }

    @Test
    fun retireLePontALaFin() {
        val c = lancer()
        val web = c.get().web
        c.pause().stop().destroy()
        // After destroy the bridge is removed and the WebView itself destroyed.
        assertNull(shadowOf(web).getJavascriptInterface("AndroidBridge"))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
