package com.sydeto.inventario4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class MainActivity : AppCompatActivity() {

    private lateinit var editTextAlphanumeric: EditText
    private lateinit var editTextInteger: EditText
    private lateinit var buttonGuardar: Button
    private lateinit var buttonGuardarTexto: Button
    private lateinit var dataGridView: GridView
    private lateinit var dataAdapter: ArrayAdapter<String>
    private lateinit var dataList: ArrayList<Pair<String, Int>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // inicializar vistas
        editTextAlphanumeric = findViewById(R.id.editTextAlphanumeric)
        editTextInteger = findViewById(R.id.editTextInteger)
        buttonGuardar = findViewById(R.id.buttonGuardar)
        buttonGuardarTexto = findViewById(R.id.buttonGuardarTexto)
        dataGridView = findViewById(R.id.dataGridView)

        //adaptador de datos para GridView
        dataList = ArrayList()
        dataAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        dataGridView.adapter = dataAdapter

        // click para botón guardar
        buttonGuardar.setOnClickListener {
            // llamada para guardar datos
            saveData()
        }

        // escuchar eventos en editTextAlphanumeric
        editTextAlphanumeric.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                // enter para guardar datos
                saveData()
                // Returning true consumes the action so the keyboard does not also move focus or
                // insert a newline.
                true
            } else {
                // Other actions are passed back to the default handling.
                false
            }
        }

        //clic para botón guardar texto
        buttonGuardarTexto.setOnClickListener {
            //guardar el archivo datos.txt en el almacenamiento interno
            guardarEnAlmacenamientoInterno()
            //diálogo para seleccionar el directorio de destino
            mostrarDialogoSeleccionDirectorio()
        }

        // enlace ImageView
        val imageViewLink = findViewById<ImageView>(R.id.imageViewLink)

        // click para el ImageView
        imageViewLink.setOnClickListener {
            // abrir la página web
            abrirPaginaWeb()
        }
    }

    private fun saveData() {
        val alphanumericText = editTextAlphanumeric.text.toString()
        // An empty or non-integer quantity is refused with a message, before any entry is added or
        // the fields are cleared.
        val quantity = editTextInteger.text.toString().toIntOrNull() ?: run {
            Toast.makeText(this, "Cantidad no válida", Toast.LENGTH_SHORT).show()
            return
        }

        // verificar si se está agregando de nuevo
        val existingPair = dataList.firstOrNull { it.first == alphanumericText }
        if (existingPair != null) {
            // actualizar el valor existente
            dataList.remove(existingPair)
            // The sum is plain Int addition, so it wraps on overflow instead of failing.
            dataList.add(Pair(alphanumericText, existingPair.second + quantity))
        } else {
            // agregar un nuevo elemento
            dataList.add(Pair(alphanumericText, quantity))
        }

        // actualizar GridView y limpiar EditTexts
        val dataStrings = dataList.map { "${it.first}: ${it.second}" }
        // The adapter is rebuilt from dataList on every save; dataList is the only source of
        // truth, and the adapter strings are derived from it.
        dataAdapter.clear()
        dataAdapter.addAll(dataStrings)
        clearInputFields()
    }

    // función para limpiar los campos de entrada
    private fun clearInputFields() {
        editTextAlphanumeric.setText("")
        // Resetting to "1" keeps the integer field parseable for the next save, so repeated scans
        // each add one by default.
        editTextInteger.setText("1")  // Restaura el valor del campo de número al valor inicial
    }

    // guardar en la carpeta de descarga
    @Throws(IOException::class)
    private fun guardarEnCarpetaDescargas() {
        // nombre del archivo
        val fileName = "datos.txt"


        // This writes to the shared Downloads folder with java.io, so it depends on storage
        // permissions that differ by Android version.
        val downloadPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // crear un objeto File con la ruta completa.
        val filePath = File(downloadPath, fileName)

        // FileOutputStream para escribir en el archivo.
        val fileOutputStream = FileOutputStream(filePath)

        // BufferedWriter para facilitar la escritura de líneas de texto.
        val bufferedWriter = BufferedWriter(OutputStreamWriter(fileOutputStream))

        // iterar sobre la lista de datos y escribir cada línea en el archivo.
        for (item in dataList) {
            bufferedWriter.write("${item.first}, ${item.second}")
            bufferedWriter.newLine()
        }

        // cerrar el BufferedWriter después de haber escrito todos los datos.
        bufferedWriter.close()

        // mostrar un mensaje indicando que los datos se guardaron correctamente.
        val mensaje = "Archivo guardado en: ${filePath.absolutePath}"
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
    }

    /**
     * Writes every pair as "key, value" per line into datos.txt under the app's private files
     * directory, replacing any earlier content; an empty list yields an empty file.
     */
    private fun guardarEnAlmacenamientoInterno() {
        val fileName = "datos.txt"

        // obtener el directorio de almacenamiento interno específico de la aplicación.
        val internalStorageDir = filesDir

        // crear un objeto File con la ruta completa.
        val filePath = File(internalStorageDir, fileName)

        try {
            // archivo en el almacenamiento interno.
            val writer = BufferedWriter(OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE)))

            // iterar sobre la lista de datos y escribir cada línea en el archivo.
            for (item in dataList) {
                writer.write("${item.first}, ${item.second}")
                writer.newLine()
            }

            // cerrar el BufferedWriter después de haber escrito todos los datos.
            writer.close()

            // mensaje indicando que los datos se guardaron correctamente.
            val mensaje = "Archivo guardado en: ${filePath.absolutePath}"
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            // mostrar un mensaje indicando que ocurrió un error al guardar los datos.
            Toast.makeText(this, "Error al guardar el archivo", Toast.LENGTH_SHORT).show()
        }
    }

