package com.sydeto.inventario4

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val code = activity.findViewById<EditText>(R.id.editTextAlphanumeric)
    private val quantity = activity.findViewById<EditText>(R.id.editTextInteger)
    private val grid = activity.findViewById<GridView>(R.id.dataGridView)

    private fun guardar(text: String, qty: String) {
        code.setText(text)
        quantity.setText(qty)
        activity.findViewById<Button>(R.id.buttonGuardar).performClick()
    }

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
        assertEquals(listOf("B2: 1", "A1: 7"), gridTexts())
        assertEquals("", code.text.toString())
        assertEquals("1", quantity.text.toString())
    }

    @Test
    fun enterOnTheCodeFieldRecords() {
        code.setText("775")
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
        assertEquals(listOf("A1, 2", "B2, 3"), file.readLines())
        assertEquals("Archivo guardado en: ${file.absolutePath}", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        assertEquals(123, request.requestCode)
    }

    @Test
    fun linkImageOpensTheWebPage() {
        activity.findViewById<ImageView>(R.id.imageViewLink).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://www.sitio-web.example"), intent.data)
    }
}
