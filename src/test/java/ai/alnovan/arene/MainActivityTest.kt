package ai.alnovan.arene

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val accueil = "https://arene.example/"

    private val appli get() = RuntimeEnvironment.getApplication()

    private fun lancer(intent: Intent = appli.packageManager.getLaunchIntentForPackage(appli.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.vue)
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private fun MainActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun demarreSurLAccueilAvecLAttente() {
        val a = lancer().get()
        assertEquals(accueil, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.visible(R.id.attente))
        assertFalse(a.visible(R.id.panneauHorsLigne))

        a.client.onPageFinished(a.web, accueil)
        assertFalse(a.visible(R.id.attente))
    }
}
