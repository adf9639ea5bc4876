/*
 * Runs MainActivity under Robolectric and checks its form: the starting field values, how Guardar
 * and the Enter key add quantities per code in the grid, the datos.txt written to app storage, and
 * the save into a folder returned by the system folder picker. JUnit creates a fresh test instance
 * for each test, so the field initialisers give every test its own activity. The @Before method
 * registers FolderDocumentsProvider, so the tree URIs that pickFolder hands back resolve to
 * directories under a TemporaryFolder. The shadowed ContentResolver lets the document queries made
 * during that save reach the provider.
 */
package com.sydeto.inventario4

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider

/**
 * Listing the shadow on the class applies it in every test, so each five-argument query the
 * activity makes goes through BundleQueryContentResolver.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.BundleQueryContentResolver::class])
class MainActivityTest {

    /**
     * Robolectric hands the five-argument query straight to the provider, which a DocumentsProvider
     * refuses; the platform turns it into the Bundle form first, and so does this.
     */
    @Implements(ContentResolver::class)
    class BundleQueryContentResolver : ShadowContentResolver() {
        /**
         * Delegates to the Bundle overload, which ShadowContentResolver passes on to the
         * registered provider; the final null means no CancellationSignal.
         */
        @Implementation
        override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                           selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
            query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
    }

    /**
     * Built and resumed when the test instance is created, so the grid and fields start fresh in
     * every test and the view lookups below find live views.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val code = activity.findViewById<EditText>(R.id.editTextAlphanumeric)
    private val quantity = activity.findViewById<EditText>(R.id.editTextInteger)
    private val grid = activity.findViewById<GridView>(R.id.dataGridView)

    @get:Rule val folder = TemporaryFolder()

    /**
     * Fills both fields and taps Guardar, the same path a user takes; a blank quantity is accepted
     * here so the rejection case can be tested.
     */
    private fun guardar(text: String, qty: String) {
        code.setText(text)
        quantity.setText(qty)
        activity.findViewById<Button>(R.id.buttonGuardar).performClick()
    }

    @Before
    fun registerStorageProvider() {
        // DocumentsProvider rejects being attached unless it is exported, grants URI permissions
        // and is guarded by MANAGE_DOCUMENTS for both read and write, so all four fields are set.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = FolderDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
    }

    /** Taps Guardar texto, then answers the folder picker as the host would. */
    private fun pickFolder(resultCode: Int, chosen: File): Uri {
        // The provider treats a document id as a file path, so the tree's root id is simply the
        // chosen folder's path.
        val tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, chosen.path)
        activity.findViewById<Button>(R.id.buttonGuardarTexto).performClick()
        // The click must come first: it starts the picker, and receiveResult needs that request
        // intent to route the result back to the activity.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, resultCode, Intent().setData(tree))
        return tree
    }

    /**
     * Reads the adapter's items in display order, for comparison with strings such as "B2: 1".
     */
    private fun gridTexts() = (0 until grid.adapter.count).map { grid.adapter.getItem(it) }

    @Test
    fun startShowsTheForm() {
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals("", code.text.toString())
        assertEquals("1", quantity.text.toString())
        assertEquals("Guardar", activity.findViewById<Button>(R.id.buttonGuardar).text)
        assertEquals("Guardar texto", activity.findViewById<Button>(R.id.buttonGuardarTexto).text)
        assertTrue(grid.isShown)
        assertTrue(activity.findViewById<ImageView>(R.id.imageViewLink).drawable != null)
    }

    @Test
    fun guardarAddsToAnExistingCodeAndResetsTheFields() {
        guardar("A1", "2")
        guardar("B2", "1")
        guardar("A1", "5")
        // A1 had 2, so adding 5 gives 7, and the updated entry now comes after B2 instead of
        // keeping its first place.
        assertEquals(listOf("B2: 1", "A1: 7"), gridTexts())
        assertEquals("", code.text.toString())
        assertEquals("1", quantity.text.toString())
        // A blank quantity is rejected: the grid is unchanged, the code stays in its field, and a
        // toast gives the reason.
        guardar("C3", "")
        assertEquals(listOf("B2: 1", "A1: 7"), gridTexts())
        assertEquals("C3", code.text.toString())
        assertEquals("Cantidad no válida", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enterOnTheCodeFieldRecords() {
        code.setText("775")
        // Only ACTION_DOWN is sent; that alone records the code with the default quantity of 1.
        code.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("775: 1"), gridTexts())
        assertEquals("", code.text.toString())
    }

    @Test
    fun guardarTextoWritesDatosAndOpensTheFolderPicker() {
        guardar("A1", "2")
        guardar("B2", "3")
        activity.findViewById<Button>(R.id.buttonGuardarTexto).performClick()
        val file = File(activity.filesDir, "datos.txt")
        // Lines are written as code, comma, space, quantity, one per entry, in grid order.
        assertEquals(listOf("A1, 2", "B2, 3"), file.readLines())
        assertEquals("Archivo guardado en: ${file.absolutePath}", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // 123 is the request code the activity passes when it starts the picker.
        assertEquals(123, request.requestCode)
    }

    @Test
    fun linkImageOpensTheWebPage() {
        activity.findViewById<ImageView>(R.id.imageViewLink).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://www.sitio-web.example"), intent.data)
    }

    @Test
    fun chosenFolderGetsDatos() {
        guardar("A1", "2")
        guardar("B2", "3")
        // With RESULT_OK, datos.txt is created through the provider inside folder.root and gets
        // the same lines as the copy in app storage.
        val tree = pickFolder(Activity.RESULT_OK, folder.root)
        val file = File(folder.root, "datos.txt")
        assertEquals(listOf("A1, 2", "B2, 3"), file.readLines())
        // The document URI is built from the tree and the file path, since the provider uses paths
        // as document ids.
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, file.path)
        assertEquals("Archivo guardado en: $uri", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun folderThatIsNotThereIsNotValid() {
        guardar("A1", "2")
        // queryDocument throws FileNotFoundException for a path that does not exist, and the
        // activity answers with the invalid-directory toast.
        pickFolder(Activity.RESULT_OK, File(folder.root, "missing"))
        assertEquals("Directorio no válido", ShadowToast.getTextOfLatestToast())
        // Nothing is created under folder.root, not even the missing directory.
        assertEquals(0, folder.root.list()!!.size)
    }

    @Test
    fun cancelledPickerDoesNothing() {
        guardar("A1", "2")
        pickFolder(Activity.RESULT_CANCELED, folder.root)
        // The single toast comes from tapping Guardar texto inside pickFolder; a cancelled result
        // adds no toast and writes no file.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(0, folder.root.list()!!.size)
    }
}