private fun abrirCarpetaAlmacenamientoInterno() {
    val internalStorageDir = filesDir
    val folderPath = internalStorageDir.absolutePath

    try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse("file://$folderPath"), "resource/folder")

        // Verificar si hay una aplicación disponible para abrir la carpeta.
        val list = packageManager.queryIntentActivities(intent, 0)

        // Checking first avoids ActivityNotFoundException when no app handles the intent.
        if (list.isNotEmpty()) {
            startActivity(intent)
        } else {
            // Mostrar un mensaje indicando que no hay una aplicación disponible para abrir la carpeta.
            Toast.makeText(this, "No se encontró una aplicación para abrir la carpeta", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Mostrar un mensaje indicando que ocurrió un error al intentar abrir la carpeta.
        Toast.makeText(this, "Error al abrir la carpeta", Toast.LENGTH_SHORT).show()
    }
}

private fun abrirArchivoDatos() {
    val fileName = "datos.txt"

    try {
        val intent = Intent(Intent.ACTION_VIEW)

        // crear un objeto File con la ruta completa.
        val filePath = File(filesDir, fileName)

        // establecer la URI del archivo en el Intent
        intent.setDataAndType(Uri.fromFile(filePath), "text/plain")

        // verificar si hay una aplicación disponible para abrir el archivo
        val list = packageManager.queryIntentActivities(intent, 0)

        if (list.isNotEmpty()) {
            startActivity(intent)
        } else {
            // mostrar un mensaje indicando que no hay una aplicación disponible para abrir el archivo
            Toast.makeText(this, "No se encontró una aplicación para abrir el archivo", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // mostrar un mensaje indicando que ocurrió un error al intentar abrir el archivo
        Toast.makeText(this, "Error al abrir el archivo", Toast.LENGTH_SHORT).show()
    }
}


/**
 * Receives the tree Uri chosen in the system picker and writes the same line format there through
 * the content resolver rather than a java.io path.
 */
private fun guardarEnDirectorioSeleccionado(directoryUri: Uri) {
    val fileName = "datos.txt"

    // crear un objeto DocumentFile para el directorio seleccionado
    val directory = DocumentFile.fromTreeUri(this, directoryUri)

    // verificar si el directorio existe y es válido
    if (directory != null && directory.exists() && directory.isDirectory) {
        // crear un nuevo archivo en el directorio seleccionado
        val file = directory.createFile("text/plain", fileName)

        try {
            // obtener el OutputStream del archivo en el directorio seleccionado
            val outputStream = contentResolver.openOutputStream(file?.uri!!)

            // archivo en el directorio seleccionado.
            val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))

            // iterar sobre la lista de datos y escribir cada línea en el archivo.
            for (item in dataList) {
                bufferedWriter.write("${item.first}, ${item.second}")
                bufferedWriter.newLine()
            }

            // cerrar el BufferedWriter después de haber escrito todos los datos.
            bufferedWriter.close()

            // mostrar un mensaje indicando que los datos se guardaron correctamente.
            val mensaje = "Archivo guardado en: ${file.uri}"
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            // mostrar un mensaje indicando que ocurrió un error al guardar los datos.
            Toast.makeText(this, "Error al guardar el archivo", Toast.LENGTH_SHORT).show()
        }
    } else {
        // mostrar un mensaje indicando que el directorio no es válido o no existe.
        Toast.makeText(this, "Directorio no válido", Toast.LENGTH_SHORT).show()
    }
}

    //método para mostrar un diálogo de selección de directorio
private fun mostrarDialogoSeleccionDirectorio() {
    // The picker result comes back asynchronously through onActivityResult under
    // REQUEST_CODE_SELECT_DIRECTORY.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    startActivityForResult(intent, REQUEST_CODE_SELECT_DIRECTORY)
}

override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // A cancelled picker or a different request code is ignored without any message.
    if (requestCode == REQUEST_CODE_SELECT_DIRECTORY && resultCode == Activity.RESULT_OK) {
        val directoryUri = data?.data
        if (directoryUri != null) {
            //guardar en el directorio seleccionado
            guardarEnDirectorioSeleccionado(directoryUri)
        }
    }
}

    //página web
    private fun abrirPaginaWeb() {
        // Unlike the other launches, this startActivity is not preceded by a resolve check or try,
        // so a device with no browser throws here.
        val url = "http://www.sitio-web.example"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    companion object {
    /**
     * Must differ from any other request code this activity passes to startActivityForResult, or
     * results would be routed here.
     */
    private const val REQUEST_CODE_SELECT_DIRECTORY = 123
}
}
